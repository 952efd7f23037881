package dksh.guitool;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * This is a text field with numeric document only. What user input, must be double format. Otherwise nothing will add to the filed.</br>
 * </br>
 * This is same as JIntegerField, except this value type is double. For more information, see JIntegerField.
 * 
 */
public class JDoubleField extends JTextField {

	/**
	 * minimum limit
	 */
	private final double rangeStart;
	/**
	 * maximum limit
	 */
	private final double rangeEnd;


	/**
	 * Initializes with specific value with specific range
	 * 
	 * @param defaultValue
	 * @param min
	 * @param max
	 */
	public JDoubleField(double defaultValue, double min, double max) {
		// The text is set before the range fields are assigned, and goes through the document's
		// insertString with the fields still at their default 0 and 0, so the initial value is
		// never range-checked.
		super("" + defaultValue);

		rangeStart = min;
		rangeEnd = max;

		// On focus loss the text is rewritten from getValue(), so unparsable text such as "-" or
		// "" becomes "0.0".
		addFocusListener(new FocusListener() {

			@Override
			public void focusLost(FocusEvent fe) {
				setText("" + getValue());
			}

			@Override
			public void focusGained(FocusEvent fe) {
			}
		});
	}


	/**
	 * No range limitation with specific value
	 * 
	 * @param defaultValue
	 */
	public JDoubleField(double defaultValue) {
		super("" + defaultValue);

		// Equal bounds switch the range check off in the document, so any other pair with min
		// equal to max also means no limit.
		rangeStart = 0;
		rangeEnd = 0;

		addFocusListener(new FocusListener() {

			@Override
			public void focusLost(FocusEvent fe) {
				setText("" + getValue());
			}

			@Override
			public void focusGained(FocusEvent fe) {
			}
		});
	}


	/**
	 * Every edit goes through this document, which rejects any insert that would leave the text
	 * unparsable as a double.
	 */
	@Override
	protected Document createDefaultModel() {
		return new IntegerDocument();
	}


	/**
	 * This overrides Component.isValid(), which Swing also uses for layout validity, so unparsable
	 * text reports the field as not laid out.
	 */
	@Override
	public boolean isValid() {
		try {
			Double.parseDouble(getText()); // check input
			return true;
		} catch (Exception e) {
			return false;
		}
	}


	/**
	 * Gets a double value of the field. If the text is not compatible with double format, number zero will return.
	 * 
	 * @return Double value of the field; or zero if the string from the field is not compatible with double format.
	 */
	public double getValue() {
		try {
			return Double.parseDouble(getText());
		} catch (NumberFormatException e) {
			return 0; // default value
		}
	}


	public void setValue(Double value) {
		setText("" + value);
	}

	/**
	 * Double document.
	 */
	private class IntegerDocument extends PlainDocument {

		/**
		 * pending reset to the minimum limit
		 */
		Thread thread = null;


		@Override
		public void insertString(int offs, String text, AttributeSet attributes) throws BadLocationException {
			// A newer keystroke cancels the pending reset to the minimum, so typing "0.5" over a
			// minimum of 0.2 is not reset after the first "0".
			if (null != thread) { // if the thread is working, then let it stop. This is for fast typing
				thread.interrupt();
				try {
					// Waits at most 200 ms so the cancelled reset cannot race with this insert.
					thread.join(200);
				} catch (Exception e) {
				}
				thread = null;
			}

			if (text == null) {
				return;
			}

			String oldString = getText(0, getLength());
			// The candidate text is the current text with the insert spliced in at offs; it must
			// parse as a whole, or be only the point or (where negatives are allowed) the sign that
			// starts a number, or nothing is inserted.
			String newString = oldString.substring(0, offs) + text + oldString.substring(offs);
			if (newString.equals(".") || ((newString.equals("-") || newString.equals("-.")) && (rangeStart == rangeEnd || rangeStart < 0))) {
				super.insertString(offs, text, attributes);
				return;
			}

			try {
				double value = Double.parseDouble(newString);
				if (rangeStart != rangeEnd) { // assume that this is a range limitation
					if (value < rangeStart) { // smaller than the minimum limit
						// A too-small value is kept for now and replaced by the minimum after 400
						// ms, because it may be the prefix of a valid number still being typed.
						thread = new Thread() { // a function that wait to set the value to the minimum limit, just wait to let the user finish typing.

							@Override
							public void run() {
								try {
									sleep(400); // wait 400ms
									final Thread reset = this;
									// The document is changed on the event thread, unless a newer
									// keystroke has cancelled this reset in the meantime.
									SwingUtilities.invokeLater(() -> {
										if (thread != reset) {
											return;
										}
										thread = null;
										try {
											remove(0, getLength()); // clear
											// The overriding insertString range-checks the minimum itself.
											insertString(0, "" + rangeStart, attributes); // set to minimum limit
										} catch (BadLocationException e) {
										}
									});
								} catch (Exception e) {
								}
							}
						};

						thread.start();

						super.insertString(offs, text, attributes);
					} else if (value > rangeEnd) { // larger than the maximum limit
						// Unlike the minimum, a too-large value is replaced at once, since typing
						// more digits cannot make it smaller.
						super.remove(0, getLength()); // clear
						super.insertString(0, "" + rangeEnd, attributes); // set to maximum limit
					} else {
						super.insertString(offs, text, attributes);
					}
				}
				else {
					super.insertString(offs, text, attributes);
				}
			} catch (NumberFormatException e) {
				// not valid
			}
		}
	}


	public static void main(String[] args) {
		LookAndFeel.setDefault();

		JOptionPane.showConfirmDialog(null, new JDoubleField(0.5, 0, 1), "Double Value : 0 - 1", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

		System.exit(0);
	}
}
