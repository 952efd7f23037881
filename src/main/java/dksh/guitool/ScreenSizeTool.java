package dksh.guitool;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;

/**
 * Screen size and window placement helpers.
 */
public class ScreenSizeTool {

	/**
	 * Size of the whole primary screen.
	 */
	public static Dimension getScreenSize() {
		return Toolkit.getDefaultToolkit().getScreenSize();
	}

	/**
	 * The part of the primary screen that windows may use, that is the screen less the task bar
	 * and other insets.
	 */
	public static Rectangle getScreenBounds() {
		GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
				.getDefaultConfiguration();
		Rectangle bounds = gc.getBounds();
		// The insets are the task bar and similar screen areas that windows should not cover.
		Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
		return new Rectangle(bounds.x + insets.left, bounds.y + insets.top,
				bounds.width - insets.left - insets.right, bounds.height - insets.top - insets.bottom);
	}

	/**
	 * Places the window in the middle of the usable screen area; a window larger than the area is
	 * placed at its top left corner.
	 */
	public static void centerFrame(Window window) {
		Rectangle screen = getScreenBounds();
		// Example: a usable width of 1920 and a window of 800 give x = screen.x + 560.
		int x = screen.x + Math.max(0, (screen.width - window.getWidth()) / 2);
		int y = screen.y + Math.max(0, (screen.height - window.getHeight()) / 2);
		window.setLocation(x, y);
	}

	/**
	 * Shrinks a frame that is larger than the usable screen area to that area and maximises it.
	 */
	public static void maximumFrameIfLarger(Frame frame) {
		Rectangle screen = getScreenBounds();
		if (frame.getWidth() > screen.width || frame.getHeight() > screen.height) {
			// The bounds are set before maximising, so restoring the frame gives a size that fits
			// the screen.
			frame.setBounds(screen);
			frame.setExtendedState(frame.getExtendedState() | Frame.MAXIMIZED_BOTH);
		}
	}
}
