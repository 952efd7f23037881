package dksh.dataport;

/**
 * Contract for one port connection; isClosed reports state after openPort or closePort, and
 * enableListener starts reading.
 */
public interface DataPortDriver
{
    /**
     * open the connection
     *
     * @throws DataPortException
     */
    public void openPort() throws DataPortException;

    /**
     * close the connection
     */
    public void closePort();

    /**
     * @return if the port is closed
     */
    public boolean isClosed();

    /**
     * used for debugging
     *
     * @return the port information
     */
    public String getPortInfo();

    /**
     * enable the reading functionality
     */
    void enableListener();
}
