/*
 * Delivers queued response jobs to the server's monitors on one thread, in arrival order, calling
 * the callback that matches each job's type on every monitor. Jobs are dropped at enqueue when no
 * monitor is registered. When the queue is empty, the thread sleeps up to 10 s, and a new job cuts
 * that wait short by interrupting it.
 */
package dksh.fieldnet;

import java.util.ArrayList;

/** Response thread for sendout the infomation to monitors */
public class FieldNetResponser extends Thread {
	
	private final FieldNetServer server;
	protected boolean started = false;
	/**
	 * True only during the idle sleep, so interrupt wakes that wait but never disturbs a monitor
	 * callback.
	 */
	private boolean interrupible = false;
	/**
	 * FIFO of pending jobs, changed only while holding its own monitor.
	 */
	private final ArrayList<FieldNetResponseJob> jobs = new ArrayList<FieldNetResponseJob>();
	
	/** Create an instance of {@link dksh.fieldnet.FieldNetResponser} */
	public FieldNetResponser (FieldNetServer server) {
		super ("Monitor Responding on " + server.usePort);
		this.server = server;
	}
	
	protected void addJob (FieldNetResponseJob job) {
		if (server.monitors.size() == 0) return;
		synchronized (jobs) {
			jobs.add(job);
		}
		setName("Event Response Thread " + server.usePort + " - " + jobs.size());
		// Wakes the idle wait if the thread is in it; otherwise the running drain loop picks the
		// job up.
		interrupt();
	}
	public void interrupt () {
		if (interrupible) super.interrupt();
	}
	
	public void run () {
		started = true;
		while (!server.killed) {
			try {
				if (jobs.size() > 0) {
					while (jobs.size() > 0) {
						setName("Event Response Thread " + server.usePort + " - " + jobs.size());
						FieldNetResponseJob doJob;
						synchronized (jobs) { doJob = jobs.remove(0); }
						if (null != server && null != server.monitors) {
							switch (doJob.responseType) {
								case FieldNetResponseJob.STATUS_CHANGED :
								// Monitors are read by index, and the bound is checked again at
								// each step because the list may change while callbacks run; a
								// failing monitor is logged without stopping the rest.
								for (int i=0;i<server.monitors.size();i++) {
									try {
										if (i < server.monitors.size() && null != server.monitors.get(i)) {
											server.monitors.get(i).memberStatusChanged(doJob.fromMember, doJob.status);
										}
									} catch (Exception e) { server.log("Event", e); }
								}
								break;
								case FieldNetResponseJob.PING_SUCCESS :
								for (int i=0;i<server.monitors.size();i++) {
									try {
										if (i < server.monitors.size() && null != server.monitors.get(i)) {
											server.monitors.get(i).memberPingSuccess(doJob.fromMember);
										}
									} catch (Exception e) { server.log("Event", e); }
								}
								break;
								case FieldNetResponseJob.SEND_FAILURE :
								for (int i=0;i<server.monitors.size();i++) {
									try {
										if (i < server.monitors.size() && null != server.monitors.get(i)) {
											server.monitors.get(i).messageSendFailure(doJob.fromMember, doJob.sourceMessage, doJob.nakType);
										}
									} catch (Exception e) { server.log("Event", e); }
								}
								break;
								case FieldNetResponseJob.SEND_SUCCESS :
								for (int i=0;i<server.monitors.size();i++) {
									try {
										if (i < server.monitors.size() && null != server.monitors.get(i)) {
											server.monitors.get(i).messageSendSuccess(doJob.fromMember, doJob.sourceMessage, doJob.receivedMessage);
										}
									} catch (Exception e) { server.log("Event", e); }
								}
								break;
							}
						}
						// Pauses 1 ms between jobs.
						sleep(1);
					}
				}
				setName("Event Response Thread " + server.usePort + " - " + jobs.size());
				interrupible = true;
				sleep(10000);
				interrupible = false;
			} catch (InterruptedException ie) {
				interrupible = false;
			} catch (Exception e) {
				server.log("Event", e);
				synchronized (jobs) {
					// An error outside a callback discards every queued job.
					jobs.clear();
					jobs.trimToSize();
				}
			}
		}
		server.log(5, "Event", "FieldNet Responser ended");
	}
}
