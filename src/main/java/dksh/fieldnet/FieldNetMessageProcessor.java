/*
 * Drains a queue of received FieldNet messages on its own thread, matches each one to a server
 * member by remote host socket, and dispatches it by message type. Pings refresh the member, and
 * ping replies feed the delay and clock estimates. Commands and results go to the server listeners
 * on separate threads, while ACKs and NAKs close out the member's pending sent message through a
 * response job. Messages from unknown hosts are logged and, unless they are pings, ping replies,
 * ACKs or NAKs, answered with a non-registered-member NAK. Listener command threads are tracked in
 * a shared list with a cap of about 1024 entries.
 */
package dksh.fieldnet;

import dksh.sound.SystemSound;
import dksh.util.VM;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/** Thread to process the received FieldNet Message */
public class FieldNetMessageProcessor extends Thread {

	/**
	 * Owning server; supplies the port, member list, listeners, logging, the response queue and
	 * the kill flag checked by the run loop.
	 */
	private final FieldNetServer server;
	/**
	 * FIFO of received messages; each change to it is made while holding its own monitor, because
	 * producers add from other threads.
	 */
	private final ArrayList<FieldNetMessage> inBuffer = new ArrayList<FieldNetMessage>();
	/**
	 * Listener command threads that have been started; dead entries are pruned before each count
	 * or start.
	 */
	protected final ArrayList<Thread> processThread = new ArrayList<Thread>();
	/**
	 * Stops the run loop, together with the server's own kill flag.
	 */
	protected boolean killed = false;
	
	/** Create an instance of {@link dksh.fieldnet.FieldNetMessageProcessor} */
	public FieldNetMessageProcessor (final FieldNetServer server) {
		super ("Message Processing on " + server.usePort);
		this.server = server;
	}
	protected void addMessage (FieldNetMessage message) {
		synchronized (inBuffer) {
			inBuffer.add(message);
		}
	}
	/**
	 * Queues a message ahead of all pending ones, so it is processed next.
	 */
	protected void addToFirstMessage (FieldNetMessage message) {
		synchronized (inBuffer) {
			if (inBuffer.size() == 0) inBuffer.add(message);
			else inBuffer.add(0, message);
		}
	}
	/**
	 * Estimates network delay and the member's clock offset from a PING_ACK and returns the delay
	 * in ms, or -1 when the rebuilt send time lies after the arrival time.
	 */
	protected long processPingResponse (FieldNetMember member, FieldNetMessage message) {
		// Calculate Processor Delay : the time of data left in the server to process
		long processDelay = VM.upMillis() - message.getArrivalUpTime();
		// Calculate Local Sent Time
		long localSentTime = (System.currentTimeMillis() & 0xFFFFFFFF00000000L) + message.getTaskId();
		// Calculate Network Delay : the time from member send the message to it arrived to server
		long networkDelay = (message.getArrivalTime() - localSentTime) / 2l;
		// Calculated Remote time : The time that remote member get the local time
		long remoteTime = message.getSentTime() + processDelay + networkDelay;
		// The task id is taken as the low 32 bits of the local send time and joined with the
		// current high bits. For example, low bits 1000 at send and 1040 at arrival give a
		// networkDelay of 20 ms, and a remote sent time of 5000 with 3 ms queued gives a
		// remoteTime of 5023. Only a non-negative round trip updates the member.
		if (localSentTime <= message.getArrivalTime()) {
			// The member stores the one-way delay and the remote clock minus the local clock in
			// ms, both narrowed to int.
			member.updateTimeVariables((int)networkDelay, (int)(remoteTime - System.currentTimeMillis()));
			return networkDelay;
		}
		else return -1l;
	}
	/**
	 * Returns how many listener command threads are still alive, pruning finished ones first.
	 */
	protected int runningCommandThread () {
		synchronized (processThread) {
			// Walks from the end, so removing an entry never shifts an index still to be visited.
			int i = processThread.size() - 1;
			while (i >= 0) {
				if (!processThread.get(i).isAlive()) processThread.remove(i);
				i --;
			}
			processThread.trimToSize();
			return processThread.size();
		}
	}
	/**
	 * Prunes dead threads, then starts and records the given thread only while 1024 or fewer are
	 * tracked; otherwise it returns false without starting it.
	 */
	private boolean runThread (Thread thread) {
		synchronized (processThread) {
			int i = processThread.size() - 1;
			while (i >= 0) {
				if (!processThread.get(i).isAlive()) processThread.remove(i);
				i --;
			}
			processThread.trimToSize();
		}
		if (processThread.size() <= 1024) {
			processThread.add(thread);
			thread.start();
			return true;
		}
		else return false;
	}
	
	/**
	 * Handles an incoming COMMAND. A new task may be ACKed at once, triggers a local beep for the
	 * beep commands, and is handed on its own thread to each listener that accepts it. A repeated
	 * task is only ACKed again, so the command never runs twice.
	 */
	protected void processCmd (final FieldNetMember member, final FieldNetMessage message) {
		final FieldNetCommand cmd = message.getCommand();
		if (null == cmd) return;
		if (!member.isTaskProcessed(message)) {
			// Only quick-ack commands are acknowledged here, before any listener runs.
			if (cmd.isQuickAck()) member.replyACK(message);
			server.log(8, member.toString(), "Command : " + cmd + "(" + message.getLogData() + ")");
			// Perform Command Process
			if (FieldNetCommand.SINGLE_BEEP == cmd) SystemSound.beep();
			else if (FieldNetCommand.DOUBLE_BEEP == cmd) SystemSound.doubleBeep();
			for (final FieldNetListener listener : server.listeners) {
				if (listener.acceptCommand(member, cmd)) {
					// Each accepting listener gets a separate thread, so a slow listener does not
					// hold up this processor; when the cap is hit, that listener's command is only
					// logged.
					if (!runThread(new Thread("FieldNet Command Thread - " + member.toString() + ":" + cmd) {
						public void run () {
							listener.commandArrived(member, message, cmd, message.getParameter());
						}
					})) {
						server.log(4, member.toString(), "Command threads over limit");
					}
				}
			}
		}
		else {
			// Already processed, only acknowledge again
			member.replyACK(message);
		}
	}
	
	/**
	 * Handles a RESULT: always ACKs it, with no duplicate check, then calls every listener's
	 * resultArrived in order on one new, untracked thread.
	 */
	protected void processCmdResult (final FieldNetMember member, final FieldNetMessage message) {
		final FieldNetCommand cmd = message.getCommand();
		if (null == cmd) return;
		member.replyACK(message);
		server.log(8, member.toString(), "Result : " + cmd + "(" + message.getLogData() + ")");
		new Thread("FieldNet Result Thread - " + cmd) {
			public void run () {
				for (FieldNetListener listener : server.listeners) {
					listener.resultArrived(member, message, cmd, message.getParameter());
				}
			}
		}.start();
	}
	
	/**
	 * An ACK matched by task id and command removes the pending sent message from the member and
	 * queues a SEND_SUCCESS job pairing source and ACK; an unmatched ACK is dropped.
	 */
	protected void processAck (final FieldNetMember member, final FieldNetMessage ackMessage) {
		FieldNetMessage sourceMessage = member.cleanBuffer(ackMessage.getTaskId(), ackMessage.getCommand());
		if (null != sourceMessage) server.produceResponse(new FieldNetResponseJob(member, sourceMessage, ackMessage));
	}
	
	/**
	 * A NAK is matched by task id alone; a matched message yields a SEND_FAILURE job carrying the
	 * NAK type, and the NAK is logged either way.
	 */
	protected void processNak (final FieldNetMember member, final FieldNetMessage nakMessage) {
		FieldNetMessage sourceMessage = member.cleanBuffer(nakMessage.getTaskId());
		if (null != sourceMessage) server.produceResponse(new FieldNetResponseJob(member, sourceMessage, nakMessage.getNakType()));
		server.log(4, member.toString(),
				"NAK : " + nakMessage.getTaskId() + " (" + nakMessage.getNakType().getTag() + ")");
	}
	
	/**
	 * Loops until this processor or the server is killed, draining the queue one message at a time
	 * and sleeping 100 ms whenever it is empty.
	 */
	public void run () {
		while (!(killed || server.killed)) {
			try {
				nextMessage:
				while (inBuffer.size() > 0 && !killed) {
					// The thread name shows the current backlog for diagnostics.
					setName("Message Processing on " + server.usePort + " - " + inBuffer.size());
					FieldNetMessage message;
					synchronized (inBuffer) {
						message = inBuffer.remove(0);
					}
					// The first member whose host matches claims the message; the labelled
					// continue then skips the non-member handling.
					for (FieldNetMember member : server.members) {
						if (member.isSameHost(message.getRemoteHostSocket())) {
							// FieldNet Message is completed
							if (message.isCompleted()) {
								switch (message.getType()) {
									case PING:
									if (server.logMark) server.log(7, member.toString(),
											"LogMark " + message.getTaskId() + member.getHostSocket());
									member.refereshLastPing(false);
									break;
									
									case PING_ACK: {
									long netDelay = processPingResponse(member, message);
									if (server.logMark) {
										server.log(7, member.toString(),
												"LogMark " + message.getTaskId() + member.getHostSocket()
												+ " , Remote time = "
												+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(member.getRemoteTime()));
									}
									// Reported to monitors as PING_SUCCESS even when the delay was
									// ignored.
									server.produceResponse(new FieldNetResponseJob(member));
									sleep(1);
									if (netDelay == 0l) server.log(8, member.toString(), "Ping Delay<1ms");
									else if (netDelay == -1l) server.log(8, member.toString(), "Ping Delay=ignored");
									else server.log(8, member.toString(), "Ping Delay=" + netDelay + "ms");
									// A delay of -1 is kept out of the average, which is stored
									// per member slot using the member's index in the server list.
									if (null != server.pingAvgTime && netDelay >= 0) {
										server.pingAvgTime.incCount(server.members.indexOf(member), netDelay);
									}
									}
									break;
									
									case COMMAND:
									server.log(9, "Rx", message);
									processCmd(member, message);
									break;
									
									case RESULT:
									server.log(9, "Rx", message);
									processCmdResult(member, message);
									break;
									
									case ACK:
									server.log(9, "Rx", message);
									processAck(member, message);
									break;
									
									case NAK:
									server.log(9, "Rx", message);
									processNak(member, message);
									break;
								}
								// Any completed message, whatever its type, marks the member as
								// seen online and is passed to the member's event hook.
								member.refereshLastOnline();
								member.messageEventFired(message);
							}
							// Sender is a member, go on with the next message
							continue nextMessage;
						}
					}
					server.log(9, "Rx Ignored", "Host=" + message.getRemoteHostSocket() + " ( is not a member )");
					// Non-members get a NAK for everything except pings, ACKs and NAKs, so these
					// from unknown hosts go unanswered.
					if (message.getType() != FieldNetMessageType.PING
							&& message.getType() != FieldNetMessageType.PING_ACK
							&& message.getType() != FieldNetMessageType.ACK
							&& message.getType() != FieldNetMessageType.NAK) {
						// The NAK reuses the incoming task id and is addressed back to the sending
						// host.
						FieldNetMessage nakMessage = new FieldNetMessage(message.getTaskId(), FieldNetNakType.NON_REGISTERED_MEMBER);
						nakMessage.setRemoteHostSocket(message.getRemoteHostSocket());
						server.sendMessage(nakMessage);
					}
				}
				if (inBuffer.size() == 0) {
					setName("Message Processing on " + server.usePort + " - " + inBuffer.size());
					sleep(100);
				}
			} catch (InterruptedException ie) {
			} catch (Exception e) {
				// Any other exception is logged and the loop carries on with the next pass; an
				// interrupt only cuts the current sleep short.
				server.log("Rx", e);
			}
		}
		server.log(5, "Rx", "FieldNet Processor ended");
	}
}
