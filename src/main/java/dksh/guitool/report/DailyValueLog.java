package dksh.guitool.report;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A chart of one day's values: the day is cut into slots (slotsPerHour per hour), and each slot
 * holds one value per data set. Slots that were never given a value are left out of the chart.
 * <ul>
 * <li>showType 0: a bar per slot, the data sets drawn over each other in order</li>
 * <li>showType 1: a line per data set, which may also have a value at the end of the day
 * (24:00)</li>
 * <li>showType 2: the data sets' bars side by side in each slot</li>
 * </ul>
 * The value axis runs from 0 to the given maximum, or to the largest value when no maximum is
 * given.
 */
public class DailyValueLog extends JPanel {

	/**
	 * Pixel margins around the plot area that hold the axis labels.
	 */
	private static final int LEFT = 50, RIGHT = 15, TOP = 10, BOTTOM = 25;

	/**
	 * 0 overlapping bars, 1 lines, 2 bars side by side
	 */
	public final int showType;

	private final int slotsPerHour;
	private final int dataSets;
	private final Color[] colors;
	/**
	 * Fixed top of the value axis; 0 or less means automatic.
	 */
	private final double maxValue;
	private final String unit;

	/**
	 * [data set][slot]; the slot after the last one of the day is the value at 24:00. NaN marks no
	 * value.
	 */
	private double[][] values;
	private String day;

	/**
	 * SimpleDateFormat is not thread-safe, so every use goes through the synchronized dayOf.
	 */
	private final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");


	public DailyValueLog(Date date, int slotsPerHour, int dataSets, Color[] colors) {
		this(date, slotsPerHour, dataSets, colors, 0, 0, "");
	}


	public DailyValueLog(Date date, int slotsPerHour, int dataSets, Color[] colors, int showType, String unit) {
		this(date, slotsPerHour, dataSets, colors, showType, 0, unit);
	}


	public DailyValueLog(Date date, int slotsPerHour, int dataSets, Color[] colors, int showType, int maxValue,
			String unit) {
		this.slotsPerHour = slotsPerHour;
		this.dataSets = dataSets;
		this.colors = colors;
		this.showType = showType;
		this.maxValue = maxValue;
		this.unit = (null == unit) ? "" : unit;
		setPreferredSize(new Dimension(640, 240));
		eraseAllData(date);
	}


	/**
	 * Number of value slots in a day.
	 */
	private int getSlotCount() {
		// Example: 4 slots per hour gives 96 slots. Each row holds 97 values, and index 96 is
		// 24:00.
		return 24 * slotsPerHour;
	}


	private synchronized String dayOf(Date date) {
		return dayFormat.format(date);
	}


	/**
	 * @return true when the date falls on the day that the chart shows
	 */
	public synchronized boolean isSameDay(Date date) {
		return day.equals(dayOf(date));
	}


	/**
	 * @return the day the chart shows, as yyyyMMdd
	 */
	public synchronized String getDate() {
		return day;
	}


	/**
	 * Clears every value and makes the chart show the day of the date.
	 */
	public void eraseAllData(Date date) {
		synchronized (this) {
			day = dayOf(date);
			// A new array replaces the old one, so a copy that paint has already taken is left
			// intact.
			values = new double[dataSets][getSlotCount() + 1];
			for (double[] set : values)
				Arrays.fill(set, Double.NaN);
		}
		// repaint runs outside the lock, as it does after every change.
		repaint();
	}


	public void setValue(int slot, int dataSet, double value) {
		synchronized (this) {
			// slot must be 0 to getSlotCount() and dataSet 0 to dataSets - 1, or the array access
			// throws.
			values[dataSet][slot] = value;
		}
		repaint();
	}


	/**
	 * Adds to the value of a slot; a slot without a value starts from 0.
	 */
	public void incValue(int slot, int dataSet, double value) {
		synchronized (this) {
			double old = values[dataSet][slot];
			values[dataSet][slot] = (Double.isNaN(old) ? 0 : old) + value;
		}
		repaint();
	}


	/**
	 * Sets the value at the end of the day (24:00).
	 */
	public void setDayEndValue(int dataSet, double value) {
		setValue(getSlotCount(), dataSet, value);
	}


	public void incDayEndValue(int dataSet, double value) {
		incValue(getSlotCount(), dataSet, value);
	}


	/**
	 * Writes the day and every value to the file, for loadDataTemp to read back after a restart.
	 */
	public synchronized void saveDataTemp(File file) throws IOException {
		if (null != file.getParentFile())
			file.getParentFile().mkdirs();
		// Layout: day, set count, row length, then every value row by row. loadDataTemp reads in
		// the same order, and NaN values stay NaN.
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			out.writeUTF(day);
			out.writeInt(dataSets);
			out.writeInt(getSlotCount() + 1);
			for (double[] set : values)
				for (double v : set)
					out.writeDouble(v);
		}
	}


	/**
	 * Reads what saveDataTemp wrote: the chart then shows the saved day with its values, so a day
	 * that has passed since is still exported and cleared by the usual day check.
	 * 
	 * @throws IOException
	 *             when the file is missing or does not hold a chart of this shape
	 */
	public void loadDataTemp(File file) throws IOException {
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			String savedDay = in.readUTF();
			int sets = in.readInt();
			int slots = in.readInt();
			// The shape is checked before any value is read. A file from a chart with other slots
			// or sets is refused and the current data stays.
			if (sets != dataSets || slots != getSlotCount() + 1)
				throw new IOException("Data file " + file + " holds " + sets + "x" + slots + " values, not "
						+ dataSets + "x" + (getSlotCount() + 1));
			// Values go into a new array and replace the current ones only once the whole file is
			// read. A short file throws and changes nothing.
			double[][] loaded = new double[sets][slots];
			for (int i = 0; i < sets; i++)
				for (int j = 0; j < slots; j++)
					loaded[i][j] = in.readDouble();
			synchronized (this) {
				// The day comes from the file, not from today.
				day = savedDay;
				values = loaded;
			}
		}
		repaint();
	}


	/**
	 * A row of colour keys, one per data set with its title.
	 */
	public JPanel getKeyPanel(String[] titles) {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 2));
		panel.setOpaque(false);
		for (int i = 0; i < titles.length && i < dataSets; i++) {
			JLabel key = new JLabel(titles[i]);
			key.setIcon(new javax.swing.Icon() {
				// The panel holds exactly i keys at this point, so key i gets colour i. Adding
				// anything to the panel before the keys would shift the colours.
				final Color color = colorOf(panel.getComponentCount());

				@Override
				public void paintIcon(java.awt.Component c, Graphics g, int x, int y) {
					g.setColor(color);
					g.fillRect(x, y, 12, 12);
					g.setColor(Color.DARK_GRAY);
					// An 11 pixel outline spans the 12 pixel square.
					g.drawRect(x, y, 11, 11);
				}

				@Override
				public int getIconWidth() {
					return 12;
				}

				@Override
				public int getIconHeight() {
					return 12;
				}
			});
			panel.add(key);
		}
		if (unit.length() > 0) {
			JLabel unitLabel = new JLabel("(" + unit + ")");
			unitLabel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
			panel.add(unitLabel);
		}
		return panel;
	}


	private Color colorOf(int dataSet) {
		// A missing or null colour draws the set in gray.
		if (null != colors && dataSet < colors.length && null != colors[dataSet])
			return colors[dataSet];
		return Color.GRAY;
	}


	/**
	 * Top of the value axis: the fixed maximum, or the largest value rounded up.
	 */
	private synchronized double axisTop() {
		if (maxValue > 0)
			return maxValue;
		double top = 0;
		for (double[] set : values)
			for (double v : set)
				if (!Double.isNaN(v) && v > top)
					top = v;
		// Every value is NaN or not above 0 here; a top of 10 keeps the axis drawable.
		if (top <= 0)
			return 10;
		// The top is rounded up at its first digit: 437 gives 500, 0.37 gives 0.4. top is never 0,
		// which the drawing below relies on.
		double magnitude = Math.pow(10, Math.floor(Math.log10(top)));
		return Math.ceil(top / magnitude) * magnitude;
	}


	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// A copy of the Graphics, so the hint, font and stroke changes do not leak. It is disposed
		// on both exits.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setFont(new Font("SansSerif", Font.PLAIN, 10));
		FontMetrics fm = g2.getFontMetrics();

		int w = getWidth() - LEFT - RIGHT;
		int h = getHeight() - TOP - BOTTOM;
		// Too small to draw a plot area.
		if (w <= 0 || h <= 0) {
			g2.dispose();
			return;
		}
		double top = axisTop();
		int slots = getSlotCount();
		// Example: a width of 640 leaves w = 575, and 96 slots give about 5.99 pixels a slot.
		double slotWidth = (double) w / slots;

		// value grid and labels
		for (int i = 0; i <= 4; i++) {
			// Five lines from 0 to top at quarters, each labelled with top * i / 4.
			int y = TOP + h - (h * i / 4);
			g2.setColor(new Color(210, 210, 210));
			g2.drawLine(LEFT, y, LEFT + w, y);
			String label = format(top * i / 4);
			g2.setColor(Color.DARK_GRAY);
			// Labels are right-aligned 4 pixels left of the axis, and half the ascent centres them
			// on the line.
			g2.drawString(label, LEFT - 4 - fm.stringWidth(label), y + fm.getAscent() / 2);
		}
		// hour grid and labels
		for (int hour = 0; hour <= 24; hour += 2) {
			// Every second hour. Hour 24 falls on the right edge, LEFT + w.
			int x = LEFT + (int) Math.round(hour * slotsPerHour * slotWidth);
			g2.setColor(new Color(225, 225, 225));
			g2.drawLine(x, TOP, x, TOP + h);
			String label = String.valueOf(hour);
			g2.setColor(Color.DARK_GRAY);
			g2.drawString(label, x - fm.stringWidth(label) / 2, TOP + h + fm.getAscent() + 3);
		}

		double[][] data;
		// Rows are copied under the lock so drawing does not hold it while other threads set
		// values.
		synchronized (this) {
			data = new double[values.length][];
			for (int i = 0; i < values.length; i++)
				data[i] = values[i].clone();
		}
		// In showType 0 later sets paint over earlier ones, so a larger later value hides an
		// earlier bar.
		for (int set = 0; set < data.length; set++) {
			g2.setColor(colorOf(set));
			if (showType == 1) {
				g2.setStroke(new BasicStroke(1.5f));
				int lastX = -1, lastY = -1;
				// slot <= slots takes in the 24:00 value. Missing slots are skipped and the points
				// around them are joined.
				for (int slot = 0; slot <= slots; slot++) {
					double v = data[set][slot];
					if (Double.isNaN(v))
						continue;
					int x = LEFT + (int) Math.round(slot * slotWidth);
					// Values above the axis top are drawn at the top.
					int y = TOP + h - (int) Math.round(Math.min(v, top) / top * h);
					if (lastX >= 0)
						g2.drawLine(lastX, lastY, x, y);
					else
						g2.fillRect(x - 1, y - 1, 3, 3);
					lastX = x;
					lastY = y;
				}
			} else {
				// Bars leave out the 24:00 slot and values not above 0.
				for (int slot = 0; slot < slots; slot++) {
					double v = data[set][slot];
					if (Double.isNaN(v) || v <= 0)
						continue;
					int barHeight = (int) Math.round(Math.min(v, top) / top * h);
					double x = LEFT + slot * slotWidth;
					double bw = slotWidth;
					if (showType == 2) {
						// Example: slots 6 pixels wide with 3 sets give 2 pixel bars, and set 2
						// starts 4 pixels into its slot.
						bw = slotWidth / data.length;
						x += set * bw;
					}
					// At least 1 pixel wide, so bars in narrow slots still show.
					g2.fillRect((int) Math.round(x), TOP + h - barHeight, Math.max(1, (int) Math.round(bw)), barHeight);
				}
			}
		}
		g2.setColor(Color.GRAY);
		g2.setStroke(new BasicStroke(1f));
		g2.drawRect(LEFT, TOP, w, h);
		g2.dispose();
	}


	private static String format(double v) {
		// Whole numbers print without decimals: 125.0 gives "125", 62.5 gives "62.5".
		if (v == Math.rint(v))
			return String.valueOf((long) v);
		return String.format("%.1f", v);
	}
}
