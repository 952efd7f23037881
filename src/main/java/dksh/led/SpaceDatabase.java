/*
 * LED driver whose output is a file at filepath. Opening, closing and playlist switching do
 * nothing and report success. sendText hands each text to FileOperation.writeFile for that file. A
 * refresh entry in the parameter string sets the inherited refreshInterval.
 */
package dksh.led;

import dksh.DeviceType;
import dksh.util.FileOperation;
import dksh.util.StringTool;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

public class SpaceDatabase extends LedDrive {
  final File outputFile;

  public SpaceDatabase(String workspace, String filepath, String parameter, String profilesMapping) throws FileNotFoundException {
    super(workspace, filepath, profilesMapping);
    outputFile = new File(filepath);

    // The parameter string is split on commas by StringTool.getVariableMap. A non-numeric refresh
    // value throws NumberFormatException out of the constructor.
    HashMap<String, String> param = StringTool.getVariableMap(parameter, LedParameter.SEPARATOR);
    if (param.containsKey(LedParameter.REFRESH)) {
      refreshInterval = Integer.parseInt(param.get(LedParameter.REFRESH));
    }
  }

  public DeviceType getDeviceType() {
    return DeviceType.FILE_OUTPUT_LED;
  }

  // do nothing
  @Override
  protected void openPort() throws Exception {
  }

  // do nothing
  @Override
  protected boolean sendClose() {
    return true;
  }

  // do nothing
  @Override
  protected void closePort() {
  }

  @Override
  protected boolean sendText(LedText text) {
    try {
      // A text equal to the string of bytes 1 and 2, or "full" in any letter case, is written as
      // "0". Every other text is written unchanged.
      if (new String(new byte[]{1, 2}).equals(text.text) || "FULL".equals(text.text.toUpperCase())) {
        FileOperation.writeFile(outputFile, "0");
        debug.log(9, "sendText : true (0)");
      } else {
        FileOperation.writeFile(outputFile, text.text);
        debug.log(9, "sendText : true (" + text.text + ")");
      }
      return true;
    } catch (Exception e) {
      debug.log(e);
      return false;
    }
  }

  // do nothing
  @Override
  protected boolean switchPlaylist(LedPlaylist playlist) {
    return true;
  }
}
