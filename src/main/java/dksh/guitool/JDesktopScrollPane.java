package dksh.guitool;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;

/**
 * A desktop pane to put in a JScrollPane: its preferred size grows to hold every internal frame,
 * so frames moved or sized past the visible area can be scrolled to.
 */
public class JDesktopScrollPane extends JDesktopPane {

	private final ComponentAdapter frameWatcher = new ComponentAdapter() {
		@Override
		public void componentMoved(ComponentEvent ce) {
			// A moved or resized frame changes the preferred size, so the enclosing scroll pane
			// has to lay out again.
			revalidate();
		}

		@Override
		public void componentResized(ComponentEvent ce) {
			revalidate();
		}
	};


	public JDesktopScrollPane() {
		super();
		addContainerListener(new ContainerListener() {
			@Override
			public void componentAdded(ContainerEvent ce) {
				// Every child is watched while it is on this desktop. The watcher is removed with
				// the child, so a frame moved elsewhere stops revalidating this pane.
				ce.getChild().addComponentListener(frameWatcher);
				revalidate();
			}

			@Override
			public void componentRemoved(ContainerEvent ce) {
				ce.getChild().removeComponentListener(frameWatcher);
				revalidate();
				// Clears the area the removed child covered.
				repaint();
			}
		});
	}


	/**
	 * Large enough to show every internal frame in full.
	 */
	@Override
	public Dimension getPreferredSize() {
		int width = 0, height = 0;
		for (JInternalFrame frame : getAllFrames()) {
			// Hidden frames don't enlarge the area.
			if (!frame.isVisible()) {
				continue;
			}
			Rectangle bounds = frame.getBounds();
			width = Math.max(width, bounds.x + bounds.width);
			height = Math.max(height, bounds.y + bounds.height);
		}
		// getAllFrames() covers only internal frames, so the other children are measured here.
		for (Component c : getComponents()) { // icons of iconified frames
			if (!(c instanceof JInternalFrame) && c.isVisible()) {
				width = Math.max(width, c.getX() + c.getWidth());
				height = Math.max(height, c.getY() + c.getHeight());
			}
		}
		// Measured from 0,0; with no frames the size is 0 by 0.
		return new Dimension(width, height);
	}
}
