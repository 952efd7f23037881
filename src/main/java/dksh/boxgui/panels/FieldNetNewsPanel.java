/*
 * Counts incoming news items and shows the count as a circular badge painted over a NEWS dock
 * button that addNews puts on the main dock.
 */
package dksh.boxgui.panels;

import dksh.boxgui.elements.PBackPane;
import dksh.boxgui.elements.PDockButton;
import dksh.boxgui.elements.PFunction;
import dksh.boxgui.elements.PVars;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JPanel;

public class FieldNetNewsPanel extends AbstractPanel {
	private final ArrayList<FieldNetNews> newsList = new ArrayList<>();
	
	/**
	 * Badge geometry starts at -1, meaning not yet computed; the first badge paint computes each
	 * value from the button size and PVars and keeps it after that.
	 */
	private int OUTER_CIRCLE_X = -1;
	private int OUTER_CIRCLE_SIZE = -1;
	private int INNER_CIRCLE_X = -1;
	private int INNER_CIRCLE_SIZE = -1;
	private int WORD_Y = -1;
	/**
	 * Number of news items received; the badge is drawn only while it is above zero.
	 */
	private int availableMessage = 0;
	private final PDockButton newsAvailable = new PDockButton(PFunction.NEWS, null) {
		@Override
		public void paint(Graphics g) {
			super.paint(g);
			if(FieldNetNewsPanel.this.availableMessage > 0) {
				// Places the outer circle half an icon width plus 1 pixel left of the button's
				// right edge, at the top right of the button.
				if(-1 == FieldNetNewsPanel.this.OUTER_CIRCLE_X) 
					FieldNetNewsPanel.this.OUTER_CIRCLE_X = FieldNetNewsPanel.this.newsAvailable.getSize().width - PVars.DOCK_ICON_WIDTH/2 -1;
				if(-1 == FieldNetNewsPanel.this.OUTER_CIRCLE_SIZE) 
					FieldNetNewsPanel.this.OUTER_CIRCLE_SIZE = PVars.DOCK_ICON_HEIGHT/2;
				if(-1 == FieldNetNewsPanel.this.INNER_CIRCLE_X) 
					FieldNetNewsPanel.this.INNER_CIRCLE_X = FieldNetNewsPanel.this.OUTER_CIRCLE_X + PVars.DOCK_NOTIFICATION_CIRCLE_THICKNESS/2;
				if(-1 == FieldNetNewsPanel.this.INNER_CIRCLE_SIZE) 
					FieldNetNewsPanel.this.INNER_CIRCLE_SIZE = FieldNetNewsPanel.this.OUTER_CIRCLE_SIZE - PVars.DOCK_NOTIFICATION_CIRCLE_THICKNESS;
				if(-1 == FieldNetNewsPanel.this.WORD_Y) 
					FieldNetNewsPanel.this.WORD_Y = FieldNetNewsPanel.this.OUTER_CIRCLE_SIZE/2 + PVars.DOCK_NOTIFICATION_FONT_SIZE/3;
				g.setColor(new Color(254, 254, 255));
				g.fillOval(FieldNetNewsPanel.this.OUTER_CIRCLE_X, 0, FieldNetNewsPanel.this.OUTER_CIRCLE_SIZE, FieldNetNewsPanel.this.OUTER_CIRCLE_SIZE);
				g.setColor(new Color(243, 191, 50));
				g.fillOval(FieldNetNewsPanel.this.INNER_CIRCLE_X, PVars.DOCK_NOTIFICATION_CIRCLE_THICKNESS/2, FieldNetNewsPanel.this.INNER_CIRCLE_SIZE, FieldNetNewsPanel.this.INNER_CIRCLE_SIZE);
				g.setFont(new Font("DialogInput", Font.BOLD, PVars.DOCK_NOTIFICATION_FONT_SIZE));
				g.setColor(new Color(168, 102, 0));
				// A one-digit count is shifted left by a quarter of the font size minus 1 more
				// pixel; a two-digit count is shifted by half the font size minus 2 more pixels.
				if(FieldNetNewsPanel.this.availableMessage < 10) {
					g.drawString(""+FieldNetNewsPanel.this.availableMessage, FieldNetNewsPanel.this.OUTER_CIRCLE_X+FieldNetNewsPanel.this.OUTER_CIRCLE_SIZE/2-PVars.DOCK_NOTIFICATION_FONT_SIZE/4-1, FieldNetNewsPanel.this.WORD_Y);
				} else if(FieldNetNewsPanel.this.availableMessage < 100) {
					g.drawString(""+FieldNetNewsPanel.this.availableMessage, FieldNetNewsPanel.this.OUTER_CIRCLE_X+FieldNetNewsPanel.this.OUTER_CIRCLE_SIZE/2-PVars.DOCK_NOTIFICATION_FONT_SIZE/2-2, FieldNetNewsPanel.this.WORD_Y);
				} else {
					// Counts of 100 or more are drawn as "99", so the badge never shows more than
					// two digits.
					g.drawString("99", FieldNetNewsPanel.this.OUTER_CIRCLE_X+FieldNetNewsPanel.this.OUTER_CIRCLE_SIZE/2-PVars.DOCK_NOTIFICATION_FONT_SIZE/2-2, FieldNetNewsPanel.this.WORD_Y);
				}
			}
		}
	};
	
	public FieldNetNewsPanel(PBackPane backPane) {
		super(backPane);
	}
	
	@Override
	public boolean close() {
		return false;
	}
	
	public void addNews(String title, String htmlContent, Date newsDateTime) {
		this.availableMessage++;
		// The button is put at index 0 of the main dock's right side on every call, not only the
		// first.
		this.backPane.addRightDockButton(this.backPane.getMainDock(), this.newsAvailable, 0);
		// The back pane is repainted only while this panel is visible.
		if(this.isVisible()) {this.backPane.repaint();}
	}
	
	private class FieldNetNews extends JPanel {
		public FieldNetNews(String title, String htmlContent, Date newsDateTime) {
			
		}
	}
}
