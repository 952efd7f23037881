/*
 * Keeps two calendars: chosen, the picked day with its time cleared, and shown, the month on
 * display, which the arrow buttons move without changing the choice. refresh redraws the text
 * field and the 42 day buttons from these two, and every change ends in it. The calendar panel is
 * either placed on a form through getPanel or moved into the popup when the button is pressed. Day
 * buttons share a ButtonGroup with a hidden noDay button, so no day shows as selected when the
 * chosen day lies outside the shown month.
 */
package dksh.guitool;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

/**
 * A date chooser. The chooser itself is a field showing the chosen date with a button that opens a
 * month calendar; getPanel() gives that calendar as a panel to place on a form directly. Both show
 * the same date.
 */
public class JDateChooser extends JPanel implements ActionListener {

	/**
	 * Pattern for the date field only; refresh formats the month label with its own pattern.
	 */
	private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * The chosen day, at local midnight
	 */
	private final Calendar chosen = Calendar.getInstance();
	/**
	 * The month the calendar shows
	 */
	private final Calendar shown = Calendar.getInstance();

	private final JTextField dateText = new JTextField(10);
	private final JButton popupButton = new JButton("...");
	private final JPopupMenu popup = new JPopupMenu();

	private final JPanel calendar = new JPanel(new BorderLayout(2, 2));
	private final JButton prevMonth = new JButton("<");
	private final JButton nextMonth = new JButton(">");
	private final JLabel monthLabel = new JLabel("", SwingConstants.CENTER);
	/**
	 * Six rows of seven cells. A 31-day month starting on Saturday needs offset 6 plus 31 days, so
	 * its last day falls in cell 36.
	 */
	private final JToggleButton[] days = new JToggleButton[42];
	private final ButtonGroup dayGroup = new ButtonGroup();
	/**
	 * Never placed on the grid. Selecting it deselects every day button in the group.
	 */
	private final JToggleButton noDay = new JToggleButton();


	/**
	 * Starts at today.
	 */
	public JDateChooser() {
		this(new Date());
	}


	/**
	 * @param date
	 *            starting date; null starts at today
	 */
	public JDateChooser(Date date) {
		super(new BorderLayout(2, 0));

		dateText.setEditable(false);
		dateText.setHorizontalAlignment(SwingConstants.CENTER);
		popupButton.setMargin(new Insets(0, 4, 0, 4));
		popupButton.setFocusable(false);
		popupButton.addActionListener(this);
		add(dateText, BorderLayout.CENTER);
		add(popupButton, BorderLayout.EAST);

		JPanel header = new JPanel(new BorderLayout());
		prevMonth.setMargin(new Insets(0, 4, 0, 4));
		nextMonth.setMargin(new Insets(0, 4, 0, 4));
		prevMonth.addActionListener(this);
		nextMonth.addActionListener(this);
		header.add(prevMonth, BorderLayout.WEST);
		header.add(monthLabel, BorderLayout.CENTER);
		header.add(nextMonth, BorderLayout.EAST);
		calendar.add(header, BorderLayout.NORTH);

		// The first row holds weekday names and the other six hold day buttons. Columns always run
		// Sunday to Saturday.
		JPanel grid = new JPanel(new GridLayout(7, 7, 1, 1));
		// This array is indexed by the Calendar constants, so SUNDAY through SATURDAY are 1
		// through 7 and index 0 is not read.
		String[] weekdays = new DateFormatSymbols().getShortWeekdays();
		for (int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; i++) {
			JLabel label = new JLabel(weekdays[i], SwingConstants.CENTER);
			if (i == Calendar.SUNDAY) {
				label.setForeground(Color.RED);
			}
			grid.add(label);
		}
		dayGroup.add(noDay);
		for (int i = 0; i < days.length; i++) {
			days[i] = new JToggleButton();
			days[i].setMargin(new Insets(0, 0, 0, 0));
			days[i].setFocusable(false);
			days[i].addActionListener(this);
			dayGroup.add(days[i]);
			grid.add(days[i]);
		}
		calendar.add(grid, BorderLayout.CENTER);
		calendar.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

		// Must come after the day buttons are built, because refresh writes to them.
		setDate(date);
	}


	/**
	 * @return the calendar panel, showing the same date as the chooser
	 */
	public JPanel getPanel() {
		return calendar;
	}


	/**
	 * @return the chosen day at 00:00:00.000 local time
	 */
	public Date getDate() {
		return chosen.getTime();
	}


	/**
	 * Chooses the day of the date (the time of day is dropped); null chooses today.
	 */
	public void setDate(Date date) {
		// Clearing the time fields keeps the day and makes getDate return local midnight.
		chosen.setTime(null == date ? new Date() : date);
		chosen.set(Calendar.HOUR_OF_DAY, 0);
		chosen.set(Calendar.MINUTE, 0);
		chosen.set(Calendar.SECOND, 0);
		chosen.set(Calendar.MILLISECOND, 0);
		shown.setTime(chosen.getTime());
		refresh();
	}


	/**
	 * Redraws the month shown and the chosen date.
	 */
	private void refresh() {
		dateText.setText(format.format(chosen.getTime()));
		monthLabel.setText(new SimpleDateFormat("yyyy - MMM").format(shown.getTime()));

		// A clone is used so that shown keeps its own day of month.
		Calendar first = (Calendar) shown.clone();
		first.set(Calendar.DAY_OF_MONTH, 1);
		// offset is the number of blank cells before day 1. A month starting on Wednesday
		// (DAY_OF_WEEK 4) gives 4 - 1 = 3, so cell 3 shows 1.
		int offset = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		int length = first.getActualMaximum(Calendar.DAY_OF_MONTH);
		boolean chosenMonth = shown.get(Calendar.YEAR) == chosen.get(Calendar.YEAR)
				&& shown.get(Calendar.MONTH) == chosen.get(Calendar.MONTH);
		// Selecting the hidden button first clears every day, so none stays selected when the
		// chosen day is not in this month.
		noDay.setSelected(true);
		for (int i = 0; i < days.length; i++) {
			// Cell i shows day i - offset + 1. Cells before day 1 or after the month's length are
			// hidden with empty text, and actionPerformed ignores empty text.
			int day = i - offset + 1;
			if (day >= 1 && day <= length) {
				days[i].setText("" + day);
				days[i].setVisible(true);
				days[i].setSelected(chosenMonth && day == chosen.get(Calendar.DAY_OF_MONTH));
			} else {
				days[i].setText("");
				days[i].setVisible(false);
			}
		}
	}


	@Override
	public void actionPerformed(ActionEvent ae) {
		Object source = ae.getSource();
		if (source == popupButton) {
			// The popup takes the panel only when the panel has no parent or is already in it. If
			// getPanel's panel sits on a form, the button does nothing.
			if (calendar.getParent() == null || calendar.getParent() == popup) {
				popup.removeAll();
				popup.add(calendar);
				popup.show(this, 0, getHeight());
			}
		} else if (source == prevMonth) {
			shown.add(Calendar.MONTH, -1);
			refresh();
		} else if (source == nextMonth) {
			shown.add(Calendar.MONTH, 1);
			refresh();
		} else if (source instanceof JToggleButton) {
			String text = ((JToggleButton) source).getText();
			if (text.length() > 0) {
				// The day is set within the shown month, so clicking a day also makes that month
				// and year the chosen ones. The time is cleared again to keep getDate at midnight.
				chosen.set(shown.get(Calendar.YEAR), shown.get(Calendar.MONTH), Integer.parseInt(text), 0, 0, 0);
				chosen.set(Calendar.MILLISECOND, 0);
				refresh();
				if (popup.isVisible()) {
					popup.setVisible(false);
				}
			}
		}
	}


	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		dateText.setEnabled(enabled);
		popupButton.setEnabled(enabled);
		prevMonth.setEnabled(enabled);
		nextMonth.setEnabled(enabled);
		// A panel's enabled flag does not reach its children, so each control is switched here.
		// noDay is left as it is.
		for (Component c : days) {
			c.setEnabled(enabled);
		}
	}
}
