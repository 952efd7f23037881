/*
 * Drives TaskScheduler and TimerThread through one-shot, repeating and looping tasks and checks
 * the states they pass through: VIRGIN, SCHEDULED, EXECUTING, then TERMINATED or CANCELLED. Tests
 * poll with short sleeps instead of fixed waits, and the class timeout fails any test that hangs
 * past ten seconds.
 */
package dksh.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(10)
class TaskSchedulerTest {

	/**
	 * Polls every 10 ms for up to 200 rounds, about two seconds, then asserts, so a state never
	 * reached fails showing the last state seen.
	 */
	private static void waitFor(TimerThread t, TimerThread.State s) throws InterruptedException {
		for (int i = 0; i < 200 && t.getState() != s; i++) Thread.sleep(10);
		assertEquals(s, t.getState());
	}

	@Test
	void firesOnceAndRepeatedly() throws Exception {
		TaskScheduler scheduler = new TaskScheduler("test");
		final CountDownLatch once = new CountDownLatch(1);
		TimerThread single = new TimerThread("single", 3) {
			@Override
			public void runTask() {
				// The task runs on a thread named after it, not on the test thread.
				assertEquals("single", Thread.currentThread().getName());
				once.countDown();
			}
		};
		assertEquals(TimerThread.State.VIRGIN, single.getState());
		// A delay with no period runs the task once, about 20 ms later.
		scheduler.schedule(single, 20);
		assertEquals(TimerThread.State.SCHEDULED, single.getState());
		assertTrue(once.await(2, TimeUnit.SECONDS));
		waitFor(single, TimerThread.State.TERMINATED);

		final AtomicInteger runs = new AtomicInteger();
		TimerThread repeating = new TimerThread("repeat") {
			@Override
			public void runTask() {
				runs.incrementAndGet();
			}
		};
		// With a period of 20 ms the task runs again and again from time zero until it is removed.
		scheduler.schedule(repeating, 0, 20);
		assertTrue(scheduler.containsTask(repeating));
		for (int i = 0; i < 200 && runs.get() < 3; i++) Thread.sleep(10);
		assertTrue(runs.get() >= 3);
		// Between runs, a repeating task does not reach TERMINATED.
		assertFalse(TimerThread.State.TERMINATED == repeating.getState());
		scheduler.removeTask(repeating);
		assertEquals(TimerThread.State.CANCELLED, repeating.getState());
		assertFalse(scheduler.containsTask(repeating));
		scheduler.cancel();
		assertTrue(scheduler.isWatchEnded());
	}

	/** The card readers' SubTask loop: sleep while EXECUTING, woken by interrupt, ended by cancel. */
	@Test
	void loopStatesInterruptAndCancel() throws Exception {
		TaskScheduler scheduler = new TaskScheduler("loop");
		final AtomicInteger wokenEarly = new AtomicInteger();
		final CountDownLatch started = new CountDownLatch(1);
		TimerThread loop = new TimerThread("loop", 6) {
			@Override
			public void runTask() {
				started.countDown();
				while (State.EXECUTING.equals(getState())) {
					// sleep returns false when the pause ends early, here through interrupt.
					if (!sleep(5000L)) wokenEarly.incrementAndGet();
				}
			}
		};
		scheduler.schedule(loop, 0);
		assertTrue(started.await(2, TimeUnit.SECONDS));
		assertEquals(TimerThread.State.EXECUTING, loop.getState());
		loop.interrupt();
		for (int i = 0; i < 100 && wokenEarly.get() == 0; i++) Thread.sleep(10);
		assertEquals(1, wokenEarly.get());
		// An interrupt cuts only one pause short, and the loop goes on because the state is still
		// EXECUTING.
		assertEquals(TimerThread.State.EXECUTING, loop.getState());
		loop.cancel(true);
		// a cancelled execution that has ended is TERMINATED, as the readers' isWatchEnded expects
		waitFor(loop, TimerThread.State.TERMINATED);
		// Once the task has ended, sleep reports false.
		assertFalse(loop.sleep(10));
		scheduler.cancel();
	}
}
