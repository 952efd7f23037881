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
import java.util.TooManyListenersException;

/**
 * Unlike javax.comm, where SerialPort extends CommPort, this stub has no superclass and declares
 * the stream, buffer and close members itself.
 */
public abstract class SerialPort {
	public static final int DATABITS_5 = 5;
	public static final int DATABITS_6 = 6;
	public static final int DATABITS_7 = 7;
	public static final int DATABITS_8 = 8;
	public static final int STOPBITS_1 = 1;
	public static final int STOPBITS_2 = 2;
	public static final int STOPBITS_1_5 = 3;
	public static final int PARITY_NONE = 0;
	public static final int PARITY_ODD = 1;
	public static final int PARITY_EVEN = 2;
	public static final int PARITY_MARK = 3;
	public static final int PARITY_SPACE = 4;
	public static final int FLOWCONTROL_NONE = 0;

	public abstract InputStream getInputStream() throws IOException;

	public abstract OutputStream getOutputStream() throws IOException;

	public abstract void enableReceiveTimeout(int timeout) throws UnsupportedCommOperationException;

	public abstract void disableReceiveFraming();

	public abstract void disableReceiveThreshold();

	public abstract void setInputBufferSize(int size);

	public abstract int getInputBufferSize();

	public abstract int getOutputBufferSize();

	public abstract void close();

	public abstract void setSerialPortParams(int baudrate, int dataBits, int stopBits, int parity) throws UnsupportedCommOperationException;

	public abstract int getBaudRate();

	public abstract int getDataBits();

	public abstract int getStopBits();

	public abstract int getParity();

	public abstract void setFlowControlMode(int flowcontrol) throws UnsupportedCommOperationException;

	public abstract void setDTR(boolean dtr);

	public abstract boolean isDTR();

	public abstract void setRTS(boolean rts);

	public abstract boolean isRTS();

	public abstract boolean isDSR();

	public abstract boolean isCD();

	public abstract void addEventListener(SerialPortEventListener listener) throws TooManyListenersException;

	public abstract void removeEventListener();

	public abstract void notifyOnDataAvailable(boolean enable);

	public abstract void notifyOnParityError(boolean enable);

	public abstract void notifyOnDSR(boolean enable);

	public abstract void notifyOnCarrierDetect(boolean enable);
}
