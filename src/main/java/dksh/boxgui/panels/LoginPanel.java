/*
 * Runs the operator login screen: a staff number field, a password field and an optional on-screen
 * keypad. The keypad follows whichever of the two fields has focus. Enter in the staff field moves
 * focus to the password field. Enter in the password field asks PLoginProcessor to check the pair;
 * on a match it switches the operator, and in both cases it logs the outcome, plays a sound, then
 * clears both fields and refocuses the staff field. setTitle fills the car-park names and the
 * CPNo/FUID line shown under the fields.
 */
package dksh.boxgui.panels;

import dksh.boxgui.elements.PBackPane;
import dksh.boxgui.elements.PDockButton;
import dksh.boxgui.elements.PFunction;
import dksh.boxgui.elements.PKeyListener;
import dksh.boxgui.elements.PKeypad;
import dksh.boxgui.elements.PLang;
import dksh.boxgui.elements.PLoginProcessor;
import dksh.boxgui.elements.PVars;
import dksh.guitool.JIntegerField;
import dksh.util.StringTool;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

public class LoginPanel extends AbstractPanel implements PKeyListener, KeyListener, FocusListener {

	private final PLoginProcessor login;
	
	/**
	 * Placeholder text shown until setTitle replaces it.
	 */
	private String carParkNumber = "CPNo : ---   FUID : ---";
	
	// Text field
	private final PKeypad keypad;
	private final JIntegerField staff;
	private final JPasswordField  text;
	
	// Car Park Name
	private final JLabel titleOri = new JLabel("DKSH", JLabel.CENTER);
	private final JLabel titleEng = new JLabel("i8000 PMS", JLabel.CENTER);
	/**
	 * The run of spaces only sets an initial preferred width, which the constructor doubles to
	 * reserve room in the dock.
	 */
	private final JLabel fieldUnitMessage = new JLabel("                                            ");
	private final JLabel fieldUnitDetail  = new JLabel(carParkNumber);
	
	public LoginPanel(PBackPane backPane, PLoginProcessor login) {
		this.login = login;
		
		text = new JPasswordField("", 0);
		text.setFont(PVars.LOGIN_FIELD_FONT);
		text.setHorizontalAlignment(JTextField.CENTER);
		
		// Car Park Name
		titleOri.setFont(PVars.LOGIN_CAR_PARK_TITLE_FONT_ORI);
		titleOri.setForeground(PVars.LOGIN_CAR_PARK_TITLE_COLOR);
		
		titleEng.setFont(PVars.LOGIN_CAR_PARK_TITLE_FONT_ENG);
		titleEng.setForeground(PVars.LOGIN_CAR_PARK_TITLE_COLOR);
		
		fieldUnitMessage.setFont(PVars.LOGIN_CAR_PARK_NUMBER_FONT);
		fieldUnitMessage.setForeground(PVars.LOGIN_CAR_PARK_NUMBER_COLOR);
		fieldUnitMessage.setPreferredSize(new Dimension(fieldUnitMessage.getPreferredSize().width * 2, PVars.DOCK_HEIGHT));
		fieldUnitMessage.setVerticalAlignment(JLabel.BOTTOM);
		
		fieldUnitDetail.setFont(PVars.LOGIN_CAR_PARK_NUMBER_FONT);
		fieldUnitDetail.setForeground(PVars.LOGIN_CAR_PARK_NUMBER_COLOR);
		fieldUnitDetail.setVerticalAlignment(JLabel.BOTTOM);
		
		// Field Panel
		JPanel panel = new JPanel(new GridLayout(7, 1, 0, 0));
		JLabel label;
		
		label = new JLabel(""); panel.add(label);
		
		label = new JLabel(PLang.LOGIN_STAFF_NUMBER, JLabel.LEFT);
		label.setFont(PVars.DIALOG_MESSAGE_FONT);
		panel.add(label);
		staff = new JIntegerField(0, 0, Integer.MAX_VALUE);
		staff.setHorizontalAlignment(JTextField.CENTER);
		staff.setFont(PVars.LOGIN_FIELD_FONT);
		// Clears the displayed text so the field starts blank instead of showing its initial
		// value.
		staff.setText("");
		panel.add(staff);
		
		label = new JLabel(PLang.LOGIN_PASSWORD_LABEL, JLabel.LEFT);
		label.setFont(PVars.DIALOG_MESSAGE_FONT);
		panel.add(label);
		panel.add(text);
		
		label = new JLabel(""); panel.add(label);
		
		panel.add(fieldUnitDetail);
		
		// Layout
		panel.setOpaque(false);
		panel.setBorder(new EmptyBorder(10, PVars.LOGIN_FIELD_INSET, 10, PVars.LOGIN_FIELD_INSET));
		
		// When the keypad is disabled the field is null, and focusGained checks for that before
		// retargeting.
		if (PVars.KEYPAD_ENABLE) {
			keypad = new PKeypad();
			add(keypad, BorderLayout.EAST);
			keypad.setTextComponent(this, staff);
			setBorder(new EmptyBorder(10, 10, 10, 50));
		} else {
			keypad = null;
		}
		
		JPanel titlePanel = new JPanel(new BorderLayout());
		titlePanel.setOpaque(false);
		titlePanel.add(titleOri, BorderLayout.CENTER);
		titlePanel.add(titleEng, BorderLayout.SOUTH);
		
		add(titlePanel, BorderLayout.NORTH);
		add(panel, BorderLayout.CENTER);
		// Both fields report to this panel, which is how Enter and focus changes reach
		// keyEnterPressed and the keypad.
		text.addKeyListener(this);
		staff.addKeyListener(this);
		text.addFocusListener(this);
		staff.addFocusListener(this);
		
		dock.addLeft(fieldUnitMessage);
		
		backPane.addRightDockButton(dock, new PDockButton(PFunction.SERVICE, null));
		
	}
	
	@Override
	public void setEnabled(boolean enable) {
		staff.setEnabled(enable);
		text.setEnabled(enable);
	}
	
	public void setMessage(String message) {
		fieldUnitMessage.setText(message);
	}
	
	// Car Park Name
	public void setTitle(String carPark, String carParkEng, int cpno, int fuid) {
		titleOri.setText(carPark);
		if (carParkEng.equals(carPark)) {
			titleEng.setText("");
		} else {
			titleEng.setText(carParkEng);
		}
		
		// Each number goes through StringTool.adjustLength with length 3, side "head" and fill "0"
		// before being joined into the detail line.
		carParkNumber = "CPNo : "  + StringTool.adjustLength("" + cpno, 3, "head", "0") +
		  		  	    "   FUID : " + StringTool.adjustLength("" + fuid, 3, "head", "0");
		fieldUnitDetail.setText(carParkNumber);
	}
	
	@Override
	public void focusGained(FocusEvent fe) {
		// Points the keypad at the field that just took focus, so keypad input goes to the field
		// the user is in.
		if (fe.getSource().equals(staff)) {
			if (null != keypad) keypad.setTextComponent(this, staff);
		} else if (fe.getSource().equals(text)) {
			if (null != keypad) keypad.setTextComponent(this, text);
		}
	}
	@Override
	public void focusLost(FocusEvent fe) {
	}
	
	@Override
	public void getFocus() {
		// Clearing both fields here is what wipes the password after every attempt.
		staff.setText("");
		text.setText("");
		// The focus request is deferred until pending Swing events are processed, so it is not
		// overridden by focus changes still queued.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				staff.requestFocus();
			}
		});
	}

	@Override
	public void keyEnterPressed(JTextComponent text) {
		// The parameter shadows the password field, so this.text is needed to reach the field.
		if (text.equals(staff)) {
			this.text.requestFocus();
		} else if (null != login) { // end of password
			// The staff number is read from the field's integer value and passed on as a string.
			String staffno = "" + staff.getValue();
			if (login.isPasswordMatch(staffno, text.getText())) {
				login.switchOperator(staffno);
				PBackPane.print(1, "Login", "Password matched : Staff = " + staffno);
				sound(true);
			} else {
				PBackPane.print(4, "Login", "Password not match : Staff = " + staffno);
				sound(false);
			}
			// Runs after both match and mismatch, so each attempt starts again from an empty staff
			// field.
			getFocus();
		}
	}
	
	// Key
	@Override
	public void keyPressed(KeyEvent ke) {
		// Only Enter from a text component is forwarded; other keys are left to the fields.
		if (KeyEvent.VK_ENTER == ke.getKeyCode() && ke.getSource() instanceof JTextComponent) {
			keyEnterPressed((JTextComponent) ke.getSource());
		}
	}
	@Override
	public void keyReleased(KeyEvent ke) {}
	@Override
	public void keyTyped(KeyEvent ke) {}

}
