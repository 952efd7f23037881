/*
 * Charts the JVM's maximum, allocated and used memory in MB, where used is allocated minus free.
 * The chart is seeded at construction and gets a new reading on each takeCount.
 */
package dksh.devmon;

import java.awt.Color;
import java.util.Date;

public class RuntimeMemoryUsageMonitor extends MonitorLogger {

    protected final Runtime rt = Runtime.getRuntime();

    public RuntimeMemoryUsageMonitor() {
        super("VM Memory Usage", new String[]{"Max", "Allocated", "Used"},
                new Color[]{Color.GRAY, new Color(0, 64, 160), new Color(0, 128, 255)}, MonitorLogger.CHART_COUNT_TYPE, "MB");
        Date prevDate = new Date(System.currentTimeMillis());
        // The long division truncates to whole MB, so 1572864 bytes records as 1.
        setInitValue(prevDate, 0, rt.maxMemory() / 1048576);
        setInitValue(prevDate, 1, rt.totalMemory() / 1048576);
        setInitValue(prevDate, 2, (rt.totalMemory() - rt.freeMemory()) / 1048576);
    }

    @Override
    public void resetCount() {
        // Nothing here, does not count
    }

    @Override
    public void takeCount() {
        setValue(0, rt.maxMemory() / 1048576);
        setValue(1, rt.totalMemory() / 1048576);
        setValue(2, (rt.totalMemory() - rt.freeMemory()) / 1048576);
    }

    public void incCount(double value) {
    }
}
