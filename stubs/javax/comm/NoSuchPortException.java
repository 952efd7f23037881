/*
 * Stand-in for the Java Communications API (javax.comm), which no package registry serves.
 * Port names (COM1 ...) map to device paths given by the system property "javax.comm.ports",
 * e.g. -Djavax.comm.ports=COM1=/tmp/ttyV0,COM2=/dev/ttyUSB0 (one end of a socat pty pair works).
 * Only the members the project calls are present; reads, writes and DATA_AVAILABLE events go
 * through the device path for real.
 */
package javax.comm;

public class NoSuchPortException extends Exception {
	public NoSuchPortException(String message) {
		super(message);
	}
}
