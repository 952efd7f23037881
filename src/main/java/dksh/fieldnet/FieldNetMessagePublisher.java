/*
 * Runs the send loop: about every 10 ms it visits each server member, reports online and offline
 * transitions, and sends queued ACKs first, then ready outgoing messages, then a ping when one is
 * due. Messages the member's buffers give up on are collected before and after sending and
 * reported to monitors as send failures. With no members, it waits a second between checks.
 */
package dksh.fieldnet;

import dksh.util.VM;

import java.util.ArrayList;

/** Thread to send out the prepared FieldNet Message through FieldNet */
public class FieldNetMessagePublisher extends Thread {
	
	/**
	 * Supplies the member list, socket sending, pings, the response queue and the kill flag.
	 */
	private final FieldNetServer server;
	/**
	 * Set once the loop begins.
	 */
	protected boolean started = false;
	
	/** Create an instance of {@link dksh.fieldnet.FieldNetMessagePublisher} */
	public FieldNetMessagePublisher (FieldNetServer server) {
		super ("Message Publishing on " + server.usePort);
		this.server = server;
	}
	
	public void run () {
		started = true;
		while (!server.killed) {
			try {
				if (server.members.size() > 0) {
					for (FieldNetMember member : server.members) {
						// cleanBuffer returns messages dropped from the member's buffers; they are
						// reported after the sends below.
						ArrayList<FieldNetMessage> failure = member.cleanBuffer();
						if (member.isConnected()) {
							// online is 1 while connected; from any other value, a connected
							// status job fires once on the switch to 1.
							if (member.online != 1) {
								server.produceResponse(new FieldNetResponseJob(member, true));
							}
							member.online = 1;
							// Send all ACK messages first
							if (member.ackBuffer.size() > 0) {
								synchronized (member.ackBuffer) {
									for (FieldNetMessage message : member.ackBuffer) {
										try {
											server.sendMessage(message, member.getHostSocket());
											// Sent ACKs are marked for deletion; a send failure
											// leaves them in place for the next pass.
											message.markDelete = true;
										} catch (Exception e) {}
									}
								}
							}
							if (member.outBuffer.size() > 0) {
								// Send Commands & Ping
								synchronized (member.outBuffer) {
									for (FieldNetMessage message : member.outBuffer) {
										if (message.isReadyToSend()) {
											try {
												server.sendMessage(message, member.getHostSocket());
												// Only ACKs are marked after sending; other messages
												// stay until an ACK or cleanBuffer removes them.
												if (FieldNetMessageType.ACK == message.getType()) message.markDelete = true;
											} catch (Exception e) {}
											sleep(1);
										}
									}
								}
							}
							else if (member.isReadyToPing()) {
								// While connected, pings go out only when no message is waiting
								// for this member.
								try {
									server.sendPing(member);
								} catch (Exception e) {}
								sleep(1);
							}
						}
						else {
							// Offline is declared once on leaving state 1, or from state -1 after
							// timeoutDefineOffline ms have passed since lastOfflineTime on the
							// uptime clock.
							if (member.online == 1 || (member.online == -1 && member.lastOfflineTime + member.timeoutDefineOffline < VM.upMillis())) {
								member.online = 0;
								member.refereshLastOffline();
								server.produceResponse(new FieldNetResponseJob(member, false));
							}
							// Send all ACK messages first
							if (member.ackBuffer.size() > 0) {
								synchronized (member.ackBuffer) {
									for (FieldNetMessage message : member.ackBuffer) {
										try {
											server.sendMessage(message, member.getHostSocket());
											message.markDelete = true;
										} catch (Exception e) {}
									}
								}
							}
							if (member.outBuffer.size() > 0) {
								// Send Commands & Ping
								synchronized (member.outBuffer) {
									for (FieldNetMessage message : member.outBuffer) {
										// While offline, commands flagged to buffer are held back;
										// the rest are still sent.
										if (!message.getCommand().bufferWhenOffline() && message.isReadyToSend()) {
											try {
												server.sendMessage(message, member.getHostSocket());
												if (FieldNetMessageType.ACK == message.getType()) message.markDelete = true;
											} catch (Exception e) {}
											sleep(1);
										}
									}
								}
							}
							// Unlike the connected path, pings go out whenever due, even with
							// messages pending.
							if (member.isReadyToPing()) {
								try {
									server.sendPing(member);
								} catch (Exception e) {}
								sleep(1);
							}
						}
						// Notify Fail Messages
						failure.addAll(member.cleanBuffer());
						// Each dropped message becomes a SEND_FAILURE job with the retry-limit NAK
						// type.
						if (failure.size() > 0) {
							for (FieldNetMessage fail : failure) {
								server.log(8, "Tx", "Fail to Send : " + fail);
								server.produceResponse(new FieldNetResponseJob(member, fail));
							}
						}
					}
					sleep(10);
				}
				else sleep(1000);
			} catch (InterruptedException e) {
			} catch (ArrayIndexOutOfBoundsException ai) {
			} catch (Exception e) {
				server.log("Tx", e);
			}
		}
		server.log(5, "Tx", "FieldNet Publisher ended");
	}
}
