package dksh.boxgui.elements;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Bar at the foot of the back pane: buttons on the left from the left edge, buttons on the right
 * from the right edge. Each panel has its own task dock; the back pane has the main dock.
 */
@SuppressWarnings("serial")
public class PDock extends JPanel {

	private final JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, PVars.DOCK_X_SEPARATE, 0));

	private final JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, PVars.DOCK_X_SEPARATE, 0));

	/**
	 * The back pane may be null (a panel builds its dock before its back pane is known).
	 */
	public PDock(PBackPane backPane) {
		super(new BorderLayout());
		left.setOpaque(false);
		right.setOpaque(false);
		setOpaque(false);
		add(left, BorderLayout.CENTER);
		add(right, BorderLayout.EAST);
		// Width 0: the layout stretches the dock across; only its height is fixed.
		setPreferredSize(new Dimension(0, PVars.DOCK_HEIGHT));
	}

	public void addLeft(JComponent comp) {
		left.add(comp);
		left.revalidate();
	}

	public void addRight(JComponent comp) {
		right.add(comp);
		right.revalidate();
	}

	/**
	 * Adding a component already on the right side moves it to the index instead of doubling it.
	 */
	public void addRight(JComponent comp, int index) {
		// Removing it first keeps the component count right for the index check.
		if (comp.getParent() == right) right.remove(comp);
		// An index out of range appends: with 3 components, index 5 becomes -1 and the button goes
		// last.
		right.add(comp, index < 0 || index > right.getComponentCount() ? -1 : index);
		right.revalidate();
	}
}
