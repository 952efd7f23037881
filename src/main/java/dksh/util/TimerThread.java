package dksh.util;

import java.util.TimerTask;

/**
 * A task for a {@link TaskScheduler} that runs each of its executions in a thread of its own,
 * with its own name and priority, so a long running task (like a card reader's loop) does not
 * hold up the scheduler. Subclasses write {@link #runTask()}; a loop in it runs while
 * {@link #getState()} is {@link State#EXECUTING}, and sleeps with {@link #sleep(long)}, which
 * {@link #interrupt()} and {@link #cancel(boolean)} wake early.
 */
public abstract class TimerThread extends TimerTask {

	/** Life cycle of a TimerThread. */
	public enum State {
		/** created, not scheduled yet */
		VIRGIN,
		/** scheduled, waiting for its (next) execution */
		SCHEDULED,
		/** runTask is running */
		EXECUTING,
		/** ran to its end and will not run again */
		TERMINATED,
		/** cancelled */
		CANCELLED
	}

	private final String name;
	private final int priority;
	private volatile State state = State.VIRGIN;
	private volatile boolean repeating = false;
	private volatile Thread runner = null;

	public TimerThread() {
		this(null, Thread.NORM_PRIORITY);
	}

	public TimerThread(String name) {
		this(name, Thread.NORM_PRIORITY);
	}

	/**
	 * @param name name of the thread that runs the task
	 * @param priority thread priority, clipped to Thread.MIN_PRIORITY..Thread.MAX_PRIORITY
	 */
	public TimerThread(String name, int priority) {
		this.name = null == name ? getClass().getName() : name;
		// e.g. 20 becomes Thread.MAX_PRIORITY (10) and 0 becomes Thread.MIN_PRIORITY (1).
		this.priority = Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, priority));
	}

	/** The work of one execution. */
	public abstract void runTask();

	/** Called by the scheduler: starts one execution in its own thread, unless one still runs. */
	@Override
	public final void run() {
		synchronized (this) {
			// A cancelled or finished task ignores further ticks from the Timer.
			if (State.CANCELLED == state || State.TERMINATED == state) return;
			// A tick that comes while the last execution still runs is skipped, not queued, so
			// executions never overlap.
			if (null != runner && runner.isAlive()) return;
			state = State.EXECUTING;
			runner = new Thread(this::execute, name);
			runner.setPriority(priority);
			// Daemon, so a task still running does not keep the VM alive.
			runner.setDaemon(true);
		}
		// Started outside the lock; execute's finally block takes the same lock to reset the
		// state.
		runner.start();
	}

	private void execute() {
		try {
			runTask();
		} catch (Throwable t) {
			// Everything is caught so the state below is always reset.
			t.printStackTrace();
		} finally {
			synchronized (this) {
				// A repeating task goes back to SCHEDULED unless it was cancelled meanwhile; a
				// one-shot task ends TERMINATED.
				state = (repeating && State.CANCELLED != state) ? State.SCHEDULED : State.TERMINATED;
				runner = null;
			}
		}
	}

	/** set by the scheduler */
	synchronized void scheduled(boolean repeating) {
		this.repeating = repeating;
		// Only a new task moves to SCHEDULED; scheduling it again leaves a running, cancelled or
		// finished state as it is.
		if (State.VIRGIN == state) state = State.SCHEDULED;
	}

	public State getState() {
		return state;
	}

	public String getName() {
		return name;
	}

	/**
	 * Sleeps the running task.
	 * @return true after the full time, false when interrupted or no longer executing
	 */
	public boolean sleep(long millis) {
		// Outside an execution this returns false at once without sleeping.
		if (State.EXECUTING != state) return false;
		try {
			Thread.sleep(Math.max(0, millis));
		} catch (InterruptedException e) {
			return false;
		}
		// A cancel during the sleep gives false even when the full time passed.
		return State.EXECUTING == state;
	}

	/** Wakes the running task from its sleep (or makes its next sleep return at once). */
	public void interrupt() {
		Thread t = runner;
		if (null != t) t.interrupt();
	}

	/**
	 * Stops further executions; a running one ends its loop as the state leaves EXECUTING.
	 * @param mayInterrupt also interrupt a running execution
	 */
	public boolean cancel(boolean mayInterrupt) {
		boolean result = super.cancel();
		// A finished task stays TERMINATED. Any other state, EXECUTING included, becomes CANCELLED
		// so the running loop sees it.
		if (State.TERMINATED != state) state = State.CANCELLED;
		if (mayInterrupt) interrupt();
		return result;
	}

	@Override
	public String toString() {
		return name + " [" + state + "]";
	}
}
