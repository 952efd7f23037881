/*
 * Decouples event producers from one listener: fireEvent appends to a shared Vector and wakes the
 * thread, while run drains it in arrival order and polls every 100 ms when it is empty. When more
 * than 16 events are waiting, it logs the dispatch thread's stack and escalates through a separate
 * notifier thread. isDead turns true once run exits.
 */
package dksh.io;

import dksh.debug.Debug;
import dksh.debug.DebugItem;

import java.util.Vector;

public class IOBoardListenerThread extends Thread {
	final Thread thisThread = this;
	final IOBoardListener listener;
	final Vector<IOBoardEvent> events = new Vector<IOBoardEvent>();
	boolean sleeping = false;
	boolean dead = false;
	/**
	 * Queue size that triggers the next hold warning; it starts at 16 and grows tenfold each time,
	 * so warnings fire at 17, 161 and 1601 queued events.
	 */
	int lastBlockedSize  = 16;
	public IOBoardListenerThread(IOBoardListener listener) {
		super("IOBoardListenerThread");
		setPriority(Thread.NORM_PRIORITY + 4);
		this.listener = listener;
	}
	public boolean isDead() {
		return dead;
	}
	public void fireEvent(IOBoardEvent ioe) {
		events.add(ioe);
		setName("IOBoardListenerThread : "+events.size());
		if (events.size() > 16) {
			Debug.setLog(DebugItem.IOBOARD, 1, "Queued event : "+events.size());
			try {
				StackTraceElement[] traces = thisThread.getStackTrace();
				for (int i = traces.length - 1; i >= 0; i--) {
					if (traces[i].getLineNumber() > 0)
						Debug.setLog(DebugItem.IOBOARD, 1, "Thread Stack ("+i+") : "+traces[i].getClassName() + " - " + traces[i].getMethodName()+"("+traces[i].getLineNumber()+")");
					else
						Debug.setLog(DebugItem.IOBOARD, 1, "Thread Stack ("+i+") : "+traces[i].getClassName() + " - " + traces[i].getMethodName());
				}
				if (events.size() > lastBlockedSize) {
					lastBlockedSize *= 10;
					// Sent on its own thread straight to the listener, because queuing it would
					// leave it behind the very backlog it reports.
					new Thread("IOBoardListenerThreadBlockedNotifier") {
						public void run() {
							try {
								listener.ioStatusChanged(new IOBoardEvent(IOBoardTriggerSource.EVENT_THREAD, IOBoardTriggerType.HOLD, events.size(), traces));
							} catch (Throwable e1) {}
						}
					}.start(); 
				}
			} catch (Throwable e) {}
		}
		// Interrupting cuts the 100 ms sleep short, so the new event is handled without waiting
		// out the poll.
		if (sleeping)
			this.interrupt();
	}
	
	public void run() {
			try {
				while (true) {
					try {
						if (events.size() ==  0) {
							try {
								sleeping = true;
								sleep(100);
							} catch (InterruptedException ie) {
								
							} finally { 
								sleeping = false;
							}
							setName("IOBoardListenerThread : "+events.size());
						} else {
							while (events.size() > 0) {
								try {
									listener.ioStatusChanged(events.remove(0));
								} catch (Exception ee) {
									Debug.setLog(DebugItem.IOBOARD, ee);
								}
							}
						}
					} catch (Throwable t) {
						Debug.setLog(DebugItem.IOBOARD, t);
					}
				}
			} finally {
				dead = true;
			}
		
	}
}
