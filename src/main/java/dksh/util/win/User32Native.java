package dksh.util.win;

import java.awt.Frame;
import java.awt.Window;

/**
 * User32 window calls done with what Java offers: they reach the top level windows of this
 * Java program, found by their exact title.
 */
public class User32Native {

	private User32Native() {}

	/**
	 * Only displayable Frames count, so a disposed window is never matched. A null title matches
	 * nothing, and the first match wins.
	 */
	private static Frame findFrame(String title) {
		if (null == title) return null;
		for (Window w : Window.getWindows()) {
			if (w instanceof Frame && w.isDisplayable() && title.equals(((Frame) w).getTitle())) return (Frame) w;
		}
		return null;
	}

	/** @return true when a window with exactly this title is open */
	public static boolean isWindowPresent(String title) {
		try {
			return null != findFrame(title);
		} catch (Throwable headless) {
			return false;
		}
	}

	/**
	 * Changes the state of the window with this title.
	 * @param title exact window title
	 * @param state a Frame extended state (Frame.NORMAL, Frame.ICONIFIED, Frame.MAXIMIZED_BOTH ...),
	 *        or -1 to close the window
	 * @param toFront bring the window to the front after the change
	 * @return true when the window was found
	 */
	public static boolean setWindowsExtendedState(String title, int state, boolean toFront) {
		try {
			Frame frame = findFrame(title);
			if (null == frame) return false;
			if (state < 0) {
				// WINDOW_CLOSING lets the frame's own listeners run first. Dispose then closes the
				// frame whatever its close operation is.
				frame.dispatchEvent(new java.awt.event.WindowEvent(frame, java.awt.event.WindowEvent.WINDOW_CLOSING));
				frame.dispose();
				return true;
			}
			frame.setExtendedState(state);
			if (toFront) frame.toFront();
			return true;
		} catch (Throwable headless) {
			return false;
		}
	}
}
