package dksh.boxgui.elements;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.SwingConstants;

/**
 * Button of a dock (or of a dock popup), built from a PFunction: the function's dock icon with its
 * tag under it and its tip as tool tip. The back pane wires it to the panel owning its dock.
 */
@SuppressWarnings("serial")
public class PDockButton extends PButton {

	/**
	 * Dock the button was added to by the back pane (null until added, or for a popup item).
	 */
	PDock dock = null;

	/**
	 * Popup holding this button as an item (null for a button placed on a dock).
	 */
	PDockPopup popup = null;

	/**
	 * Count of the notification badge drawn at the top right while above 0.
	 */
	private int alert = 0;

	/**
	 * Button showing the function's dock icon, tag and tip.
	 */
	public PDockButton(PFunction function, String parameter) {
		this(function.getTag(), function, parameter, function.getTip(), false);
	}

	/**
	 * Button with its own caption and tip; textOnly leaves the icon out, as for the value items of
	 * a popup (e.g. "$8" of a cash coupon popup carrying "8" as parameter).
	 */
	public PDockButton(String text, PFunction function, String parameter, String tip, boolean textOnly) {
		super(text, textOnly ? null : function.getDockIcon(), function, parameter);
		if (!textOnly) {
			setVerticalTextPosition(SwingConstants.BOTTOM);
			setHorizontalTextPosition(SwingConstants.CENTER);
			setFont(PVars.DOCK_FUNCTION_FONT);
		}
		else {
			setFont(PVars.DIALOG_BUTTON_FONT);
		}
		// An empty tip is passed on as null, so no empty tool tip is shown.
		setToolTipText(null == tip || "".equals(tip) ? null : tip);
		setPreferredSize(PVars.DOCK_BUTTON_SIZE);
	}

	public int getAlert() {
		return alert;
	}

	public void setAlert(int alert) {
		this.alert = alert;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		// The hover background is filled before super.paintComponent, so the icon and caption are
		// drawn over it.
		if (isEnabled() && (getModel().isRollover() || getModel().isPressed())) {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setColor(PVars.DOCK_HOVER_COLOR);
			g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 15, 15);
			g2.dispose();
		}
		super.paintComponent(g);
		// The badge is drawn after super.paintComponent, so it lies over the icon.
		if (alert > 0) {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// The badge diameter is half the icon height. Its x leaves one pixel free at the right
			// edge.
			int outer = PVars.DOCK_ICON_HEIGHT / 2;
			int x = getWidth() - outer - 1;
			int thick = PVars.DOCK_NOTIFICATION_CIRCLE_THICKNESS;
			g2.setColor(new Color(254, 254, 255));
			g2.fillOval(x, 0, outer, outer);
			g2.setColor(new Color(243, 191, 50));
			// The inner disc is inset by thick / 2 and shrunk by thick, leaving a ring of thick /
			// 2 on each side. For example, outer 24 and thick 4 give a disc of 20 at offset 2.
			g2.fillOval(x + thick / 2, thick / 2, outer - thick, outer - thick);
			g2.setFont(new Font("DialogInput", Font.BOLD, PVars.DOCK_NOTIFICATION_FONT_SIZE));
			g2.setColor(new Color(168, 102, 0));
			// Counts of 100 and above show as "99", so the text keeps at most two digits.
			String count = alert < 100 ? "" + alert : "99";
			FontMetrics fm = g2.getFontMetrics();
			// The text is centred horizontally. A baseline at (outer + ascent - descent) / 2
			// centres the glyphs vertically in the badge.
			g2.drawString(count, x + (outer - fm.stringWidth(count)) / 2, (outer + fm.getAscent() - fm.getDescent()) / 2);
			g2.dispose();
		}
	}
}
