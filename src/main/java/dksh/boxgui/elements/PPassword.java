/*
 * Shows a centred label above a password field, with blank grid rows around them and an optional
 * on-screen keypad on the right when PVars.KEYPAD_ENABLE is set. Enter pressed in the field is
 * forwarded as keyEnterPressed to whichever PKeyListener was set last, and callers read or compare
 * the typed text through getPassword and match.
 */
package dksh.boxgui.elements;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

public class PPassword extends JPanel implements PKeyListener, KeyListener {
	private PKeyListener listener;
	
	private final PKeypad keypad;
	/**
	 * Starts empty and with zero columns, so the field's width comes from the grid layout rather
	 * than from a column count.
	 */
	private final JPasswordField text = new JPasswordField("", 0);
	public PPassword(String labelMessage) {
		super(new BorderLayout());

		text.setFont(PVars.DIALOG_MESSAGE_FONT);
		text.setHorizontalAlignment(JLabel.CENTER);
		text.setFocusable(true);
		if (PVars.KEYPAD_ENABLE){
			keypad = new PKeypad();
			add(keypad, BorderLayout.EAST);
			// Hands the keypad this panel together with the field it should type into.
			keypad.setTextComponent(this, text);
		}else{
			keypad = null;
		}
		
		// Six equal rows hold two blanks, the label, the field and two blanks, which puts label
		// and field near the vertical middle.
		JPanel panel = new JPanel(new GridLayout(6, 1, 0, 0));
		panel.add(new JLabel(""));
		panel.add(new JLabel(""));
		
		JLabel label = new JLabel(labelMessage, JLabel.CENTER);
		label.setFont(PVars.DIALOG_MESSAGE_FONT);
		panel.add(label);
		
		panel.add(text);
		
		panel.add(new JLabel(""));
		panel.add(new JLabel(""));
		
		panel.setOpaque(false);
		// The wider right inset keeps the fields clear of the keypad docked on the east side.
		if (PVars.KEYPAD_ENABLE) panel.setBorder(new EmptyBorder(10, 10, 10, 50));
		else panel.setBorder(new EmptyBorder(10, 10, 10, 10));
		add(panel, BorderLayout.CENTER);
		
		text.addKeyListener(this);
	}
	public void paint(Graphics g) {
		// Focus is requested on every repaint, so typed keys go to the field whenever the panel is
		// drawn.
		text.requestFocus();
		super.paint(g);
	}
	
	public boolean match(String compare) {
		// Compared as a new String, so a null compare gives false.
		return new String(text.getPassword()).equals(compare);
	}
	public String getPassword() {
		return new String(text.getPassword());
	}
	
	public void setPKeyListener(PKeyListener listener) {
		this.listener = listener;
	}

	public void keyEnterPressed(JTextComponent text) {
		// With no listener set, Enter is dropped.
		if (null != listener) listener.keyEnterPressed(text);
	}
	public void keyPressed(KeyEvent ke) {
		// Only Enter is handled; other keys reach the field unchanged.
		if (KeyEvent.VK_ENTER == ke.getKeyCode()) keyEnterPressed(text);
	}
	public void keyReleased(KeyEvent ke) {}
	public void keyTyped(KeyEvent ke) {}
}
