package dksh.guitool;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * Text field with file name document. user cannot input some characters that system cannot make file with these characters.
 * 
 */

public class JFileTextField extends JTextField {

	/**
	 * limited length
	 */
	private final int maxLength;

	/**
	 * error hint
	 */
	private final String errorHintsText;


	/**
	 * limited length 255
	 */
	public JFileTextField() {
		this(255, "");
	}


	/**
	 * @param MaxLength
	 *            the maximum length in the field of characters
	 */
	public JFileTextField(int MaxLength) {
		this(MaxLength, "");
	}


	/**
	 * Init the field with the default error hints, which list the characters not allowed in file names : \ / : * ? " &lt; &gt; |
	 * 
	 * @param MaxLength
	 *            the maximum length in the field
	 * @param defaultString
	 *            default starting word
	 * 
	 */
	public JFileTextField(int MaxLength, String defaultString) {
		this(MaxLength, defaultString, "<html>File name cannot contains these characters :<br><center>\\&nbsp;/&nbsp;:&nbsp;*&nbsp;?&nbsp;\"&nbsp;&lt;&nbsp;>&nbsp;|</center></html>");
	}


	/**
	 * @param MaxLength
	 *            the maximum length in the field
	 * @param defaultString
	 *            default starting word
	 * @param ErrorHintsText
	 *            hint
	 */
	public JFileTextField(int MaxLength, String defaultString, String ErrorHintsText) {
		// The text is set after construction because maxLength is still 0 while the superclass
		// constructor runs, which would cut any initial text to nothing.
		super("");

		maxLength = MaxLength;
		errorHintsText = ErrorHintsText;

		setText(defaultString);
	}


	@Override
	protected Document createDefaultModel() {
		return new LimitedDocument();
	}


	/**
	 * show error hint
	 */
	protected void showErrorHints() {
		setToolTipText(errorHintsText);
		// The tooltip is set first so the hint shown has the error text.
		ToolTipTool.show(this);
	}


	/**
	 * hide error hint
	 */
	protected void hideErrorHints() {
		ToolTipTool.hide(this);

		setToolTipText(null);
	}


	/**
	 * Each insert first hides the hint with {@link #hideErrorHints()}. If the text contains a character not allowed in file names, the hint is shown
	 * with {@link #showErrorHints()} and nothing is inserted. Otherwise the text is cut to the maximum length and inserted.
	 */
	private class LimitedDocument extends PlainDocument {

		@Override
		public void insertString(int offs, String text, AttributeSet a) throws BadLocationException {
			// Any new insert clears a hint left from an earlier rejected insert.
			hideErrorHints();

			if (null == text) { // text is null
				return;
			}

			// A text with any forbidden character is rejected whole, so pasting "a/b" inserts
			// nothing.
			if (text.contains("\\")) {
				showErrorHints();
				return; // NO backslash!
			}

			if (text.contains("/")) {
				showErrorHints();
				return; // NO slash!
			}

			if (text.contains(":")) {
				showErrorHints();
				return; // NO colon!
			}

			if (text.contains("*")) {
				showErrorHints();
				return; // NO asterisk!
			}

			if (text.contains("?")) {
				showErrorHints();
				return; // NO question mark!
			}

			if (text.contains("\"")) {
				showErrorHints();
				return; // NO double quote!
			}

			if (text.contains("<")) {
				showErrorHints();
				return; // NO less-than sign!
			}

			if (text.contains(">")) {
				showErrorHints();
				return; // NO greater-than sign!
			}

			if (text.contains("|")) {
				showErrorHints();
				return; // NO vertical bar!
			}

			// Room left before the limit, for example limit 10 and 8 characters present leaves 2,
			// so pasting "abcde" inserts "ab".
			int maxWords = maxLength - getLength();

			if (text.length() < maxWords) {
				maxWords = text.length();
			}

			// This assumes the length never exceeds maxLength; otherwise maxWords is negative and
			// substring throws.
			super.insertString(offs, text.substring(0, maxWords), a);
		}
	}

	public static void main(String[] args) {
		LookAndFeel.setDefault();

		JOptionPane.showConfirmDialog(null, new JFileTextField(), "JFileTextField", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

		System.exit(0);
	}
}
