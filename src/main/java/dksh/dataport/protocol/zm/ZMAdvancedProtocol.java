/*
 * Sends camera and LED commands over a DataPort and parses the replies, switching the serial baud
 * rate to match each outgoing command. sendMessage picks the rate, frames the message through
 * ZMMessage.getData, transmits and flushes. setDataPort registers this object as the port's
 * listener, so notifyDataAvailable collects incoming text in a shared buffer, splits it into ZM
 * frames or LED acknowledgements, and hands each to processMessage or straight to the registered
 * listeners. close sets isClosing, which stops further sends and dispatch. In camOnly mode the
 * constructor leaves the port unset, so setDataPort must be called before sending.
 */
package dksh.dataport.protocol.zm;

import static dksh.dataport.protocol.zm.ZMCommand.*;

import dksh.dataport.DataPort;
import dksh.dataport.DataPortDriver;
import dksh.dataport.DataPortException;
import dksh.dataport.DataPortListener;
import dksh.dataport.SerialPortDriver;
import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.devmon.DeviceMonitor;
import dksh.guitool.LookAndFeel;
import dksh.util.SysTray;
import dksh.util.ThreadTracer;
import dksh.util.VM;
import dksh.util.Watchable;
import dksh.util.Watches;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;

public class ZMAdvancedProtocol implements DataPortListener, Watchable
{
	protected final Debug debug = new Debug(DebugItem.DATAPORT, "ZM");
	public static final int IMAGE_CHANNEL_BAUD_RATE = 115200;
	public static final int IMAGE_CHANNEL = 52;
	public static final int COMMAND_CHANNEL_BAUD_RATE = 9600;
	public static final int COMMAND_CHANNEL = 48;
	public static final int BROADCAST_ADDRESS = 255;
	public static final int LED_MODULE_BAUD_RATE = 115200;
	/**
	 * maintainBaudRate tries every rate here except 9600 and 115200, which are the fixed command
	 * and image rates.
	 */
	public static final int[] POSSIBLE_BAUDRATE = {2400, 9600, 14400, 19200, 38400, 57600, 115200, 128000};
	/**
	 * Maximum time, measured against VM.upMillis(), that the parser may go without completing a
	 * frame before it discards the buffer.
	 */
	public static final int WATCHDOG_TIMEOUT = 10000;
	private DataPort port;
	private DataPortDriver driver;
	/**
	 * Holds received text across notifications until a complete frame or acknowledgement is
	 * present; it is trimmed from the front as frames are consumed.
	 */
	private final StringBuffer buffer = new StringBuffer("");
	boolean isClosing = false;
	/**
	 * When true, no port is attached at construction, LED commands are dropped and LED
	 * acknowledgements are never searched for.
	 */
	final boolean camOnly;

	/**
	 * Refreshed on each completed frame, on each accepted 8-char LED acknowledgement and on
	 * resetReceive; read by the watchdog in notifyDataAvailable.
	 */
	private long lastData = VM.upMillis();
	private final ArrayList<ZMAdvancedListener> listeners = new ArrayList<ZMAdvancedListener>();

	public ZMAdvancedProtocol(final int channelIndex, final DataPort port) {
		this(channelIndex, port, false);
	}

	public ZMAdvancedProtocol(final int channelIndex, final DataPort port, boolean camOnly) {
		this.camOnly = camOnly;
		debug.setMainProcess("ZM-CH " + channelIndex);

		if (!camOnly) {
			setDataPort(port);
		}
	}

	/**
	 * Auto-flush is turned off because sendMessage flushes explicitly after each transmit and
	 * reopens the port when that flush fails. Setting a null port only clears the field.
	 */
	public void setDataPort(final DataPort port) {
		this.port = port;
		if (null == port) {
			return;
		}
		this.driver = port.getDriver();

		this.port.setAutoFlush(false);
		this.port.addDataPortListener(this);

		resetBaudRate();
	}

	public void close() {
		// isClosing is set first, so the setBaudRate call below only clears the receive state; the
		// send inside it is suppressed.
		isClosing = true;
		setBaudRate(BROADCAST_ADDRESS);
		if (!camOnly) {
			port.removeDataPortListener(this);
		}
		if (!camOnly) {
			port.closePort();
		}
	}

	public boolean isClosing() {
		return isClosing;
	}

	/**
	 * Adding the same listener twice has no effect.
	 */
	public void addZMListener(final ZMAdvancedListener listener) {
		if (listeners.contains(listener)) {
			return;
		}
		listeners.add(listener);
	}

	public void resetReceive() {
		buffer.delete(0, buffer.length());
		buffer.setLength(0);
		port.clearRx();
		lastData = VM.upMillis();
	}

	/**
	 * A broadcast SET_BAUD_RATE makes sendMessage switch the local port to the image rate before
	 * sending, and the parameter carries COMMAND_CHANNEL.
	 */
	public void resetBaudRate() {
		sendMessage(new ZMMessage(BROADCAST_ADDRESS, SET_BAUD_RATE, COMMAND_CHANNEL));
	}

	/**
	 * For a non-broadcast id, sendMessage switches the port to the command rate, then sends
	 * IMAGE_CHANNEL as the parameter.
	 */
	public void setBaudRate(final int id) {
		resetReceive();
		sendMessage(new ZMMessage(id, SET_BAUD_RATE, IMAGE_CHANNEL));
	}

	/**
	 * Only serial drivers take part. At each remaining rate (2400, 14400, 19200, 38400, 57600,
	 * 128000) a successful switch is followed by a pause, an unswitched SET_BAUD_RATE carrying
	 * COMMAND_CHANNEL and another pause. The port stays at the last rate that switched.
	 */
	public void maintainBaudRate(final int id, final int pauseTime) throws InterruptedException {
		if (!(driver instanceof SerialPortDriver)) {
			return;
		}

		for (int i = 0; i < POSSIBLE_BAUDRATE.length; i++) {
			if (POSSIBLE_BAUDRATE[i] == 9600 || POSSIBLE_BAUDRATE[i] == 115200) {
				continue;
			}

			resetReceive();
			if (((SerialPortDriver)driver).changeBaudRate(POSSIBLE_BAUDRATE[i])) {
				debug.log(9, "Switched to " + POSSIBLE_BAUDRATE[i] + "bps");
				Thread.sleep(pauseTime);
				sendMessage(new ZMMessage(id, SET_BAUD_RATE, COMMAND_CHANNEL), false);
				Thread.sleep(pauseTime);
			}
		}
	}

	/**
	 * true selects 9600 and false selects 115200. Non-serial drivers are left unchanged, and
	 * exceptions are logged rather than thrown.
	 */
	public void switchChannel(final boolean commandChannel) {
		try {
			if (commandChannel) {
				if (driver instanceof SerialPortDriver && ((SerialPortDriver)driver).changeBaudRate(COMMAND_CHANNEL_BAUD_RATE)) {
					debug.log(9, "Switched to " + COMMAND_CHANNEL_BAUD_RATE + "bps");
				}
			} else {
				if (driver instanceof SerialPortDriver && ((SerialPortDriver)driver).changeBaudRate(IMAGE_CHANNEL_BAUD_RATE)) {
					debug.log(9, "Switched to " + IMAGE_CHANNEL_BAUD_RATE + "bps");
				}
			}
		} catch (Exception e) {
			debug.log(9, e);
		}
	}

	public void sendMessage(final ZMMessage msg) {
		sendMessage(msg, true);
	}

	public void sendMessage(ZMMessage msg, final boolean autoSwitchBaud) {
		if (isClosing) {
			return;
		}

		//Switch port baud rate corresponding to the command.
		if (autoSwitchBaud) {
			// Broadcast baud changes and image and LED commands go at 115200, and every other
			// command goes at 9600. In camOnly mode LED commands return here without being
			// transmitted.
			switch (msg.cmd) {
			case SET_BAUD_RATE:
				if (msg.camID == BROADCAST_ADDRESS) {
					switchChannel(false);
				} else {
					switchChannel(true);
				}
				break;
			case LED_COLOR:
			case LED_DIP_SETTING:
				if (camOnly)
					return;
				switchChannel(false);
				break;
			case SET_PACKAGE_ID:
			case SET_IMAGE_SIZE:
				switchChannel(false);
				break;
			default:
				switchChannel(true);
				break;
			}
		}

		debug.log(9, "Tx " + msg.camID, "tx cmd = " + msg.cmd.toString());

		//Transmit
		if (port.txData(msg.getData(debug))) {
			//Flush the port
			if (port.flush()) {
				return;
			}

			//Rebuild port
			try {
				port.reOpenPort();
			} catch (Exception e) {
				debug.log(9, "Tx", "port error");
			}
		}

		msg = null;
	}

	public void processMessage(ZMMessage msg) {
		if (null == msg)
			return;

		debug.log(9, "Rx " + msg.camID, "rx cmd = " + msg.cmd.toString());
		switch (msg.cmd) {
		// Parameters 0 to 3 form a little-endian byte count and parameters 4 to 5 a package count.
		// For example, parameters 0x10,0x27,0,0,0x05,0x00 give 10000 bytes and 5 packages. Reports
		// with fewer than 6 data values are ignored.
		case REPORT_SNAPSHOT_SIZE:
			if (msg.data.length >= 6) {
				int bytesRemains = 16777216 * msg.getParameter(3);	//2^24;
				bytesRemains += 65536 * msg.getParameter(2);	//2^16
				bytesRemains += 256 * msg.getParameter(1);	//2^8
				bytesRemains += msg.getParameter(0);	//2^0

				int numberOfPackage = 256 * msg.getParameter(5);	//2^8
				numberOfPackage += msg.getParameter(4);	//2^0

				if (listeners.size() > 0) {
					for (ZMAdvancedListener listener : listeners) {
						try {
							listener.imageSizeReported(msg.camID, bytesRemains, numberOfPackage);
						} catch (Exception e) {
							debug.log(9, "Rx " + msg.camID, e);
						}
					}
				}
			}
			break;
		case PACKAGE_DATA:
			// Parameters 0 to 1 give the sequence number and 2 to 3 the payload length, both
			// little-endian, and image bytes start at data[4]. For example, 0x02,0x00,0x00,0x02
			// gives package 2 of 512 bytes. A length above the received payload makes the copy
			// throw.
			int packageSeq = 256 * msg.getParameter(1);	//2^8
			packageSeq += msg.getParameter(0);	//2^0
			int dataLength = 256 * msg.getParameter(3);	//2^8
			dataLength += msg.getParameter(2);	//2^0

			byte[] imgData = new byte[dataLength];
			for (int i=0; i < imgData.length; i++) {
				imgData[i] = (byte)(msg.data[i + 4] & 0xFF);
			}

			if (listeners.size() > 0) {
				for (ZMAdvancedListener listener : listeners) {
					try {
						listener.imageDataReceived(msg.camID, packageSeq, imgData);
					} catch (Exception e) {
						debug.log(9, "Rx " + msg.camID, e);
					}
				}
			}
			imgData = null;
			break;
		// Every other received command is reported to listeners as an acknowledgement.
		default:
			if (listeners.size() > 0) {
				for (ZMAdvancedListener listener : listeners) {
					try {
						listener.commandACK(msg.camID, msg.cmd);
					} catch (Exception e) {
						debug.log(9, "Rx " + msg.camID, e);
					}
				}
			}
			break;
		}
		msg = null;
	}

	@Override
	public void notifyDataAvailable(final InetSocketAddress addr) {
		// Each pass through the loop handles whichever starts first in the buffer, a ZM header or
		// an LED acknowledgement tag, then rescans. Exceptions from the port or the parsing are
		// logged and end the call.
		try {
			buffer.append(port.rxString());

			//Parsing received data
			int headerIndex = buffer.indexOf(HEADER.getTag());
			int ackIndex = -1;
			if (!camOnly) {
				ackIndex = buffer.indexOf(LED_ACK.getTag());
			}
			while (true) {
				if (headerIndex==-1 && ackIndex==-1)	//No more command
					break;

				//If there is a ZM-message in the buffer
				boolean processZm = true;
				if (headerIndex != -1) {
					if (ackIndex != -1) {
						processZm = headerIndex < ackIndex;
					} else {
						processZm = true;
					}
				} else {
					if (camOnly) {
						processZm = true;
					} else {
						processZm = false;
					}
				}

				//Clears the pre-garbage
				if (processZm && headerIndex > 0) {
					buffer.delete(0, headerIndex);

					headerIndex = 0;
					ackIndex = buffer.indexOf(LED_ACK.getTag());
				} else if (!processZm && ackIndex > 0) {
					buffer.delete(0, ackIndex);

					ackIndex = 0;
					headerIndex = buffer.indexOf(HEADER.getTag());
				}

				if (processZm) {
					//Process ZM-pararmeter
					if (buffer.length()>=(headerIndex + 2) && PACKAGE_DATA.getTag().equals(buffer.substring(headerIndex+1, headerIndex+2))) {
						if (buffer.length()>6) {
							// Little-endian length at chars 5 and 6 plus 8. For example, chars
							// 0x00 and 0x02 give 520, and the first 521 chars are then cut from
							// the buffer.
							int processPackageSize = buffer.charAt(6) * 256;
							processPackageSize += buffer.charAt(5) + 8;
							if (buffer.length() >= processPackageSize) {
								try {
									String reponseData = buffer.substring(headerIndex, (processPackageSize + 1));
									buffer.delete(0, (processPackageSize + 1));
									ZMMessage reponse = new ZMMessage(reponseData, false, debug);
									if (!isClosing) {
										processMessage(reponse);
									}
									reponseData = null;
									reponse = null;
								} catch (Exception e) {}
								lastData = VM.upMillis();
							}
							processPackageSize = -1;
						} else {
							//Wait for next frame arrived
						}
						// At most one package is handled per notification; any further buffered
						// frames wait for the next call.
						return;
					} else if (buffer.length()>=(headerIndex + 2) && REPORT_SNAPSHOT_SIZE.getTag().equals(buffer.substring(headerIndex+1, headerIndex+2))) {
						if (buffer.length() >= 10) {
							// The search starts at index 9, after the three leading chars and six
							// parameters, so parameter bytes equal to the tail are skipped.
							int tailIndex = buffer.indexOf(TAIL.getTag(), 9);
							if (tailIndex == -1) {
								return;	//Wait for more data
							}

							// If an LED acknowledgement begins before the tail, the report is
							// treated as broken and discarded up to the acknowledgement.
							if (ackIndex != -1 && tailIndex > ackIndex) {
								buffer.delete(0, ackIndex);
								return;	//Wait for more data
							}

							try {
								String reponseData = buffer.substring(headerIndex, (tailIndex+1));
								buffer.delete(0, (tailIndex+1));
								ZMMessage reponse = new ZMMessage(reponseData, debug);
								if (!isClosing) {
									processMessage(reponse);
								}
								reponseData = null;
								reponse = null;
							} catch (Exception e) {}
							lastData = VM.upMillis();
						} else if (buffer.length() >= 7) {
							int tailIndex = buffer.indexOf(TAIL.getTag(), 6);
							if (tailIndex == 6) {
								//Truncated size report: reset the receiver and reopen the port
								resetReceive();
								try {
									port.closePort();
								} catch (Exception e) {}
								try {
									port.reOpenPort();
								} catch (Exception e) {}
							}
						}
						return;
					} else {
						if (buffer.length()>=(headerIndex + 2)) {
							// Other replies have no length field, so the first tail anywhere ends
							// the frame.
							int tailIndex = buffer.indexOf(TAIL.getTag());
							if (tailIndex == -1) {
								return;	//Wait for more data
							}

							if (ackIndex != -1 && tailIndex > ackIndex) {
								buffer.delete(0, ackIndex);
								return;	//Wait for more data
							}

							try {
								String reponseData = buffer.substring(headerIndex, (tailIndex+1));
								buffer.delete(0, (tailIndex+1));
								ZMMessage reponse = new ZMMessage(reponseData, debug);
								if (!isClosing) {
									processMessage(reponse);
								}
								reponseData = null;
								reponse = null;
							} catch (Exception e) {}
							lastData = VM.upMillis();
						} else {
							return;	//Wait for more data
						}
					}
				} else {
					// LED acknowledgement path: a ZM header appearing before the tail means the
					// acknowledgement is incomplete, and it is discarded up to that header.
					int tailIndex = buffer.indexOf(TAIL.getTag());
					if (tailIndex == -1) {
						return;	//Wait for more data
					}

					if (headerIndex != -1 && tailIndex > headerIndex) {
						buffer.delete(0, headerIndex);
						return;	//Wait for more data
					}

					String data = buffer.substring(ackIndex, (tailIndex+1));
					buffer.delete(0, (tailIndex + 1));

					// Only 8-char acknowledgements reach listeners. Others are removed from the
					// buffer without dispatch and without refreshing lastData.
					if (!camOnly && data.length() == 8) {
						final int ledDip = data.charAt(4);
						// The low three bits of the DIP byte give the LED id; for example 0x2D
						// gives id 5.
						final int ledID = ledDip & 0x07;
						final int ledColor = data.charAt(5);
						final int ledState = data.charAt(6);

						if (listeners.size() > 0) {
							// A color char of 'S' reports the DIP setting, and anything else is a
							// color or command acknowledgement with its state.
							if (ledColor == 'S') {
								debug.log(9, "Rx " + ledID, "Ack : Dip = " + ledDip);
								for (ZMAdvancedListener listener : listeners) {
									try {
										listener.ledDIP(ledID, ledDip);
									} catch (Exception e) {
										debug.log(9, "Rx " + ledID, e);
									}
								}
							} else {
								debug.log(9, "Rx " + ledID, "Ack : Color/Command = " + ledColor + " , State = " + ledState + " , Dip = " + ledDip);
								for (ZMAdvancedListener listener : listeners) {
									try {
										listener.ledACK(ledID, ledColor, ledState);
									} catch (Exception e) {
										debug.log(9, "Rx " + ledID, e);
									}
								}
							}
						}
						lastData = VM.upMillis();
					}
				}

				headerIndex = buffer.indexOf(HEADER.getTag());
				ackIndex = -1;
				if (!camOnly) {
					ackIndex = buffer.indexOf(LED_ACK.getTag());
				}

				//Watch dog
				if (lastData + WATCHDOG_TIMEOUT <= VM.upMillis()) {
					buffer.delete(0, buffer.length());	//Clear the buffer into empty string
					lastData = VM.upMillis();
					return;
				}
			}
		} catch (Exception e) {
			debug.log(9, "Rx", e);
		}
	}

	@Override
	public void notifyCommunicationError() {
		debug.log(9, "Rx", "parity error");
	}

	@Override
	public void notifyTcpDisconnected(InetAddress addr) {}

	@Override
	public void notifyTcpConnected(InetAddress addr) {}

	@Override
	public String getGroup() {
		return "ZM Protocol";
	}

	@Override
	public boolean isWatchEnded() {
		return isClosing;
	}

	@Override
	public int replyRefreshRate() {
		return 1000;
	}

	/**
	 * Manual capture loop: opens a serial port, then repeatedly sends a compression setting and
	 * two image-size requests to camera 1, with pauses of 0.5, 5 and 10 seconds. Failures inside
	 * the loop are logged and the loop continues.
	 */
	public static void main(String[] args) {
		LookAndFeel.setDefault();
		SysTray.setTitle("ZM Camera Capture");

		Debug.setFile("ZM Capture");
		DeviceMonitor.enableTrayIcon();
		DeviceMonitor.addSystemMonitors();

		SysTray.addSeparator();
		Debug.enableTrayIcon();
		Debug.scheduleDailyLogClearance();
		ThreadTracer.enableTrayIcon();
		Watches.commonWatches().enableTrayIcon();
		SysTray.addSeparator();
		SysTray.addExit();

		try {
			DataPort port = new DataPort("ZM Capture");
			port.openPort("serial-COM5,115200,8,N,1,buffer:65536");
			ZMAdvancedProtocol zm = new ZMAdvancedProtocol(0, port);
			while (true) {
				try {
					Debug.setLog(DebugItem.GENERAL, 1, "Setting compression rate...");
					zm.sendMessage(new ZMMessage(0x01, SET_COMPRESSION_RATE, 0x64));
					Thread.sleep(500);

					Debug.setLog(DebugItem.GENERAL, 1, "Capturing low den...");
					zm.sendMessage(new ZMMessage(0x01, SET_IMAGE_SIZE, (new int[] {0x32, 0x00, 0x10})));
					Thread.sleep(5000);

					Debug.setLog(DebugItem.GENERAL, 1, "Capturing high den...");
					zm.sendMessage(new ZMMessage(0x01, SET_IMAGE_SIZE, (new int[]{0x33, 0x00, 0x10})));
					Thread.sleep(10000);
				} catch (Exception e) {
					Debug.setLog(e);
				}
			}
		} catch (DataPortException e) {
			Debug.setLog(e);
		}
	}
}
