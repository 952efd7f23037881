package dksh.debug;

/**
 * Writers that hold messages in a buffer. flush() wakes their thread to drain it early.
 */
public interface DebugFlushableWriter
{

	/**
	 * Flush the buffer for writing debug message to system
	 */
	public void flush();

}
