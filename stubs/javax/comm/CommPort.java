/*
 * Stand-in for the Java Communications API (javax.comm), which no package registry serves.
 * Port names (COM1 ...) map to device paths given by the system property "javax.comm.ports",
 * e.g. -Djavax.comm.ports=COM1=/tmp/ttyV0,COM2=/dev/ttyUSB0 (one end of a socat pty pair works).
 * Only the members the project calls are present; reads, writes and DATA_AVAILABLE events go
 * through the device path for real.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class CommPort {
	protected String name;

	public String getName() {
		return name;
	}

	public abstract InputStream getInputStream() throws IOException;

	public abstract OutputStream getOutputStream() throws IOException;

	public abstract void enableReceiveTimeout(int timeout) throws UnsupportedCommOperationException;

	public abstract void disableReceiveTimeout();

	public abstract void disableReceiveFraming();

	public abstract void disableReceiveThreshold();

	public abstract void setInputBufferSize(int size);

	public abstract int getInputBufferSize();

	public abstract void setOutputBufferSize(int size);

	public abstract int getOutputBufferSize();

	public abstract void close();

	@Override
	public String toString() {
		return name;
	}
}
