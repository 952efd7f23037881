/*
 * A scroll pane with empty borders that does not take focus itself, and that scrolls by fixed
 * steps on the mouse wheel. The first two constructors make the viewport and the pane transparent;
 * the four-argument one takes opacity from its flag; the Color one builds on the first and swaps
 * in a line border. All three full constructors install the same wheel listener, so a change to
 * the step size has to be made in each.
 */
package dksh.guitool;

import java.awt.Color;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.border.LineBorder;

/**
 * A transparent scroll pane without borders
 */
public class JCustomScrollPane extends JScrollPane
{
	public JCustomScrollPane(JComponent com)
	{
		super(com);
		getViewport().setOpaque(false);
		setViewportBorder(BorderFactory.createEmptyBorder());
		setBorder(BorderFactory.createEmptyBorder());
		// Each wheel notch moves the vertical bar by 20, or the horizontal bar by 30 when the
		// vertical one is hidden, minus 1 either way: at value 100, rotation 1 gives 119 and
		// rotation -1 gives 79. JScrollBar.setValue keeps the result inside the bar's range.
		addMouseWheelListener(new MouseWheelListener()
		{
			@Override
			public void mouseWheelMoved(MouseWheelEvent mwe)
			{
				if (getVerticalScrollBar().isVisible())
				{
					getVerticalScrollBar().setValue(
							getVerticalScrollBar().getValue() + 20 * mwe.getWheelRotation() - 1);
				}
				else
				{
					getHorizontalScrollBar().setValue(
							getHorizontalScrollBar().getValue() + 30 * mwe.getWheelRotation() - 1);
				}
			}
		});
		setOpaque(false);
		// Only the pane leaves focus traversal; the wrapped view component keeps its own
		// focusability.
		setFocusable(false);
	}

	public JCustomScrollPane(JComponent com, boolean useVert, boolean useHor)
	{
		// Each flag picks AS_NEEDED when true and NEVER when false, so the bar appears only when
		// the content overflows.
		super(com, useVert ? JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED
				: JScrollPane.VERTICAL_SCROLLBAR_NEVER,
				useHor ? JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED
						: JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		getViewport().setOpaque(false);
		setViewportBorder(BorderFactory.createEmptyBorder());
		setBorder(BorderFactory.createEmptyBorder());
		addMouseWheelListener(new MouseWheelListener()
		{
			@Override
			public void mouseWheelMoved(MouseWheelEvent mwe)
			{
				if (getVerticalScrollBar().isVisible())
				{
					getVerticalScrollBar().setValue(
							getVerticalScrollBar().getValue() + 20 * mwe.getWheelRotation() - 1);
				}
				else
				{
					getHorizontalScrollBar().setValue(
							getHorizontalScrollBar().getValue() + 30 * mwe.getWheelRotation() - 1);
				}
			}
		});
		setOpaque(false);
		setFocusable(false);
	}

	public JCustomScrollPane(JComponent com, boolean useVert, boolean useHor, boolean opaque)
	{
		super(com, useVert ? JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED
				: JScrollPane.VERTICAL_SCROLLBAR_NEVER,
				useHor ? JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED
						: JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		// Here the viewport and the pane follow the opaque flag instead of always being
		// transparent.
		getViewport().setOpaque(opaque);
		setViewportBorder(BorderFactory.createEmptyBorder());
		setBorder(BorderFactory.createEmptyBorder());
		addMouseWheelListener(new MouseWheelListener()
		{
			@Override
			public void mouseWheelMoved(MouseWheelEvent mwe)
			{
				if (getVerticalScrollBar().isVisible())
				{
					getVerticalScrollBar().setValue(
							getVerticalScrollBar().getValue() + 20 * mwe.getWheelRotation() - 1);
				}
				else
				{
					getHorizontalScrollBar().setValue(
							getHorizontalScrollBar().getValue() + 30 * mwe.getWheelRotation() - 1);
				}
			}
		});
		setOpaque(opaque);
		setFocusable(false);
	}

	/**
	 * A transparent scroll pane with a line border of the given color
	 */
	public JCustomScrollPane(JComponent com, Color lineBorderColor)
	{
		// The single-argument constructor sets up the listener and transparency, and the line
		// border then replaces its empty outer border.
		this(com);
		setBorder(new LineBorder(lineBorderColor));
	}

}
