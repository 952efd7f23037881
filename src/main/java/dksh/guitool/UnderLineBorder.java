/*
 * Paints a filled line of one colour along the bottom edge of a component, and reports that line's
 * height as the bottom inset so layouts leave room for it.
 */
package dksh.guitool;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
 * 只有底部有下划线的边框 - a border that paints only a line along the bottom edge.
 */
public class UnderLineBorder extends AbstractBorder {

	private final Color color;
	private final int thickness;


	public UnderLineBorder(Color color) {
		this.color = color;
		this.thickness = 1;
	}


	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		Color old = g.getColor();
		g.setColor(color);
		// The line fills the last rows of the border area: with height 20 and thickness 1 it
		// covers row y + 19.
		g.fillRect(x, y + height - thickness, width, thickness);
		g.setColor(old);
	}


	@Override
	public Insets getBorderInsets(Component c, Insets insets) {
		insets.set(0, 0, thickness, 0);
		return insets;
	}
}
