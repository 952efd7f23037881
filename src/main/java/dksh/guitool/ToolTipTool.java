package dksh.guitool;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.ToolTipManager;

/**
 * Shows and hides a component's tooltip from code, and changes how long tooltips wait and stay
 * while the mouse is over a component.
 */
public class ToolTipTool {

	/**
	 * Shows the component's tooltip text now, as if the mouse had come over it.
	 */
	public static void show(JComponent jc) {
		ToolTipManager ttm = ToolTipManager.sharedInstance();
		int delay = ttm.getInitialDelay();
		// The delay is restored only after mouseMoved has started the timer, so this tip still
		// opens at once.
		ttm.setInitialDelay(0);
		// Point (0,0) lies inside the component, as an entering mouse would.
		MouseEvent me = new MouseEvent(jc, MouseEvent.MOUSE_ENTERED, System.currentTimeMillis(), 0, 0, 0, 0, false);
		ttm.mouseEntered(me);
		// The manager opens a tip on a mouse move over the component, not on the entering alone.
		ttm.mouseMoved(me);
		ttm.setInitialDelay(delay);
	}

	/**
	 * Hides the component's tooltip, as if the mouse had left it.
	 */
	public static void hide(JComponent jc) {
		ToolTipManager.sharedInstance().mouseExited(
				new MouseEvent(jc, MouseEvent.MOUSE_EXITED, System.currentTimeMillis(), 0, -1, -1, 0, false));
	}

	/**
	 * The tooltip of this component shows at once when the mouse comes over it; other components
	 * keep the usual delay.
	 */
	public static void setImmediateToolTip(JComponent jc) {
		jc.addMouseListener(new MouseAdapter() {
			int oldDelay = ToolTipManager.sharedInstance().getInitialDelay();

			@Override
			public void mouseEntered(MouseEvent me) {
				// Read again on each entering, so a delay changed since installation is what gets
				// restored.
				oldDelay = ToolTipManager.sharedInstance().getInitialDelay();
				ToolTipManager.sharedInstance().setInitialDelay(0);
				// The manager may have seen this event first and started its timer with the old delay.
				ToolTipManager.sharedInstance().mouseMoved(me);
			}

			@Override
			public void mouseExited(MouseEvent me) {
				ToolTipManager.sharedInstance().setInitialDelay(oldDelay);
			}
		});
	}

	/**
	 * The tooltip of this component stays while the mouse is over it instead of going after the
	 * usual few seconds.
	 */
	public static void setForeverToolTip(JComponent jc) {
		jc.addMouseListener(new MouseAdapter() {
			int oldDelay = ToolTipManager.sharedInstance().getDismissDelay();

			@Override
			public void mouseEntered(MouseEvent me) {
				oldDelay = ToolTipManager.sharedInstance().getDismissDelay();
				// Integer.MAX_VALUE milliseconds is about 24.8 days, so the tip stays until the
				// mouse leaves.
				ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
			}

			@Override
			public void mouseExited(MouseEvent me) {
				ToolTipManager.sharedInstance().setDismissDelay(oldDelay);
			}
		});
	}
}
