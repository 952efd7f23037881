package dksh.tariff.gui;

import dksh.tariff.TariffPeriod;
import dksh.tariff.TariffSlotCutMode;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JPanel;

/**
 * One day (00:00 to 24:00) drawn as a bar, with up to two periods of a time slot filled in the slot
 * color. The bar is 96 quarter hours long, each TariffEditor.TIME_SLOT_LENGTH_MULTIPLIER pixels
 * wide. Unless read only, the period ends can be dragged with the mouse, snapping to
 * TariffEditor.TIME_SLOT_ADJUST_MINUTES; listeners hear of each change.
 */
public class PeriodEditor extends JPanel
{
	static final int BAR_HEIGHT = 18;

	/**
	 * Seconds of the day per period; -1 marks an unused period. Period 0 starts as the whole day,
	 * 0 to 86400.
	 */
	final int[] starts = { 0, -1 };
	final int[] ends = { 86400, -1 };
	TariffSlotCutMode cutMode = TariffSlotCutMode.STEP_ABSOLUTE;
	Color color = new Color(120, 170, 230);
	boolean selected = false;
	private final ArrayList<ActionListener> listeners = new ArrayList<ActionListener>();

	/**
	 * dragging period index and which end (0 = start, 1 = end), -1 when not dragging
	 */
	private int dragPeriod = -1, dragEnd = -1;

	public PeriodEditor(boolean readOnly)
	{
		setOpaque(false);
		setPreferredSize(new Dimension((int) (96 * TariffEditor.TIME_SLOT_LENGTH_MULTIPLIER) + 2, BAR_HEIGHT + 12));
		if (!readOnly)
		{
			MouseAdapter ma = new MouseAdapter()
			{
				@Override
				public void mousePressed(MouseEvent me)
				{
					int second = toSecond(me.getX());
					int bestDistance = Integer.MAX_VALUE;
					dragPeriod = -1;
					// the nearest period edge within 3 quarter hours is taken
					for (int i = 0; i < 2; i++)
					{
						if (starts[i] < 0)
							continue;
						if (Math.abs(starts[i] - second) < bestDistance)
						{
							bestDistance = Math.abs(starts[i] - second);
							dragPeriod = i;
							dragEnd = 0;
						}
						if (Math.abs(ends[i] - second) < bestDistance)
						{
							bestDistance = Math.abs(ends[i] - second);
							dragPeriod = i;
							dragEnd = 1;
						}
					}
					// A press farther off starts no drag, so a stray click moves nothing.
					if (bestDistance > 2700)
						dragPeriod = -1;
				}

				@Override
				public void mouseDragged(MouseEvent me)
				{
					if (dragPeriod < 0)
						return;
					int snap = TariffEditor.TIME_SLOT_ADJUST_MINUTES * 60;
					// Rounds to the nearest snap step. With a 900 second snap, 1400 becomes 1800
					// and 1300 becomes 900.
					int second = Math.round(toSecond(me.getX()) / (float) snap) * snap;
					second = Math.max(0, Math.min(86400, second));
					// A start stays below its end and an end stays above its start, so a period
					// never reaches zero length. A move that would cross leaves the old value.
					if (dragEnd == 0 && second < ends[dragPeriod])
						starts[dragPeriod] = second;
					else if (dragEnd == 1 && second > starts[dragPeriod])
						ends[dragPeriod] = second;
					repaint();
					// Listeners hear of every drag event, even when the value did not change.
					fireChanged();
				}

				@Override
				public void mouseReleased(MouseEvent me)
				{
					dragPeriod = -1;
				}
			};
			addMouseListener(ma);
			addMouseMotionListener(ma);
		}
	}

	/**
	 * Inverse of toX: x = 1 is second 0, because of the 1 pixel border. The result is not clamped,
	 * so a press outside the bar can give below 0 or above 86400.
	 */
	private int toSecond(int x)
	{
		double width = 96 * TariffEditor.TIME_SLOT_LENGTH_MULTIPLIER;
		return (int) ((x - 1) / width * 86400);
	}

	private int toX(int second)
	{
		return 1 + (int) (second / 86400.0 * 96 * TariffEditor.TIME_SLOT_LENGTH_MULTIPLIER);
	}

	void addActionListener(ActionListener listener)
	{
		listeners.add(listener);
	}

	private void fireChanged()
	{
		ActionEvent ae = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "period");
		for (ActionListener l : listeners)
			l.actionPerformed(ae);
	}

	public void setCutMode(TariffSlotCutMode cutMode)
	{
		this.cutMode = cutMode;
		repaint();
	}

	public void setColor(Color color)
	{
		this.color = color;
		repaint();
	}

	/**
	 * Sets period index (0 or 1) to run from start to end, in seconds of the day; an end past 86400
	 * is drawn up to midnight.
	 */
	public void setPeriod(int index, int start, int end)
	{
		// No range check; an index other than 0 or 1 throws. Listeners fire here as well as on
		// drags.
		starts[index] = start;
		ends[index] = end;
		repaint();
		fireChanged();
	}

	/**
	 * Removes period index; without period 1 the slot is in single period mode.
	 */
	void removePeriod(int index)
	{
		starts[index] = -1;
		ends[index] = -1;
		repaint();
		fireChanged();
	}

	boolean isDual()
	{
		return starts[1] >= 0;
	}

	void setSelected(boolean selected)
	{
		this.selected = selected;
		repaint();
	}

	/**
	 * The periods in use, in index order.
	 */
	ArrayList<TariffPeriod> getPeriods()
	{
		ArrayList<TariffPeriod> periods = new ArrayList<TariffPeriod>();
		for (int i = 0; i < 2; i++)
		{
			if (starts[i] >= 0)
				periods.add(new TariffPeriod(starts[i], ends[i] - starts[i]));
		}
		return periods;
	}

	/**
	 * Periods as text, e.g. "22:00 - 24:00 , 00:00 - 07:00".
	 */
	String getPeriodText()
	{
		String text = "";
		for (TariffPeriod period : getPeriods())
		{
			if (text.length() > 0)
				text += " , ";
			// An end printed as 00:00 reads as 24:00, so a period up to midnight does not look
			// empty.
			text += period.toShortString().replace(" - 00:00", " - 24:00");
		}
		return text;
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g;
		int width = toX(86400);
		int top = 2;
		g2.setColor(new Color(255, 255, 255, 160));
		g2.fillRect(1, top, width - 1, BAR_HEIGHT);
		for (int i = 0; i < 2; i++)
		{
			if (starts[i] < 0)
				continue;
			int x1 = toX(starts[i]);
			int x2 = toX(Math.min(86400, ends[i]));
			g2.setColor(color);
			// At least 1 pixel wide, so a very short period stays visible.
			g2.fillRect(x1, top, Math.max(1, x2 - x1), BAR_HEIGHT);
			// a cut step ends on a solid line at the period end, a relative step runs on (dashed)
			g2.setColor(color.darker().darker());
			if (TariffSlotCutMode.STEP_ABSOLUTE == cutMode)
				g2.setStroke(new BasicStroke(2));
			else
				g2.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[] { 3, 3 }, 0));
			g2.drawLine(x2, top, x2, top + BAR_HEIGHT);
			// Resets the stroke so the ticks and the frame are drawn solid and 1 pixel wide.
			g2.setStroke(new BasicStroke(1));
		}
		// hour ticks, longer every 6 hours
		g2.setColor(Color.GRAY);
		for (int h = 0; h <= 24; h++)
		{
			int x = toX(h * 3600);
			g2.drawLine(x, top + BAR_HEIGHT, x, top + BAR_HEIGHT + (h % 6 == 0 ? 6 : 3));
		}
		g2.setColor(selected ? Color.RED : Color.DARK_GRAY);
		g2.drawRect(1, top, width - 1, BAR_HEIGHT);
	}
}
