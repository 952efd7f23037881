/*
 * A TitledBorder that fills a band in the matte color behind the title, then lets TitledBorder
 * draw the matte edges and the title text over that band. The MatteBorder given to the constructor
 * is both the wrapped border and the source of the band's color and size. The static flag
 * BorderTool.useCustomTitledBorder chooses between plain TitledBorder painting and a variant that
 * puts the title below the top and paints the whole border shifted upward.
 */
package dksh.guitool;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.border.MatteBorder;
import javax.swing.border.TitledBorder;

/**
 * It is refer to matte border but it paints title highlighted. It is used to
 * create borders which decorate JTextField, JLabel, JPanel and
 * JScrollPane......etc.
 */
public class HighlightedTitleBorder extends TitledBorder
{
	private final MatteBorder matte;

	public HighlightedTitleBorder(String title)
	{
		// The 18-pixel top inset sets the height of the band, and the 1-pixel sides and bottom
		// give thin edges.
		this(title, Color.BLACK, new MatteBorder(18, 1, 1, 1, new Color(160,
				185, 215)));
	}

	public HighlightedTitleBorder(String title, Color textColor, MatteBorder matte)
	{
		super(title);
		if (BorderTool.useCustomTitledBorder)
		{
			setBorder(BorderFactory.createEmptyBorder());
			setTitlePosition(BELOW_TOP);
		}
		this.matte = matte;
		setTitleColor(textColor);
		// This runs after the flag branch, so the wrapped border ends up as the matte in both
		// modes.
		setBorder(matte);
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width,
			int height)
	{
		g.setColor(matte.getMatteColor());
		// The band starts at left inset + 1 and y = 8, and is as tall as the top inset; with the
		// default matte on a 300-wide component it covers x 2, width 296, height 18.
		g.fillRect(matte.getBorderInsets().left + 1, 8, width
				- matte.getBorderInsets().right - 3, matte.getBorderInsets().top);
		if (BorderTool.useCustomTitledBorder)
		{
			// This moves the top up by font size + 5 and grows the height by the same amount, so
			// the bottom edge stays where it was; a 12-point font shifts it by 17.
			super.paintBorder(c, g, x, y - getTitleFont().getSize() - 5, width, height
					+ getTitleFont().getSize() + 5);
			//fill the strip above the title with the matte color
			g.fillRect(matte.getBorderInsets().left + 1, 0, width
					- matte.getBorderInsets().right - 3, 8);
		}
		else
		{
			super.paintBorder(c, g, x, y, width, height);
		}
	}

	/**
	 * A demo of one default border and one with white text, a gray 20/3/3/3 matte and centered
	 * title.
	 */
	public static void main(String args[])
	{
		LookAndFeel.setDefault();

		JLabel label = new JLabel(" HighlightedTitleBorder ");
		label.setBorder(new HighlightedTitleBorder("Label 1"));

		JLabel label2 = new JLabel(" HighlightedTitleBorder ");
		HighlightedTitleBorder htb = new HighlightedTitleBorder("Label 2",
				Color.WHITE, new MatteBorder(20, 3, 3, 3, Color.GRAY));
		htb.setTitleJustification(TitledBorder.CENTER);
		label2.setBorder(htb);

		JFrame jf = new JFrame("HighlightedTitleBorder");
		jf.setLayout(new FlowLayout());
		jf.add(label);
		jf.add(label2);
		jf.setSize(300, 200);
		jf.setLocationRelativeTo(null);
		jf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		jf.setVisible(true);
	}
}
