package dksh.guitool;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * A text field that takes whole numbers only. An insert that would leave the text unparsable as
 * an integer, or above the maximum, is refused (above the maximum the text becomes the maximum).
 * A value below the minimum may stay while typing, since it can be the start of a valid number;
 * getValue() reads it as the minimum and the text is set to the minimum when the field loses the
 * focus.</br>
 * Equal minimum and maximum mean no range limit, as in JDoubleField.
 */
public class JIntegerField extends JTextField {

	/**
	 * minimum limit
	 */
	private int rangeStart;
	/**
	 * maximum limit
	 */
	private final int rangeEnd;


	/**
	 * Initializes with specific value with specific range
	 * 
	 * @param defaultValue
	 * @param min
	 * @param max
	 */
	public JIntegerField(int defaultValue, int min, int max) {
		// The document is made inside super(), while both limits are still 0, which counts as
		// unlimited. The default text is set only after the limits are assigned, so it is checked
		// against the real range.
		super();
		rangeStart = min;
		rangeEnd = max;
		setText("" + defaultValue);

		// A blank field stays blank; other text is rewritten from getValue(), so a value under the
		// minimum becomes the minimum.
		addFocusListener(new FocusListener() {

			@Override
			public void focusLost(FocusEvent fe) {
				// A blank field stays blank so the user can clear it. Any other text is rewritten
				// from getValue().
				if (getText().length() > 0)
					setText("" + getValue());
			}

			@Override
			public void focusGained(FocusEvent fe) {
			}
		});
	}


	@Override
	protected Document createDefaultModel() {
		return new IntegerDocument();
	}


	private boolean isLimited() {
		return rangeStart != rangeEnd;
	}


	/**
	 * Limits a value to the range.
	 */
	int fit(long value) {
		if (isLimited()) {
			if (value < rangeStart)
				return rangeStart;
			if (value > rangeEnd)
				return rangeEnd;
		}
		// Without a range, a parsed long beyond int is clamped rather than wrapped: 3000000000
		// gives 2147483647.
		return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, value));
	}


	/**
	 * Gets the integer value of the field, limited to the range. Text that is not a number reads as
	 * zero (limited to the range).
	 * 
	 * @return the value of the field
	 */
	public int getValue() {
		try {
			// The text is parsed as a long so values beyond int still reach fit and are clamped,
			// not refused.
			return fit(Long.parseLong(getText().trim()));
		} catch (NumberFormatException e) {
			return fit(0);
		}
	}


	/**
	 * Sets the value, limited to the range.
	 */
	public void setValue(int value) {
		setText("" + fit(value));
	}


	/**
	 * Changes the minimum; the text is kept as it is.
	 */
	public void setMin(int min) {
		// A minimum equal to the maximum turns the range limit off altogether.
		rangeStart = min;
	}


	/**
	 * @param limit
	 *            true sets the number in the text limited to the range (text that is not a number
	 *            is ignored); false sets the text as a plain text field does
	 */
	public void setText(String text, boolean limit) {
		if (!limit) {
			setText(text);
			return;
		}
		try {
			// The NullPointerException catch covers a null text, which also leaves the field
			// unchanged.
			setText("" + fit(Long.parseLong(text.trim())));
		} catch (NumberFormatException | NullPointerException e) {
			// not a number: the text stays
		}
	}


	/**
	 * Integer document.
	 */
	private class IntegerDocument extends PlainDocument {

		@Override
		public void insertString(int offs, String text, AttributeSet attributes) throws BadLocationException {
			if (text == null || text.length() == 0) {
				return;
			}
			String oldString = getText(0, getLength());
			// The whole text as it would be after the insert is checked, not the inserted piece
			// alone.
			String newString = oldString.substring(0, offs) + text + oldString.substring(offs);

			// A lone minus sign starts a negative number where negatives are allowed.
			if ("-".equals(newString) && (!isLimited() || rangeStart < 0)) {
				super.insertString(offs, text, attributes);
				return;
			}
			long value;
			try {
				value = Long.parseLong(newString);
			} catch (NumberFormatException e) {
				return; // not valid
			}
			if (value > Integer.MAX_VALUE || value < Integer.MIN_VALUE) {
				return;
			}
			// Example with range 0..100 and text "50": typing "0" gives "500", so the text becomes
			// "100".
			if (isLimited() && value > rangeEnd) {
				// typing more digits cannot make it smaller
				super.remove(0, getLength());
				super.insertString(0, "" + rangeEnd, attributes);
			} else if (isLimited() && value < 0 && rangeStart >= 0) {
				return;
			} else {
				super.insertString(offs, text, attributes);
			}
		}
	}
}
