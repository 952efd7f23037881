/*
 * A panel that puts a JDateChooser above a JTimeChooser and treats the pair as one instant.
 * getTime adds the time chooser's seconds of day, in milliseconds, to the date chooser's millis.
 * The setDateTime overloads split one instant back into a date for the calendar and a
 * seconds-of-day count for the time chooser, using the default Calendar's time zone.
 */
package dksh.guitool;

import dksh.util.UtilConstants;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class JDateTimeChooser extends JPanel
{

	private final JDateChooser date = new JDateChooser();
	private final JTimeChooser time = new JTimeChooser(12, 0, 0);

	public JDateTimeChooser()
	{
		super(new BorderLayout());
		setOpaque(false);
		JPanel panel = date.getPanel();
		// Preferred, maximum and minimum size are all set to 220x180 so the calendar keeps one
		// fixed size.
		Dimension di = new Dimension(220, 180);
		panel.setPreferredSize(di);
		panel.setMaximumSize(di);
		panel.setMinimumSize(di);
		add(panel, BorderLayout.CENTER);
		time.setBorder(new EmptyBorder(5, 5, 5, 5));
		add(time, BorderLayout.SOUTH);
	}

	@Override
	public void setEnabled(boolean enable)
	{
		date.setEnabled(enable);
		time.setEnabled(enable);
	}

	/**
	 * 
	 * @return time in millis UTC
	 */
	public long getTime()
	{
		long dateTime = date.getDate().getTime();
		// Seconds become milliseconds here; 3600 seconds adds 3,600,000 ms to the date's value.
		dateTime += time.getSecondsOfDay() * 1000;
		return dateTime;
	}

	public void setDateTime(long dateTime)
	{
		date.setDate(new Date(dateTime));
		final Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(dateTime));
		// The time of day comes from the local Calendar fields: 14:30:15 gives 14*3600 + 30*60 +
		// 15 = 52215 seconds.
		time.setSecondsOfDay((cal.get(Calendar.HOUR_OF_DAY) * 3600 + cal.get(Calendar.MINUTE)
				* 60 + cal.get(Calendar.SECOND)));
	}

	public void setDateTime(Date dateTime)
	{
		date.setDate(dateTime);
		final Calendar cal = Calendar.getInstance();
		// Calendar.setTime throws NullPointerException on null, so this overload needs a non-null
		// Date.
		cal.setTime(dateTime);
		time.setSecondsOfDay((cal.get(Calendar.HOUR_OF_DAY) * 3600 + cal.get(Calendar.MINUTE)
				* 60 + cal.get(Calendar.SECOND)));
	}

	/**
	 * A demo that prints the chosen instant in the TASKSCH format after the dialog closes.
	 */
	public static void main(String[] args)
	{
		LookAndFeel.setDefault();
		JDateTimeChooser chooser = new JDateTimeChooser();
		System.out.println(UtilConstants.getStandardDateString());
		chooser.setDateTime(new Date());
		JOptionPane.showConfirmDialog(null, chooser, "JDateTimeChooser",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		System.out.println(UtilConstants.TASKSCH_DATE_FORMAT.format(new Date(
				chooser.getTime())));
		System.exit(0);
	}

}
