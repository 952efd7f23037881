/*
 * Measures how often each host answers ICMP ping and logs a success percentage per host, one
 * series each. A background thread at minimum priority loops forever, pinging the hosts in turn
 * with a pause before each ping and a timeout argument of 5000. A reply counts as both a success
 * and an attempt, while no reply or an exception counts as an attempt only.
 */
package dksh.devmon;

import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.util.IcmpPing;

import java.util.Date;

public class PingLogger extends RateLogger {

    String[] targetHosts;
    Thread pingThread;

    public PingLogger(String[] ips) {
        this(ips, 1000);
    }

    public PingLogger(String[] ips, final int interval) {
        super("Ping Log", ips, null);
        targetHosts = ips;
        pingThread = new Thread("Ping Logger Thread") {
            @Override
            public void run() {
                setPriority(MIN_PRIORITY);
                while (true) {
                    // Taken once per pass, so all results of one pass are filed under that time;
                    // RateLogger drops results dated on a day other than the chart's.
                    Date logDate = new Date();
                    for (int i = 0; i < targetHosts.length; i++) {
                        try {
                            sleep(interval);
                        } catch (Exception e) {
                            // Ignore
                        }
                        try {
                            if (IcmpPing.ping(targetHosts[i], 5000)) {
                                Debug.setLog(DebugItem.UTIL, 9, "Ping",
                                             "ping",
                                             targetHosts[i] + " reachable");
                                incSuccessCount(logDate, i, 1);
                            } else {
                                Debug.setLog(DebugItem.UTIL, 9, "Ping",
                                             "ping",
                                             targetHosts[i] + " non-reachable");
                                incBaseValue(logDate, i, 1);
                            }
                        } catch (Exception e) {
                            incBaseValue(logDate, i, 1);
                        }
                    }
                }
            }
        };
        pingThread.start();
    }

}
