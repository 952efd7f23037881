/*
 * Checks for the reader over USB through the native umf_javacall calls instead of scanning serial
 * ports. fw_init(100, 115200) returns a handle. A positive handle gets a short beep, is released
 * with fw_exit, and the result is set to "USB". Progress goes from -1 to Integer.MAX_VALUE whether
 * or not a device is found, and exceptions are only logged.
 */
package dksh.devtool.search;

import dksh.DeviceType;
import dksh.debug.Debug;

import javax.swing.JComponent;

import jcumf.umf_javacall;

public class SearchUmfReader extends SearchTask {

    public SearchUmfReader(final String[] portExcluded, final JComponent motherDialog) {
        super(portExcluded, motherDialog);
        type = DeviceType.UMF_ICODE_READER;
    }

    @Override
    public Void doInBackground() {
        setProcess(-1);

        try {

            Debug.setLog("Search-" + type, "Scanning USB for " + type.getTag() + "...");

            int lDevice = umf_javacall.fw_init(100, (long) 115200);
            // A handle of zero or below means no reader, and dataportString is left as it was.
            if (lDevice <= 0) {
                setProcess(Integer.MAX_VALUE);
                return null;
            }
            umf_javacall.fw_beep(lDevice, (short) 10);
            umf_javacall.fw_exit(lDevice);
            dataportString = "USB";
            Debug.setLog("Search-" + type, dataportString);
            setProcess(Integer.MAX_VALUE);
        } catch (Exception ex) {
            Debug.setLog("Search-" + type, ex);
        }
        return null;

    }

}
