package dksh.guitool;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * A text field for an IPv4 address. It takes digits and dots only, at most four groups of at most
 * three digits each, each group 0 to 255; any edit that would break these rules is refused. Groups
 * may be empty while the address is being typed.
 */
public class JIpField extends JTextField {

	public JIpField() {
		this("");
	}


	/**
	 * @param ip
	 *            starting address; an address that breaks the rules leaves the field empty
	 */
	public JIpField(String ip) {
		super();
		((AbstractDocument) getDocument()).setDocumentFilter(new IpFilter());
		// setText goes through the filter, so an unacceptable address is refused and the field
		// keeps its empty text.
		setText(ip);
	}


	/**
	 * @return true when the text may stand in the field (possibly still incomplete)
	 */
	static boolean isAcceptable(String text) {
		// The -1 limit keeps trailing empty groups, so "1.2.3.4." counts five groups and is
		// refused.
		String[] groups = text.split("\\.", -1);
		if (groups.length > 4) {
			return false;
		}
		for (String group : groups) {
			if (group.length() > 3) {
				return false;
			}
			for (int i = 0; i < group.length(); i++) {
				if (group.charAt(i) < '0' || group.charAt(i) > '9') {
					return false;
				}
			}
			// A group has at most three digits here, so parseInt cannot overflow. Leading zeros
			// such as "010" pass.
			if (group.length() > 0 && Integer.parseInt(group) > 255) {
				return false;
			}
		}
		return true;
	}


	private class IpFilter extends DocumentFilter {

		@Override
		public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr)
				throws BadLocationException {
			// An insert is a replace of zero characters, so one check covers both.
			replace(fb, offset, 0, text, attr);
		}


		@Override
		public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
				throws BadLocationException {
			String old = fb.getDocument().getText(0, fb.getDocument().getLength());
			// A null text means a pure deletion.
			String newText = old.substring(0, offset) + (null == text ? "" : text) + old.substring(offset + length);
			if (isAcceptable(newText)) {
				fb.replace(offset, length, text, attrs);
			}
		}


		@Override
		public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
			String old = fb.getDocument().getText(0, fb.getDocument().getLength());
			// Deletions are checked too: removing the dot from "12.34" would give the group
			// "1234", so it is refused.
			if (isAcceptable(old.substring(0, offset) + old.substring(offset + length))) {
				fb.remove(offset, length);
			}
		}
	}
}
