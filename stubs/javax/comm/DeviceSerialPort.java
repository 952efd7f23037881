/*
 * Stand-in for the Java Communications API (javax.comm), which no package registry serves.
 * Port names (COM1 ...) map to device paths given by the system property "javax.comm.ports",
 * e.g. -Djavax.comm.ports=COM1=/tmp/ttyV0,COM2=/dev/ttyUSB0 (one end of a socat pty pair works).
 * Only the members the project calls are present; reads, writes and DATA_AVAILABLE events go
 * through the device path for real.
 */
package javax.comm;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

/**
 * SerialPort on a device path (a tty, or one end of a socat pty pair made with raw,echo=0).
 * A reader thread moves incoming bytes from the device into a receive buffer; an event thread
 * reports DATA_AVAILABLE to the listener, so a listener that waits inside its callback does not
 * hold up reception. Line parameters are kept as set; modem lines DSR and CD read false, since a
 * pty carries none.
 */
class DeviceSerialPort extends SerialPort {

	private final CommPortIdentifier identifier;
	private final FileInputStream deviceIn;
	private final FileOutputStream deviceOut;

	private byte[] rxBuffer = new byte[4096];
	private int rxHead = 0, rxCount = 0;
	private final Object rxLock = new Object();

	private volatile boolean closed = false;
	private int receiveTimeout = -1;
	private int inputBufferSize = 4096;
	private int baudRate = 9600, dataBits = DATABITS_8, stopBits = STOPBITS_1, parity = PARITY_NONE;
	private boolean dtr = true, rts = true;

	private SerialPortEventListener listener;
	private volatile boolean notifyData = false;
	private boolean dataPending = false;
	private final Object eventLock = new Object();

	private final Thread readerThread, eventThread;
	private final InputStream inputStream = new PortInputStream();
	private final OutputStream outputStream = new PortOutputStream();

	DeviceSerialPort(CommPortIdentifier identifier, String name, String path) throws IOException {
		this.identifier = identifier;
		this.deviceIn = new FileInputStream(path);
		try {
			this.deviceOut = new FileOutputStream(path);
		} catch (IOException e) {
			deviceIn.close();
			throw e;
		}
		readerThread = new Thread("javax.comm reader " + name) {
			public void run() {
				readLoop();
			}
		};
		readerThread.setDaemon(true);
		eventThread = new Thread("javax.comm events " + name) {
			public void run() {
				eventLoop();
			}
		};
		eventThread.setDaemon(true);
		readerThread.start();
		eventThread.start();
	}

	/** Polls the device for bytes, so closing never waits on a blocked native read. */
	private void readLoop() {
		byte[] chunk = new byte[4096];
		while (!closed) {
			try {
				int available = deviceIn.available();
				if (available <= 0) {
					Thread.sleep(1);
					continue;
				}
				int n = deviceIn.read(chunk, 0, Math.min(chunk.length, available));
				if (n < 0) break;
				if (n == 0) continue;
				synchronized (rxLock) {
					ensureCapacity(rxCount + n);
					for (int i = 0; i < n; i++) rxBuffer[(rxHead + rxCount + i) % rxBuffer.length] = chunk[i];
					rxCount += n;
					rxLock.notifyAll();
				}
				synchronized (eventLock) {
					dataPending = true;
					eventLock.notifyAll();
				}
			} catch (InterruptedException e) {
				if (closed) break;
			} catch (IOException e) {
				if (closed) break;
				try {
					Thread.sleep(10);
				} catch (InterruptedException ie) {
				}
			}
		}
	}

	private void ensureCapacity(int size) {
		if (size <= rxBuffer.length) return;
		int newSize = rxBuffer.length;
		while (newSize < size) newSize *= 2;
		byte[] grown = new byte[newSize];
		for (int i = 0; i < rxCount; i++) grown[i] = rxBuffer[(rxHead + i) % rxBuffer.length];
		rxBuffer = grown;
		rxHead = 0;
	}

	private void eventLoop() {
		while (!closed) {
			try {
				synchronized (eventLock) {
					while (!dataPending && !closed) eventLock.wait(100);
					dataPending = false;
				}
				if (closed) break;
				SerialPortEventListener target = listener;
				if (notifyData && null != target && available() > 0) {
					target.serialEvent(new SerialPortEvent(this, SerialPortEvent.DATA_AVAILABLE));
				}
			} catch (InterruptedException e) {
				if (closed) break;
			} catch (Throwable t) {
				// a listener failure must not stop event delivery
			}
		}
	}

	private int available() {
		synchronized (rxLock) {
			return rxCount;
		}
	}

	/**
	 * Takes up to len bytes, waiting for the first one up to the receive timeout (for ever when
	 * none is set).
	 * @return number of bytes read, 0 on timeout, -1 once the port is closed
	 */
	private int take(byte[] b, int off, int len) throws IOException {
		if (len == 0) return 0;
		synchronized (rxLock) {
			long deadline = receiveTimeout >= 0 ? System.currentTimeMillis() + receiveTimeout : Long.MAX_VALUE;
			while (rxCount == 0) {
				if (closed) return -1;
				long wait = deadline - System.currentTimeMillis();
				if (wait <= 0) return 0;
				try {
					rxLock.wait(Math.min(wait, 100));
				} catch (InterruptedException e) {
					throw new java.io.InterruptedIOException();
				}
			}
			int n = Math.min(len, rxCount);
			for (int i = 0; i < n; i++) b[off + i] = rxBuffer[(rxHead + i) % rxBuffer.length];
			rxHead = (rxHead + n) % rxBuffer.length;
			rxCount -= n;
			return n;
		}
	}

	private class PortInputStream extends InputStream {
		@Override
		public int read() throws IOException {
			byte[] one = new byte[1];
			int n = take(one, 0, 1);
			return n == 1 ? (one[0] & 0xff) : -1;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			return take(b, off, len);
		}

		@Override
		public int available() {
			return DeviceSerialPort.this.available();
		}

		@Override
		public void close() {
		}
	}

	private class PortOutputStream extends OutputStream {
		@Override
		public void write(int b) throws IOException {
			if (closed) throw new IOException("port closed");
			deviceOut.write(b);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			if (closed) throw new IOException("port closed");
			deviceOut.write(b, off, len);
		}

		@Override
		public void flush() throws IOException {
			if (closed) throw new IOException("port closed");
			deviceOut.flush();
		}

		@Override
		public void close() {
		}
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return inputStream;
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return outputStream;
	}

	@Override
	public void enableReceiveTimeout(int timeout) throws UnsupportedCommOperationException {
		receiveTimeout = timeout;
	}

	@Override
	public void disableReceiveFraming() {
	}

	@Override
	public void disableReceiveThreshold() {
	}

	@Override
	public void setInputBufferSize(int size) {
		if (size > 0) inputBufferSize = size;
	}

	@Override
	public int getInputBufferSize() {
		return inputBufferSize;
	}

	@Override
	public int getOutputBufferSize() {
		return 4096;
	}

	/**
	 * Values are only checked and stored; the device keeps its own line settings, whereas
	 * javax.comm applies them to the port.
	 */
	@Override
	public void setSerialPortParams(int baudrate, int dataBits, int stopBits, int parity) throws UnsupportedCommOperationException {
		if (baudrate <= 0) throw new UnsupportedCommOperationException("baud rate " + baudrate);
		if (dataBits < DATABITS_5 || dataBits > DATABITS_8) throw new UnsupportedCommOperationException("data bits " + dataBits);
		if (stopBits < STOPBITS_1 || stopBits > STOPBITS_1_5) throw new UnsupportedCommOperationException("stop bits " + stopBits);
		if (parity < PARITY_NONE || parity > PARITY_SPACE) throw new UnsupportedCommOperationException("parity " + parity);
		this.baudRate = baudrate;
		this.dataBits = dataBits;
		this.stopBits = stopBits;
		this.parity = parity;
	}

	@Override
	public int getBaudRate() {
		return baudRate;
	}

	@Override
	public int getDataBits() {
		return dataBits;
	}

	@Override
	public int getStopBits() {
		return stopBits;
	}

	@Override
	public int getParity() {
		return parity;
	}

	/**
	 * The mode is neither applied nor stored, while javax.comm sets flow control on the port.
	 */
	@Override
	public void setFlowControlMode(int flowcontrol) throws UnsupportedCommOperationException {
	}

	/**
	 * Only stored; no line of the device changes, unlike javax.comm, which drives DTR.
	 */
	@Override
	public void setDTR(boolean dtr) {
		this.dtr = dtr;
	}

	@Override
	public boolean isDTR() {
		return dtr;
	}

	/**
	 * Only stored; no line of the device changes, unlike javax.comm, which drives RTS.
	 */
	@Override
	public void setRTS(boolean rts) {
		this.rts = rts;
	}

	@Override
	public boolean isRTS() {
		return rts;
	}

	@Override
	public boolean isDSR() {
		return false;
	}

	@Override
	public boolean isCD() {
		return false;
	}

	@Override
	public synchronized void addEventListener(SerialPortEventListener listener) throws TooManyListenersException {
		if (null != this.listener) throw new TooManyListenersException();
		this.listener = listener;
	}

	@Override
	public synchronized void removeEventListener() {
		this.listener = null;
	}

	@Override
	public void notifyOnDataAvailable(boolean enable) {
		notifyData = enable;
		if (enable && available() > 0) {
			synchronized (eventLock) {
				dataPending = true;
				eventLock.notifyAll();
			}
		}
	}

	/**
	 * Parity, DSR and carrier events are never sent here, though javax.comm sends them once they
	 * are enabled.
	 */
	@Override
	public void notifyOnParityError(boolean enable) {
	}

	@Override
	public void notifyOnDSR(boolean enable) {
	}

	@Override
	public void notifyOnCarrierDetect(boolean enable) {
	}

	@Override
	public void close() {
		if (closed) return;
		closed = true;
		listener = null;
		synchronized (rxLock) {
			rxLock.notifyAll();
		}
		synchronized (eventLock) {
			eventLock.notifyAll();
		}
		readerThread.interrupt();
		try {
			readerThread.join(500);
		} catch (InterruptedException e) {
		}
		try {
			deviceIn.close();
		} catch (IOException e) {
		}
		try {
			deviceOut.close();
		} catch (IOException e) {
		}
		identifier.released(this);
	}
}
