package dksh.devmon;

/**
 * Implemented by devices that expose their own set of loggers.
 */
public interface Monitorable {

    /**
     *
     * @return Logger controlled by the device
     */
    public MonitorLogger[] getLoggers();
}
