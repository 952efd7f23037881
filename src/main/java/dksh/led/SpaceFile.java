/*
 * LED driver that writes texts to a file: the constructor keeps filepath as the output file and
 * reads an optional refresh interval from the comma-separated parameter string. The port, close
 * and playlist-switch hooks are empty and succeed. sendText writes each text to the file.
 */
package dksh.led;

import dksh.DeviceType;
import dksh.util.FileOperation;
import dksh.util.StringTool;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

public class SpaceFile extends LedDrive {
  final File outputFile;

  public SpaceFile(String workspace, String filepath, String parameter, String profilesMapping) throws FileNotFoundException {
    super(workspace, filepath, profilesMapping);
    outputFile = new File(filepath);

    // Only the refresh key is read here, and a non-numeric value makes the constructor throw.
    HashMap<String, String> param = StringTool.getVariableMap(parameter, LedParameter.SEPARATOR);
    if (param.containsKey(LedParameter.REFRESH)) {
      refreshInterval = Integer.parseInt(param.get(LedParameter.REFRESH));
    }
  }

  @Override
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
      // The string made of bytes 1 and 2, and "FULL" in any case, both map to "0" in the file.
      // Other texts are written as they are.
      if (new String(new byte[]{1, 2}).equals(text.text) || "FULL".equals(text.text.toUpperCase())) {
        FileOperation.writeFile(outputFile, "0");
        debug.log(9, "sendText : true (0)");
      } else {
        FileOperation.writeFile(outputFile, text.text);
        debug.log(9, "sendText : true (" + text.text + ")");
      }
      return true;
    } catch (Exception e) {
      // Errors are logged, and false tells the caller the text was not written.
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
