package dksh.guitool;

import dksh.util.ClipboardTool;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * <p>A hexadecimal field with auto validating</p>
 * <p>Example use :<br></p>
 * <code>LookAndFeel.setDefault();</code><br>
 * <code>JHexField jhf = new JHexField();</code><br>
 * <code>ClipboardTool ct = new ClipboardTool();</code><br>
 * <code>ct.addTextComponent(jhf);</code><br>
 * <code>JFrame jf = new JFrame("JHexField");</code><br>
 * <code>jf.setLayout(new BorderLayout());</code><br>
 * <code>jf.add(jhf,BorderLayout.CENTER);</code><br>
 * <code>jf.pack();</code><br>
 * <code>jf.setLocationRelativeTo(null);</code><br>
 * <code>jf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);</code><br>
 * <code>jf.setVisible(true);</code>
 */
public class JHexField extends JTextField{
	
	public JHexField(){}
	
	/**
	 * Create a new <code>JHexField</code> with hex data as input
	 * @param hexString which is separated by a space and in upper-case. e.g. "0A 15 A2"
	 */
	public JHexField(String hexString){
		this.setText(hexString);
	}
	
	@Override
	protected Document createDefaultModel() {
		return new HexStringDocument();
	}
	

	
	/**
	 * Validates the whole text as it would read after the insert, so pasted text is checked
	 * together with what is already there.
	 */
	private class HexStringDocument extends PlainDocument{
		@Override
		public void insertString(int offs, String str, AttributeSet attributes) throws BadLocationException {
			if (str == null) {
				return;
			}
			String oldString = getText(0, getLength());
			String newString = oldString.substring(0, offs) + str+ oldString.substring(offs);
			try {	
				String hexString = "";
				// Empty pieces from repeated or edge spaces are skipped, so "0A  15 " is accepted.
				String[] hexs = newString.split(" ");
				for (String hex : hexs) {
					if("".equals(hex))
						continue;
					// Each token must be at most two hex digits; a longer token is rejected before
					// parsing, so the 0xFF check only matters for forms parseInt accepts, such as
					// a sign.
					if(hex.length()>2)
						throw new NumberFormatException();
					if(Integer.parseInt(hex, 16)>0xFF)
						throw new NumberFormatException();
				}
				// Insert goes through only when every token is valid; rejected text is dropped and
				// the field turns red instead.
				super.insertString(offs, str.toUpperCase(), attributes);
				setForeground(Color.BLACK);
			} catch (NumberFormatException e) {
				setForeground(Color.RED);
			}
		}
	}
	

    /* Test Code*/
	public static void main(String[] args) {
		LookAndFeel.setDefault();
		JHexField jhf = new JHexField("00 01 02 03 AB CD EF");
		ClipboardTool ct = new ClipboardTool();
		ct.addTextComponent(jhf);
		
		JFrame jf = new JFrame("JHexField");
		jf.setLayout(new BorderLayout());
		jf.add(jhf,BorderLayout.CENTER);
		jf.pack();
		jf.setLocationRelativeTo(null);
		jf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		jf.setVisible(true);
	}
}
