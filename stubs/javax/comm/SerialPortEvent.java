/*
 * Stand-in for the Java Communications API (javax.comm), which no package registry serves.
 * Port names (COM1 ...) map to device paths given by the system property "javax.comm.ports",
 * e.g. -Djavax.comm.ports=COM1=/tmp/ttyV0,COM2=/dev/ttyUSB0 (one end of a socat pty pair works).
 * Only the members the project calls are present; reads, writes and DATA_AVAILABLE events go
 * through the device path for real.
 */
package javax.comm;

import java.util.EventObject;

public class SerialPortEvent extends EventObject {
	public static final int DATA_AVAILABLE = 1;
	public static final int DSR = 4;
	public static final int CD = 6;
	public static final int PE = 8;

	private final int eventType;

	/**
	 * Unlike javax.comm, this event keeps no old or new value.
	 */
	public SerialPortEvent(SerialPort source, int eventType) {
		super(source);
		this.eventType = eventType;
	}

	public int getEventType() {
		return eventType;
	}
}
