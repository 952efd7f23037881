/*
 * A text field whose document rejects any insert that contains a backslash, single quote,
 * backtick, percent sign, underscore, hash, asterisk or double quote, and cuts accepted inserts
 * down to the room left under maxLength. A rejected insert sets the hint text as the tooltip,
 * shows it through ToolTipTool and, when colorWarn is on, paints errorColor. The next insert
 * clears the hint. With colorWarn on, any later insert or removal brings back the stock
 * background.
 */
package dksh.guitool;

import java.awt.Color;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * A textfield which does not allow some ISO and other characters
 */
public class JDbTextField extends JTextField
{
	private final int maxLength;
	private final String errorHintsText;
	private final boolean colorWarn;
	/**
	 * This is the background of a fresh JTextField, captured once for the class; setNormalColor
	 * compares against it by reference.
	 */
	private static final Color oriColor = new JTextField().getBackground();
	/**
	 * The field is static and mutable, so changing it changes the warning color of every instance.
	 */
	public static Color errorColor = new Color(213, 139, 127);

	/**
	 * create an empty text field limited to maxLength characters, showing the
	 * default error hints when rejected characters are entered.
	 */
	public JDbTextField(int maxLength)
	{
		// This chain ends with default text "", the built-in hint listing the rejected characters,
		// and colorWarn false.
		this(maxLength, "");
	}

	public JDbTextField(int maxLength, String defaultString)
	{
		this(maxLength,defaultString,
				"<html>These characters are not accepted :<br><center>\\&nbsp;'&nbsp;`&nbsp;%&nbsp;_&nbsp;#&nbsp;*&nbsp;\"</center></html>");
	}

	public JDbTextField(int maxLength, String defaultString, String errorHintsText)
	{
		this(maxLength, defaultString, errorHintsText, false);
	}

	public JDbTextField(int maxLength, String defaultString, String errorHintsText,
			boolean colorWarn)
	{
		super("");
		this.maxLength = maxLength;
		this.errorHintsText = errorHintsText;
        this.colorWarn = colorWarn;
		// The text is set only after the fields above are assigned, so the limit applies to it:
		// main's "abcdefghui" with maxLength 5 becomes "abcde".
		setText(defaultString);
	}

	@Override
	protected Document createDefaultModel()
	{
		return new LimitedDocument();
	}

	protected void showErrorHints()
	{
		setToolTipText(errorHintsText);
		ToolTipTool.show(this);
        if(colorWarn)
		{
            setErrorBackground();
		}
	}

	public void setErrorBackground()
	{
        setBackground(errorColor);
	}

	protected void hideErrorHints()
	{
		ToolTipTool.hide(this);
		setToolTipText(null);
    }

	public void setNormalColor()
	{
		// When the background is already the original Color object, setBackground is skipped.
		if (getBackground() == oriColor)
		{
			return;
		}
        setBackground(oriColor);
	}

	private class LimitedDocument extends PlainDocument
	{
		@Override
		public void insertString(int offs, String str, AttributeSet attributes)
				throws BadLocationException
		{
			// Clearing the hint first means a tooltip from an earlier rejection goes away on the
			// next attempt, whether or not that attempt succeeds.
			hideErrorHints();
			if (null == str)
			{
				return;
			}
			// A single forbidden character rejects the whole string, so pasting "a%b" inserts
			// nothing.
			if (str.contains("\\"))
			{
				showErrorHints();
				return;
			}
			if (str.contains("'"))
			{
				showErrorHints();
				return;
			}
			if (str.contains("`"))
			{
				showErrorHints();
				return;
			}
			if (str.contains("%"))
			{
				showErrorHints();
				return;
			}
			if (str.contains("_"))
			{
				showErrorHints();
				return;
			}
			if (str.contains("#"))
			{
				showErrorHints();
				return;
			}
			if (str.contains("*"))
			{
				showErrorHints();
				return;
			}
			if (str.contains("\""))
			{
				showErrorHints();
				return;
			}
			// The remaining room decides how much is kept: with maxLength 5, 3 characters present
			// and "xyz" inserted, maxWords is 2 and "xy" goes in at offs. On a full field maxWords
			// is 0 and an empty string is inserted.
			int maxWords = maxLength - getLength();
			if (str.length() < maxWords)
			{
				maxWords = str.length();
			}
			super.insertString(offs, str.substring(0, maxWords), attributes);
            if(colorWarn)
			{
                setNormalColor();
			}
		}

		@Override
		protected void insertUpdate(DefaultDocumentEvent chng, AttributeSet attr)
		{
			// These update hooks run on every content change, including deletions, so with
			// colorWarn on, removing text also brings back the original background.
			super.insertUpdate(chng, attr);
            if(colorWarn)
			{
                setNormalColor();
			}
		}

		@Override
		protected void removeUpdate(DefaultDocumentEvent chng)
		{
			super.removeUpdate(chng);
            if(colorWarn)
			{
                setNormalColor();
			}
		}

	}

	/**
	 * A demo with a 5-character limit, a custom hint text and colorWarn switched on.
	 */
	public static void main(String[] args)
	{
		LookAndFeel.setDefault();
		JOptionPane.showConfirmDialog(null, new JDbTextField(5, "abcdefghui", "Hints", true),
				"JDbTextField", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE);
		System.exit(0);
	}
}
