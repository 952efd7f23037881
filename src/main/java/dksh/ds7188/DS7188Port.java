package dksh.ds7188;

import dksh.ServicesPortRegister;
import dksh.dataport.DataPort;
import dksh.dataport.DataPortException;
import dksh.dataport.DataPortListener;
import dksh.dataport.DataPortType;
import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.devmon.CountLogger;
import dksh.devmon.MonitorLogger;
import dksh.devmon.Monitorable;
import dksh.util.TaskScheduler;
import dksh.util.TimerThread;
import dksh.util.Watchable;

import java.awt.Color;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;

/**
 * DS7188 Port Implementation.<br>
 * One of the <a href="DataPortListener.html">DataPortListener</a> for a TCP connection
 * <br>
 * Will filter the DS7188 message from a TCP connection
 * <br>
 * The message will be sent to <a href="DS7188Listener.html">DS7188Listener</a>
 * when message is received
 */
public class DS7188Port implements DataPortListener, Watchable, Monitorable {
	private final DataPort port;
	private boolean checkingRx = false;
	private boolean justOpen = false;
	private int queryAlive = 0;
	private int mode = -1;
	private volatile boolean manualDisconnect = false;
	private String ip = null;
	
	private final ArrayList<DS7188Listener> listeners = new ArrayList<DS7188Listener>();
	private final Debug debug = new Debug(DebugItem.DS7188, "7188");
	private CountLogger messageCountLogger;

	/**
	 * Constructor. Initialize a DS7188Port object
	 */
	public DS7188Port() {
		port = new DataPort("DannyStyle 7188");
	}

	/**
	 * Open a TCP connection to DS7188 device.
	 */
	public void openPort(String ip) throws DataPortException {
		this.ip = ip;
		debug.setMainProcess("7188-" + ip);
		// Address format is the TCP client tag, "-", the IP, ":" and the registered DS7188 service
		// port.
		port.openPort(DataPortType.TCPCLIENT.getTag() + "-" + ip + ":" + ServicesPortRegister.DANNY_STYLE_7188.getPort());
		justOpen = true;
		manualDisconnect = false;
		port.addDataPortListener(this);
	}

	/**
	 * Set IP of 7188 device
	 * @param ip IP Address
	 */
	public void setIp(String ip) {
		this.ip = ip;
		debug.setMainProcess("7188-" + ip);
	}
	/**
	 * Stops the port, disconnects from the device.
	 * Notify to listeners connection is disconnected.
	 */
	public void closePort() {
		// Set before closing so that notifyTcpDisconnected does not start the reconnect thread.
		manualDisconnect = true;
		port.closePort();
		debug.log(5, "Conn", "Disconnected");
		DS7188Message msg = new DS7188ConnectionMessage(ConnectionStatus.DISCONNECTED);
		DS7188Port dsport = this;
		for (DS7188Listener listener : listeners) {
			try {
				listener.messageReceivedEvent(new DS7188Event(dsport, msg));
			} catch (Exception e) {
				
			}
		}
	}

	/**
	 * Auto checks device if it's still alive.<br>
	 * Auto check every 5 seconds, reports disconnected when 3 commands timed out without response.<br>
	 * Acknowledges the device (ACK) <strong>every 5 seconds.</strong>
	 */
	public void autoCheckAlive() {
		autoCheckAlive(5000, 3);
	}

	/**
	 * Auto checks device if it's still alive.<br>
	 * See <a href="DS7188Port.html#autoCheckAlive()">autoCheckAlive()</a> for more description.
	 * @param period the time to check in milliseconds
	 * @param disconnectCount no. of continuous failed response before disconnecting
	 */
	public void autoCheckAlive(int period, final int disconnectCount) {
		final DS7188Port dsport = this;
		TaskScheduler.commonScheduler().schedule(new TimerThread("DS7188 Alive Check", 1) {
			int noAckCount = 0;
			@Override
			public void runTask() {
				try {
					if (!port.isClosed()) {
						if (DS7188Port.this.isAlive(true)) {
							noAckCount = 0;
							// -1 means the device mode is not known yet, so it is queried first.
							// Once known, the mode is set to 1 when DS7188 debug level 8 is
							// accepted, otherwise to 0.
							if (mode == -1) {
								DS7188Port.this.sendMessage(new DS7188ControlMessage(SystemCommand.MODE));
							} else if (DebugItem.DS7188.accept(8)) {
								if (mode != 1) {
									DS7188Port.this.sendMessage(new DS7188ControlMessage(SystemCommand.MODE, "1"));
								}
							} else if (mode != 0) {
								DS7188Port.this.sendMessage(new DS7188ControlMessage(SystemCommand.MODE, "0"));
							}
						} else {
							noAckCount++;
							// With the defaults of 5000 ms and 3, ACK_TIMEOUT is reported after
							// about 15 s of failed checks. The count then restarts, so the event
							// repeats for every further 3 failures.
							if (noAckCount >= disconnectCount) {
								debug.log(5, "Conn", "Ack Timeout");
								DS7188Message msg = new DS7188ConnectionMessage(ConnectionStatus.ACK_TIMEOUT);
								for (DS7188Listener listener : listeners) {
									try {
										listener.messageReceivedEvent(new DS7188Event(dsport, msg));
									} catch (Exception e) {
										
									}
								}
								noAckCount = 0;
							}
						}
					} else {
						// A closed port is not counted as missed acknowledges.
						noAckCount = 0;
					}
				} catch (Exception e) {
					debug.log(e);
				}
			}
			
		}, 0, period);
	}

	/**
	 * Get the <a href="DataPort.html">DataPort</a> instance.
	 * @return the DS7188 Port
	 */
	public DataPort getDataPort() {
		return port;
	}

	/**
	 * Add a listener for receiving message.
	 * @param listener to be added
	 */
	public synchronized void addDS7188Listener(DS7188Listener listener) {
		// Duplicate listeners are ignored, so each listener gets each event once.
		if (listeners.contains(listener)) {
			return;
		}
		listeners.add(listener);
	}
	
	/**
	 * Removes a listener.
	 * @param listener to be removed
	 */
	public synchronized void removeDS7188Listener(DS7188Listener listener) {
		if (listeners.contains(listener)) {
			listeners.remove(listener);
			listeners.trimToSize();
		}
	}

	/**
	 * Sends command to DS7188 device.
	 * Reopen port when failed to send the message.
	 * @param msg message to be sent
	 * @return true when message is successfully sent, otherwise false
	 * @throws DataPortException unexpected failure
	 */
	public boolean sendMessage(DS7188Message msg) throws DataPortException {
		return sendMessage(msg, true);
	}
	
	/**
	 * Sends command to DS7188 device.
	 * @param msg message to be sent
	 * @param reOpenIfFailed reopen port if fails to send message
	 * @return true when message is successfully sent, otherwise false
	 * @throws DataPortException unexpected failure
	 */
	public boolean sendMessage(DS7188Message msg, boolean reOpenIfFailed) throws DataPortException {
		// Debug and connection messages are only created locally for listeners and are never
		// transmitted.
		if (msg instanceof DS7188DebugMessage || msg instanceof DS7188ConnectionMessage) {
			return false;
		}
		if (port.txString(msg.dataStr) && port.flush()) {
			debug.log(9, "Tx", msg.dataStr);
			return true;
		}
		if (reOpenIfFailed) {
			port.reOpenPort();
			// After a reopen, the next acknowledge reports CONNECTED again.
			justOpen = true;
			if (port.txString(msg.dataStr) && port.flush()) {
				debug.log(9, "Tx", msg.dataStr);
				return true;
			}
		}
		return false;
	}

	/**
	 * Check the device alive (ack).<br>
	 * This method will do ACK, will reopen port if needed.<br>
	 * Wait at most 1 seconds for reply.
	 * @return true if device is alive, otherwise false
	 */
	public boolean isAlive() throws DataPortException, InterruptedException {
		return isAlive(true);
	}

	/**
	 * Check the device alive (ack).<br>
	 * This method will do ACK with given port reopen settings.<br>
	 * Wait at most 1 seconds for reply.
	 * @param reopenIfFail reopen port if failed to send
	 * @return true if device is alive, otherwise false
	 */
	public boolean isAlive(boolean reopenIfFail) throws DataPortException, InterruptedException {
		// Tri-state flag: -1 means a reply is pending, 1 means the reply was seen by
		// notifyDataAvailable, 0 means idle.
		queryAlive = -1;
		if (sendMessage(new DS7188ControlMessage(SystemCommand.ACK), reopenIfFail)) {
			// Polls every 100 ms up to 10 times, about 1 second in all. It re-sends ACK without
			// reopening on each poll that is still pending.
			int wait = 10;
			while (queryAlive == -1 && wait > 0) {
				Thread.sleep(100);
				wait--;
				if (queryAlive == -1) {
					if (!sendMessage(new DS7188ControlMessage(SystemCommand.ACK), false)) {
						return false;
					}
				}
			}
			if (queryAlive == 1) {
				return true;
			}
		}
		queryAlive = 0;
		return false;
	}
	
	/**
	 * NOTE: DO NOT CALL THIS METHOD !!!
	 */
	@Override
	public void notifyDataAvailable(InetSocketAddress addr) {
		// Guards against re-entry: a notification that arrives while a pass is already parsing
		// returns at once, and the running pass picks up the new data.
		if (checkingRx) {
			return;
		}
		checkingRx = true;
		String data, dataStr;
		int indexHeader = -1, indexDebugHeader = -1, indexTrailer = -1, indexDebugTrailer = -1, indexSeparator;
		DS7188Message msg;
		try {
			// indices are kept between passes; the loop goes on while any of them is set
			do {
				if (!port.ready()) {
					break;
				}
				// Looks only at the first buffered character, to decide whether the buffer starts
				// with a control or debug header.
				data = port.preview(1);
				if (data.equals(SystemCommand.HEADER.getTag()) || data.equals(SystemCommand.DEBUG_HEADER.getTag())) {
					data = port.preview(0);
					debug.log(9, "Data Buffer", data);
					indexHeader = data.indexOf(SystemCommand.HEADER.getTag());
					indexDebugHeader = data.indexOf(SystemCommand.DEBUG_HEADER.getTag());
					if (indexHeader != -1) {
						indexTrailer = data.indexOf(SystemCommand.TRAILER.getTag(), indexHeader);
					} else {
						indexTrailer = -1;
					}
					if (indexDebugHeader != -1) {
						indexDebugTrailer = data.indexOf(SystemCommand.DEBUG_TRAILER.getTag(), indexDebugHeader);
					} else {
						indexDebugTrailer = -1;
					}
					debug.log(9, "Check", "Control : " + indexHeader + " , " + indexTrailer + " , Debug : " + indexDebugHeader + " , " + indexDebugTrailer);
					if (indexHeader >= 0) {
						// The control frame is taken when its trailer has arrived and there is no
						// debug header, or it comes before the debug header.
						if (indexTrailer != -1 && (indexDebugHeader == -1 || indexHeader < indexDebugHeader)) {
							// The frame includes one character at the trailer index, and the same
							// count is cleared from the receive buffer.
							dataStr = data.substring(indexHeader, indexTrailer + 1);
							port.clearRx(indexTrailer + 1);
							debug.log(9, "Rx", "Message Received : " + dataStr);
							indexSeparator = dataStr.indexOf(SystemCommand.SEPARATOR.getTag());
							if (indexSeparator == -1) {
								// A bare acknowledge frame with no separator. The first one after
								// an open or reopen is what reports CONNECTED.
								if ((SystemCommand.HEADER.getTag() + SystemCommand.ACK.getTag() + SystemCommand.TRAILER.getTag()).equals(dataStr)) {
									if (justOpen) {
										justOpen = false;
										manualDisconnect = false;
										debug.log(5, "Conn", "Connected");
										msg = new DS7188ConnectionMessage(ConnectionStatus.CONNECTED);
										final DS7188Message message = msg;
										for (final DS7188Listener listener : listeners) {
											try {
												listener.messageReceivedEvent(new DS7188Event(DS7188Port.this, message));
											} catch (Exception e) {
												
											}
										}
									}
									if (null != messageCountLogger) {
										messageCountLogger.incCount(0, 1.0);
									}
									// Answers the pending isAlive query. Breaking ends this pass
									// so the waiting loop sees the reply; any data still buffered
									// waits for the next notification.
									if (queryAlive == -1) {
										queryAlive = 1;
										break;
									}
								}
							} else if (dataStr.indexOf(SystemCommand.SEPARATOR.getTag(), indexSeparator + 1) != -1) {
								// A frame with more than one separator has already been cleared
								// from the buffer, so it is dropped without being dispatched.
								continue;
							}
							// Each listener is called on its own new thread, so a slow listener
							// does not hold up parsing.
							msg = new DS7188ControlMessage(dataStr, true);
							final DS7188Message message = msg;
							debug.log(7, "Control", message);
							for (final DS7188Listener listener : listeners) {
								new Thread("7188 Listener Thread") {
									public void run() {
										try {
											listener.messageReceivedEvent(new DS7188Event(DS7188Port.this, message));
										} catch (Exception e) {

										}
									}
								}.start();
							}
							// The counter indexes follow the logger columns: 0 Alive, 1 System, 2
							// Debug, 3 Custom.
							if (null != messageCountLogger) {
								if (msg.isSystemCommand()) {
									messageCountLogger.incCount(1, 1.0);
								} else if (msg.maybeCustomCommand()) {
									messageCountLogger.incCount(3, 1.0);
								}
							}
							try {
								if (msg.toString().startsWith(SystemCommand.MODE.getTag() + SystemCommand.SEPARATOR.getTag())) {
									// Keeps the device mode from a MODE reply, using the value
									// after the first separator. If parsing fails, the mode stays
									// as it was.
									mode = Integer.parseInt(msg.toString().split("\\" + SystemCommand.SEPARATOR.getTag())[1]);
								}
							} catch (Exception e) {}
							continue;
						}
						// The debug frame is taken when it comes before the control header and its
						// trailer has arrived.
						if (indexDebugHeader >= 0 && indexHeader > indexDebugHeader && indexDebugTrailer != -1) {
							dataStr = data.substring(indexDebugHeader, indexDebugTrailer + 1);
							port.clearRx(indexDebugTrailer + 1);
							debug.log(8, "Debug", dataStr);
							msg = new DS7188DebugMessage(dataStr);
							final DS7188Message message = msg;
							for (final DS7188Listener listener : listeners) {
								new Thread("7188 Listener Thread") {
									public void run() {
										try {
											listener.messageReceivedEvent(new DS7188Event(DS7188Port.this, message));
										} catch (Exception e) {

										}
									}
								}.start();
							}
							if (null != messageCountLogger) {
								messageCountLogger.incCount(2, 1.0);
							}
							continue;
						}
					} else if (indexDebugHeader >= 0 && indexDebugTrailer >= 0) {
						dataStr = data.substring(indexDebugHeader, indexDebugTrailer + 1);
						port.clearRx(indexDebugTrailer + 1);
						debug.log(8, "Debug", dataStr);
						msg = new DS7188DebugMessage(dataStr);
						final DS7188Message message = msg;
						for (final DS7188Listener listener : listeners) {
							new Thread("7188 Listener Thread") {
								public void run() {
									try {
										listener.messageReceivedEvent(new DS7188Event(DS7188Port.this, message));
									} catch (Exception e) {

									}
								}
							}.start();
						}
						if (null != messageCountLogger) {
							messageCountLogger.incCount(2, 1.0);
						}
						continue;
					}
					// A header without its trailer is still incomplete. The indices stay set, so
					// after this short wait the loop parses the buffer again.
					Thread.sleep(100);
				} else {
					// Drops one leading character that starts no frame. The indices keep the
					// values from the previous pass, so the loop repeats only if an earlier pass
					// found a header.
					port.clearRx(1);
				}
			} while (indexHeader != -1 || indexTrailer != -1 || indexDebugHeader != -1 || indexDebugTrailer != -1);
		} catch (InterruptedException e) {
			
		} catch (IOException ioe) {
			debug.log(ioe);
		} finally {
			checkingRx = false;
		}
	}
	
	/**
	 * NOTE: DO NOT CALL THIS METHOD !!!
	 */
	@Override
	public void notifyCommunicationError() {
	}
	
	/**
	 * NOTE: DO NOT CALL THIS METHOD !!!
	 */
	@Override
	public void notifyTcpConnected(InetAddress addr) {
	}
	
	/**
	 * NOTE: DO NOT CALL THIS METHOD !!!
	 */
	@Override
	public void notifyTcpDisconnected(InetAddress addr) {
		debug.log(5, "Conn", "Disconnected");
		DS7188Message msg = new DS7188ConnectionMessage(ConnectionStatus.DISCONNECTED);
		DS7188Port dsport = this;
		for (DS7188Listener listener : listeners) {
			try {
				listener.messageReceivedEvent(new DS7188Event(dsport, msg));
			} catch (Exception e) {
				
			}
		}
		// Makes the next acknowledge after reconnecting report CONNECTED.
		justOpen = true;
		// Reconnects only when closePort did not cause the drop. It retries every second until
		// reOpenPort stops throwing or closePort is called.
		if (!manualDisconnect) {
			new Thread("7188 Reconnect Thread") {
				public void run() {
					boolean opened = false;
					while (!opened && !manualDisconnect) {
						try {
							debug.log(5, "Conn", "Re-connecting...");
							port.reOpenPort();
							opened = true;
						} catch (Exception e) {
							
						}
						try {
							sleep(1000);
						} catch (Exception e) {
							
						}
					}
				}
			}.start();
		}
	}

	@Override
	public String getGroup() {
		return "7188";
	}

	@Override
	public boolean isWatchEnded() {
		return false;
	}

	@Override
	public int replyRefreshRate() {
		// Monitor refresh rate in milliseconds.
		return 1000;
	}

	@Override
	public MonitorLogger[] getLoggers() {
		if (null == messageCountLogger) {
			// Created lazily on first request. Until then no messages are counted, because every
			// count is guarded by a null check.
			messageCountLogger = new CountLogger("Received Count" + (null == ip ? "" : (" - " + ip)), new String[]{"Alive", "System", "Debug", "Custom"}, new Color[] { MonitorLogger.LOG_GREEN, MonitorLogger.LOG_ORANGE, MonitorLogger.LOG_RED, MonitorLogger.LOG_BLUE }, 1, null);
		}
		return new MonitorLogger[]{messageCountLogger};
	}

}
