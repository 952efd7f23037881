package dksh.guitool;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Drags a component inside its container: started when the mouse button is pressed on the
 * component, it moves the component after the mouse pointer until the button is released. The
 * component is kept inside the container.
 */
public class ObjectMovingThread extends Thread {

	private final JComponent container;
	private final JComponent object;
	private final Point startPointer;
	private final Point startLocation;
	private volatile boolean released = false;
	private final MouseAdapter releaseWatcher = new MouseAdapter() {
		@Override
		public void mouseReleased(MouseEvent me) {
			released = true;
		}
	};


	/**
	 * @param container
	 *            the panel the component lies on
	 * @param object
	 *            the component to move
	 */
	public ObjectMovingThread(JComponent container, JComponent object) {
		super("Object Moving Thread");
		// A daemon thread, so a drag in progress never keeps the program running.
		setDaemon(true);
		this.container = container;
		this.object = object;
		// The start pointer and location are taken here, so the thread must be made while the
		// button is down.
		this.startLocation = object.getLocation();
		PointerInfo pointer = MouseInfo.getPointerInfo();
		// With no pointer information, startPointer stays null and run ends at once.
		this.startPointer = (null == pointer) ? null : pointer.getLocation();
		object.addMouseListener(releaseWatcher);
	}


	@Override
	public void run() {
		try {
			while (!released && null != startPointer && object.isShowing()) {
				PointerInfo pointer = MouseInfo.getPointerInfo();
				if (null == pointer) {
					break;
				}
				Point now = pointer.getLocation();
				// Example: start location (10,10), pointer moved from (100,100) to (130,95),
				// giving (40,5).
				int x = startLocation.x + now.x - startPointer.x;
				int y = startLocation.y + now.y - startPointer.y;
				// Clamped so the component stays inside. When it is wider than the container, max
				// puts it at 0.
				x = Math.max(0, Math.min(x, container.getWidth() - object.getWidth()));
				y = Math.max(0, Math.min(y, container.getHeight() - object.getHeight()));
				final Point location = new Point(x, y);
				// An unchanged position queues no work, so a still mouse does not repaint every 20
				// ms.
				if (!location.equals(object.getLocation())) {
					// The move is done on the event dispatch thread, where Swing components are
					// changed.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							object.setLocation(location);
							container.repaint();
						}
					});
				}
				// 20 ms gives about 50 position updates a second.
				sleep(20);
			}
		} catch (InterruptedException e) {
		} finally {
			// The listener is removed however the loop ends, so repeated drags do not pile up
			// listeners.
			object.removeMouseListener(releaseWatcher);
		}
	}
}
