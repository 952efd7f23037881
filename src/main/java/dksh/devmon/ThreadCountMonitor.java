/*
 * Charts the number of live JVM threads as one series with no unit, seeding the chart when built
 * and writing a new reading on each takeCount.
 */
package dksh.devmon;

import java.awt.Color;
import java.lang.management.ManagementFactory;
import java.util.Date;

public class ThreadCountMonitor extends MonitorLogger {

    public ThreadCountMonitor() {
        super("Thread Counter", new String[]{"Active"}, new Color[]{LOG_BLUE}, MonitorLogger.CHART_COUNT_TYPE, null);
        Date prevDate = new Date(System.currentTimeMillis());
        setInitValue(prevDate, 0, ManagementFactory.getThreadMXBean().getThreadCount());
    }

    @Override
    public void resetCount() {
        // Nothing here, does not count
    }

    @Override
    public void takeCount() {
        setValue(0, ManagementFactory.getThreadMXBean().getThreadCount());
    }

    public void incCount(double value) {
    }
}
