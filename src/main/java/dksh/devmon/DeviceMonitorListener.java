/*
 * Declares one callback, logDataSaved, which receives a MonitorLogger and an eodLogging flag.
 */
package dksh.devmon;

public interface DeviceMonitorListener
{
    public void logDataSaved(MonitorLogger logger, boolean eodLogging);
}
