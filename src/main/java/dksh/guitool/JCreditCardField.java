package dksh.guitool;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class JCreditCardField extends JPanel
{
	/**
	 * Four blocks of four digits each make up the 16-digit number.
	 */
	private final JTextField[] fields = new JTextField[4];
	private static final Dimension MAX_SIZE = new Dimension(500, 25);
	public static final int SEPARATOR_SIZE = 6;

	/**
	 * create an empty 4-block credit card field
	 */
	public JCreditCardField()
	{
		setLayout(new GridLayout(1, 4));
		setBorder(new JTextField().getBorder());
		final Color color = Color.GRAY;
		for (int i = 0; i < fields.length; i++)
		{
			final int fi = i;
			fields[i] = new JTextField(5) {

				@Override
				protected void paintComponent(Graphics g)
				{
					super.paintComponent(g);
					g.setColor(color);
					int height = getBounds().height / 2;
					if (fi > 0)
					{
						// Draws half of the separator dash at the inner edge of each block, so
						// neighbouring blocks together show one line of SEPARATOR_SIZE.
						g.drawLine(0, height, SEPARATOR_SIZE / 2, height);
					}
					if (fi < 3)
					{
						g.drawLine(getBounds().width, height, getBounds().width
								- SEPARATOR_SIZE / 2, height);
					}
				}
			};
			fields[i].setDocument(new FourDigitDocument(i));
			fields[i].addKeyListener(new KeyAdapter() {

				@Override
				public void keyPressed(KeyEvent e)
				{
					// handle the backspace key event:
					// ==============================
					// 1. if you press backspace and:
					// the current field isn't the first one and the caret is positioned at the start of the field (nothing selected)
					if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE && fields[fi].getSelectionEnd() == 0 && fi >= 1)
					{
						// changes focus to the one to the left 
						fields[fi - 1].requestFocus();
						// puts the caret position after the last digit
						fields[fi - 1].setCaretPosition(fields[fi - 1].getText().length());
					}
				}
			});
			fields[i].setMaximumSize(MAX_SIZE);
			fields[i].setHorizontalAlignment(SwingConstants.CENTER);
			fields[i].setBorder(BorderFactory.createEmptyBorder());
			add(fields[i]);
		}
		fields[0].requestFocus();
	}

	/**
	 * create a 4-block credit card field with the text
	 */
	public JCreditCardField(String card)
	{
		this();
		// Input is brought to exactly 16 digits. Example: "1234-5678" becomes "1234567800000000".
		card = card.replaceAll("-", "");
		//make sure there are 16 digits for this, padding zeros on the right hand side
		while (card.length() < 16)
		{
			card += "0";
		}
		//only get the first 16 digits
		while (card.length() > 16)
		{
			// The first pass already cuts to 16 characters, so this loop runs at most once.
			card = card.substring(0, 16);
		}
		for (int i = 0; i < fields.length; i++)
		{
			fields[i].setText(card.substring(i * 4, 4 + i * 4));
		}
	}

	/**
	 * set the disable to each block
	 */
	@Override
	public void setEnabled(boolean enable)
	{
		for (int i = 0; i < fields.length; i++)
		{
			fields[i].setEnabled(enable);
		}
	}

	/**
	 * @return the 16 digits string representing the card number, return null if
	 *         any block is not filled with 4 digits
	 */
	public String getCardNumber()
	{
		StringBuilder number = new StringBuilder(16);
		for (int i = 0; i < this.fields.length; i++)
		{
			if (!this.isFilled(this.fields[i]))
			{
				return null;
			}
			number.append(this.fields[i].getText());
		}
		return number.toString();
	}

	/**
	 * 
	 * @return card number, segregated by '-' every 4 digits
	 */
	public String getDisplayCardNumber()
	{
		String card = this.getCardNumber();
		if (null == card)
		{
			return card;
		}
		// Each insertion shifts later positions by one, hence 4, 9 and 14: "1111222233334444"
		// becomes "1111-2222-3333-4444".
		card = card.substring(0, 4) + '-' + card.substring(4);
		card = card.substring(0, 9) + '-' + card.substring(9);
		card = card.substring(0, 14) + '-' + card.substring(14);
		return card;
	}

	private boolean isFilled(JTextField f)
	{
		return null != f.getText() && f.getText().length() == 4;
	}

	/**
	 * Document of one block: accepts up to 4 digits and moves the focus
	 * to the next block while typing (a block's key listener moves it back on backspace)
	 */
	private class FourDigitDocument extends PlainDocument
	{
		private int index;

		public FourDigitDocument(int index)
		{
			this.index = index;
		}

		@Override
		public void insertString(int offs, String s, AttributeSet as) throws BadLocationException
		{
			if (s == null || "".equals(s))
			{
				return;
			}
			//handle the digit input event
			// ======================
			boolean valid = true;
			// 1. if the current field is not filled:
			if (this.getLength() < 4)
			{
				// 1a. past the new String in:
				StringBuilder sb = new StringBuilder(this.getLength() + s.length());
				String newText = sb.append(this.getText(0, this.getLength())).insert(offs, s).toString();
				//newText should have a maximum length of 4, otherwise this is not valid
				valid = newText.matches("\\d{1,4}");
				// 1b. process the new string in the normal way 
				if (valid)
				{
					super.insertString(offs, s, as);
				}
			}
			// 2. if it is filled, the String goes to the next field 
			else if (index <= fields.length - 2)
			{
				// Overflow typed into a full block is appended to the next block's document, which
				// then goes through that block's own insertString rules.
				fields[index + 1].getDocument().insertString(fields[index + 1].getDocument().getLength(), s, as);
			}
			// if the current field length is 4 and nothing invalid happens and you aren't
			// 	on the last TextField, go to next TextField
			if (this.getLength() >= 4 && valid && index <= fields.length - 2)
			{
				fields[index + 1].requestFocus();
			}
		}
	}

	public static void main(String[] args)
	{
		LookAndFeel.setDefault();
		JCreditCardField jcc = new JCreditCardField("1111-2222-3333-4444");
		JOptionPane.showConfirmDialog(null, jcc, "Credit Card", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE);
		System.out.println(jcc.getDisplayCardNumber());
		System.exit(0);
	}
}
