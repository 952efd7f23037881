/*
 * Scans serial ports one at a time for a text display that answers a fixed probe. Each port not in
 * portExcluded is opened at 9600 8N1 with its receive buffer cleared, then sent "#5", and the
 * reply is polled for one starting with "#5** DKSH **". The first match stores that port's
 * connection string in dataportString and ends the search. Ports that fail or do not answer are
 * closed, and the loop index is passed to setProcess as progress.
 */
package dksh.devtool.search;

import dksh.DeviceType;
import dksh.dataport.DataPort;
import dksh.debug.Debug;

import javax.swing.JComponent;

public class SearchText4LCD extends SearchTask {

    public SearchText4LCD(final String[] portExcluded, final JComponent motherDialog) {
        super(portExcluded, motherDialog);
        type = DeviceType.LCD_SCREEN_TEXT_4;
    }

    @Override
    public Void doInBackground() {
        setProcess(-1);

        // When the excluded list is as long as the port list, no port is probed: the result
        // becomes the text "No Useable Port" and progress is set to 100.
        if (null != portExcluded && availablePorts.length == portExcluded.length) {
            dataportString = "No Useable Port";
            setProcess(100);
            return null;
        }

        for (int i = 0; i < availablePorts.length; i++) {
            if (null != portExcluded) {
                boolean prevFound = false;
                for (int j = 0; j < portExcluded.length; j++) {
                    if (availablePorts[i].equals(portExcluded[j])) {
                        prevFound = true;
                        break;
                    }
                }
                if (prevFound) {
                    setProcess(i);
                    continue;
                }
            }
            DataPort dp = new DataPort("Search " + type.getTag());

            try {
                Debug.setLog("Search-" + type, "Scanning " + availablePorts[i] + " for " + type.getTag() + "...");
                dp.openPort("serial-" + availablePorts[i] + ",9600,8,n,1");
                dp.clearRx();
                if (!dp.txString("#5")) {
                    dp.closePort();
                    continue;
                }
                dp.flush();
                int timeout = 1;
                // timeout starts at 1, so the loop sleeps at most ten times, about 500 ms, and
                // stops early once 12 characters, the length of the expected reply, have arrived.
                while (timeout <= 10 && dp.length() < "#5** DKSH **".length()) {
                    Thread.sleep(50);
                    timeout++;
                }
                // timeout still being 10 or less means the loop ended on the length test rather
                // than the time limit.
                if (timeout <= 10 && dp.rxString().startsWith("#5** DKSH **")) {
                    dp.closePort();
                    dataportString = dp.getConnectionString();
                    Debug.setLog("Search-" + type, dataportString);
                    return null;
                }
            } catch (Exception ex) {
                Debug.setLog("Search-" + type, ex);
            }
            // Closing is retried every 100 ms until the port reports closed, and only then does
            // the scan move on.
            while (!dp.isClosed()) {
                dp.closePort();
                try {
                    Thread.sleep(100);
                } catch (Exception ex1) {
                }
            }
            setProcess(i);
        }
        return null;
    }

}
