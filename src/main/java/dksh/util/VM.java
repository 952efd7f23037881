package dksh.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Up time of this Java VM, counted from the moment this class is loaded, on a clock that
 * never jumps with the wall clock.
 */
public class VM {

	/**
	 * Taken when the class loads, so the clock starts with the first use of this class.
	 */
	private static final long INIT_NANO = System.nanoTime();
	private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	private VM() {}

	/** @return System.nanoTime() taken when the VM clock started */
	public static long getInitTimeStamp() {
		return INIT_NANO;
	}

	/** @return milliseconds since the VM clock started */
	public static long upMillis() {
		// nanoTime differences are not moved by wall clock changes. The division drops partial
		// milliseconds.
		return (System.nanoTime() - INIT_NANO) / 1000000L;
	}

	/**
	 * Wall clock time of an up time value taken from {@link #upMillis()}.
	 */
	public static String toString(long upMillis) {
		// e.g. an up time taken 5000 ms ago maps to the current wall clock minus 5000 ms.
		long wall = System.currentTimeMillis() - (upMillis() - upMillis);
		// SimpleDateFormat is not thread safe, so all callers share it under this lock.
		synchronized (FORMAT) {
			return FORMAT.format(new Date(wall));
		}
	}
}
