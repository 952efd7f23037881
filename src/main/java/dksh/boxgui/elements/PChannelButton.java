/*
 * Paints a channel button in three layers: a rounded hover fill, then the normal icon and tag,
 * then an optional alert strip across its foot.
 */
package dksh.boxgui.elements;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.SwingConstants;

/**
 * Button of the channel pane for one channelable PFunction: channel icon with the tag under it. An
 * alert text, while set, is drawn across the foot of the button.
 */
@SuppressWarnings("serial")
public class PChannelButton extends PButton {

	/**
	 * Null means no alert strip is drawn; only setAlert changes it.
	 */
	private String alert = null;

	public PChannelButton(PFunction function, String parameter) {
		super(function.getTag(), function.getChannelIcon(), function, parameter);
		setToolTipText(function.getTip());
		setFont(PVars.CHANNEL_FUNCTION_FONT);
		setForeground(PVars.CHANNEL_FUNCTION_COLOR);
		setVerticalTextPosition(SwingConstants.BOTTOM);
		setHorizontalTextPosition(SwingConstants.CENTER);
		setPreferredSize(new Dimension(PVars.CHANNEL_WIDTH, PVars.CHANNEL_HEIGHT));
	}

	/**
	 * Null or "" clears the alert.
	 */
	public void setAlert(String alert) {
		this.alert = (null == alert || "".equals(alert)) ? null : alert;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		// Works on a copy of the Graphics so the antialiasing hint, colours and font set here do
		// not leak to the caller, and disposes it at the end.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		if (isEnabled() && getModel().isRollover()) {
			g2.setColor(PVars.CHANNEL_HOVER_COLOR);
			// The hover fill goes in before super.paintComponent so the icon and tag are drawn
			// over it.
			g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 20, 20);
		}
		super.paintComponent(g2);
		if (null != alert) {
			g2.setFont(PVars.CHANNEL_ALERT_FONT);
			FontMetrics fm = g2.getFontMetrics();
			// The strip is the font height plus 4 px. The text is centred but never starts left of
			// x = 2: for a width of 100 and a text width of 120, (100 - 120) / 2 = -10, so it
			// starts at 2.
			int h = fm.getHeight() + 4;
			g2.setColor(PVars.CHANNEL_ALERT_BACKGROUND_COLOR);
			g2.fillRect(0, getHeight() - h, getWidth(), h);
			g2.setColor(PVars.CHANNEL_ALERT_COLOR);
			g2.drawString(alert, Math.max(2, (getWidth() - fm.stringWidth(alert)) / 2), getHeight() - 2 - fm.getDescent());
		}
		g2.dispose();
	}
}
