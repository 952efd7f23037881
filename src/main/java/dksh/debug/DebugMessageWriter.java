package dksh.debug;

/**
 * Sink for log jobs. Implementations may filter or queue jobs instead of writing them at once.
 */
public interface DebugMessageWriter
{

	/**
	 * Write this message to system
	 * @param job Message to write
	 */
	public void write(final DebugLogJob job);

}
