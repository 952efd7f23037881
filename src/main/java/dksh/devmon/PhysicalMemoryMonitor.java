/*
 * Records this process's memory use in KB as one chart series. It does this by running the Windows
 * TASKLIST command for the process ID through a ShellService and parsing the reply in cmdExecuted.
 * The first parsed reading seeds the chart through setInitValue, and later ones go through
 * setValue.
 */
package dksh.devmon;

import dksh.util.ShellListener;
import dksh.util.ShellService;

import java.awt.Color;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Date;

public class PhysicalMemoryMonitor extends MonitorLogger implements ShellListener {

    ShellService shell;
    final String pid;
    boolean init = true;

    public PhysicalMemoryMonitor() {
        super("Physical Memory Usage",
                new String[]{"KB Used"}, new Color[]{LOG_GREEN}, MonitorLogger.CHART_COUNT_TYPE, "KB");
        RuntimeMXBean rb = ManagementFactory.getRuntimeMXBean();
        String getpid = rb.getName();
        // The runtime name is split at '@' and the part before it is used as the process ID; a
        // name without '@' makes indexOf return -1 and substring throw.
        pid = getpid.substring(0, getpid.indexOf("@"));
        try {
            shell = new ShellService("Ram Usage Check", 10000);
            shell.addShellListener(this);
        } catch (Exception e) {
            shell = null;
        }
        takeCount();
    }

    @Override
    public void resetCount() {
    }

    @Override
    public void takeCount() {
        // If the shell could not be created, no command is run and no reading is ever recorded.
        if (null != shell) {
            shell.execute("TASKLIST /FI \"PID eq " + pid + "\" /FO CSV /NH");
        }
    }

    @Override
    public void cmdExecuted(String time, String command, String message) {
        if (message.contains("\",\"")) {
            String[] data = message.split("\",\"");
            if (data.length >= 5) {
                // In the CSV row, the fifth field holds memory usage. Quotes, the K suffix and
                // thousands separators are removed, so "12,345 K" becomes 12345, and parseDouble
                // ignores the leftover space.
                data[4] = data[4].replaceAll("\"", "").replaceAll("K", "").replaceAll(",", "");
                try {
                    if (init) {
                        Date prevDate = new Date(System.currentTimeMillis());
                        setInitValue(prevDate, 0, Double.parseDouble(data[4]));
                        init = false;
                    } else {
                        setValue(0, Double.parseDouble(data[4]));
                    }
                } catch (Exception e) {
                }
            }
        }
    }

}
