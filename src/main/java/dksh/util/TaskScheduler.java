package dksh.util;

import java.awt.Menu;
import java.awt.MenuItem;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import dksh.debug.Debug;
import dksh.debug.DebugItem;

/**
 * A java.util.Timer that keeps the {@link TimerThread}s given to it, can trace them to the debug
 * log and can show them in the system tray.
 */
public class TaskScheduler extends Timer implements Watchable {

	private static TaskScheduler common = null;
	private static Menu trayMenu = null;

	private final String name;
	private final ArrayList<TimerThread> tasks = new ArrayList<TimerThread>();
	private volatile boolean trace = false;
	private volatile boolean cancelled = false;

	public TaskScheduler(String name) {
		// The timer runs on a daemon thread, so pending schedules do not keep the VM alive.
		super(name, true);
		this.name = name;
	}

	/** The scheduler shared by the whole program. */
	public static synchronized TaskScheduler commonScheduler() {
		// A cancelled Timer takes no new tasks, so a new common scheduler replaces it.
		if (null == common || common.cancelled) {
			common = new TaskScheduler("Common Scheduler");
		}
		return common;
	}

	/** Adds a tray menu listing the common scheduler's tasks and their states. */
	public static void enableTrayIcon() {
		// Only one tray menu is added; later calls return at once.
		if (!SysTray.isSupported() || null != trayMenu) return;
		trayMenu = new Menu("Task Scheduler");
		final MenuItem list = new MenuItem("Task List");
		list.addActionListener(e -> {
			StringBuilder sb = new StringBuilder();
			// The list is read when the item is clicked, from whatever common scheduler exists
			// then.
			for (TimerThread t : commonScheduler().getTasks()) sb.append(t).append('\n');
			SysTray.showTrayMessage("Task Scheduler", sb.length() == 0 ? "No task" : sb.toString());
		});
		trayMenu.add(list);
		SysTray.add(trayMenu);
	}

	/** Logs each scheduling and the task list to the debug log. */
	public void enableTrace() {
		trace = true;
	}

	public void disableTrace() {
		trace = false;
	}

	public synchronized boolean containsTask(TimerThread task) {
		return tasks.contains(task);
	}

	public synchronized TimerThread[] getTasks() {
		// Finished and cancelled tasks are dropped only here, when the list is asked for.
		tasks.removeIf(t -> TimerThread.State.TERMINATED == t.getState() || TimerThread.State.CANCELLED == t.getState());
		return tasks.toArray(new TimerThread[0]);
	}

	private void register(TimerTask task, boolean repeating, Object when) {
		if (task instanceof TimerThread) {
			TimerThread t = (TimerThread) task;
			// The task is marked before it goes to the Timer, so it is already SCHEDULED, not
			// VIRGIN, when it first runs.
			t.scheduled(repeating);
			synchronized (this) {
				// A task scheduled twice is listed once.
				if (!tasks.contains(t)) tasks.add(t);
			}
			if (trace) Debug.setLog(DebugItem.TASK, 8, name, "Schedule", t.getName() + " at " + when + (repeating ? " repeating" : ""));
		}
	}

	@Override
	public void schedule(TimerTask task, long delay) {
		register(task, false, delay + "ms");
		// java.util.Timer rejects a negative delay, so the delay is clamped to 0 and the task runs
		// at once.
		super.schedule(task, Math.max(0, delay));
	}

	@Override
	public void schedule(TimerTask task, long delay, long period) {
		register(task, true, delay + "ms");
		super.schedule(task, Math.max(0, delay), period);
	}

	@Override
	public void scheduleAtFixedRate(TimerTask task, Date firstTime, long period) {
		register(task, true, firstTime);
		super.scheduleAtFixedRate(task, firstTime, period);
	}

	/** Runs the task every day at hour:minute, the first time at the next such moment. */
	public void scheduleDailyJob(TimerThread task, int hour, int minute) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// A time that is now or already past today moves to tomorrow, e.g. 08:00 asked at 09:15
		// first runs tomorrow at 08:00.
		if (cal.getTimeInMillis() <= System.currentTimeMillis()) cal.add(Calendar.DATE, 1);
		// 24 * 60 * 60 * 1000 = 86,400,000 ms. Fixed rate keeps the time of day even when one run
		// starts late.
		scheduleAtFixedRate(task, cal.getTime(), 24L * 60 * 60 * 1000);
	}

	/** Runs the task at the end of every day (midnight). */
	public void scheduleDayEnd(TimerThread task) {
		scheduleDailyJob(task, 0, 0);
	}

	/** Cancels a task given to this scheduler and forgets it. */
	public void removeTask(TimerTask task) {
		if (null == task) return;
		// A running execution is not interrupted; its loop ends as the state turns CANCELLED.
		if (task instanceof TimerThread) ((TimerThread) task).cancel(false);
		else task.cancel();
		synchronized (this) {
			tasks.remove(task);
		}
		// Clears the cancelled task out of the Timer's queue.
		purge();
	}

	/** Stops the scheduler and cancels its TimerThreads. */
	@Override
	public void cancel() {
		// Set first, so commonScheduler() makes a new scheduler from now on.
		cancelled = true;
		super.cancel();
		// getTasks has already dropped finished tasks, so only live ones are cancelled, with an
		// interrupt to wake any sleeping loop.
		for (TimerThread t : getTasks()) t.cancel(true);
	}

	@Override
	public String getGroup() {
		return "Task Scheduler";
	}

	@Override
	public int replyRefreshRate() {
		return REFRESH_LOW;
	}

	@Override
	public boolean isWatchEnded() {
		return cancelled;
	}

	@Override
	public String toString() {
		return name;
	}
}
