package dksh.dataport;

/**
 * Wraps another exception so port failures surface as one checked type.
 */
public class DataPortException extends Exception
{
    /**
     * @param _err the error
     */
    public DataPortException(final Exception _err)
    {
        super(_err);
    }
}
