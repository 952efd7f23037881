package dksh.guitool;

import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A time of day chooser: hours, minutes and, unless left out, seconds, each with its own integer
 * chooser.
 */
public class JTimeChooser extends JPanel {

	private final JIntegerChooser hour;
	private final JIntegerChooser minute;
	private final JIntegerChooser second;
	private final JLabel secondColon = new JLabel(":");


	/**
	 * Shows hours, minutes and seconds.
	 */
	public JTimeChooser(int hour, int minute, int second) {
		this(hour, minute, second, 3);
	}


	/**
	 * @param fields
	 *            2 shows hours and minutes only (the seconds stay as given), 3 shows seconds too
	 */
	public JTimeChooser(int hour, int minute, int second, int fields) {
		super(new FlowLayout(FlowLayout.CENTER, 2, 0));
		setOpaque(false);
		this.hour = new JIntegerChooser(hour, 0, 23, 1);
		this.minute = new JIntegerChooser(minute, 0, 59, 1);
		// The seconds chooser exists even when hidden, so the given seconds still count in
		// getSecondsOfDay.
		this.second = new JIntegerChooser(second, 0, 59, 1);
		add(this.hour);
		add(new JLabel(":"));
		add(this.minute);
		if (fields >= 3) {
			add(secondColon);
			add(this.second);
		}
	}


	/**
	 * @return seconds since midnight, for example 13:30:00 gives 48600
	 */
	public int getSecondsOfDay() {
		return hour.getValue() * 3600 + minute.getValue() * 60 + second.getValue();
	}


	/**
	 * Sets the time from the seconds since midnight; values of a day or more wrap round.
	 */
	public void setSecondsOfDay(int seconds) {
		// The double modulo also wraps negatives: -60 gives 86340, that is 23:59:00, and 90000
		// gives 01:00:00.
		seconds = ((seconds % 86400) + 86400) % 86400;
		hour.setValueWithoutEvent(seconds / 3600);
		minute.setValueWithoutEvent((seconds % 3600) / 60);
		second.setValueWithoutEvent(seconds % 60);
	}


	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		hour.setEnabled(enabled);
		minute.setEnabled(enabled);
		// The hidden seconds chooser is switched as well, so it matches if it is ever shown.
		second.setEnabled(enabled);
	}
}
