/*
 * Login screen with title labels on top, a staff-number field, a password field and an optional
 * on-screen keypad. Enter in the staff field moves focus to the password field; Enter in the
 * password field checks both values with the PLoginProcessor, switches operator on a match,
 * reports the outcome through backPane.print, plays the ok or cancel sound and clears both fields.
 * The keypad follows whichever of the two fields gains focus.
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

import java.awt.BorderLayout;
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

public class BasicLoginPanel extends AbstractPanel implements PKeyListener, KeyListener, FocusListener {
	private final PLoginProcessor login;
	/* 初始化定義的变量*/
	private final PKeypad keypad;/*屏幕键盘变量*/
	private final JTextField staff;/*卡号码输入框*/
	private final JPasswordField text;/*密码输入框*/
	private final JLabel titleOri = new JLabel("Northwind", JLabel.CENTER);/*大标题*/
	private final JLabel titleEng = new JLabel("Basic Box", JLabel.CENTER);/*小标题，显示类似“Basic Box”*/
	
	public BasicLoginPanel(PBackPane backPane, PLoginProcessor login) {
		// The no-argument constructor is used, so no left menu dock button is added and this
		// constructor does not set the inherited backPane field.
		super();
		/*login processor的设置应用*/
		this.login = login;
		
		text = new JPasswordField("", 0);/*密码输入框初始化*/
		text.setFont(PVars.LOGIN_FIELD_FONT);/*设定字体显示格式*/
		text.setHorizontalAlignment(JLabel.CENTER);/*设定输入框內的字显示的位置*/
		
		titleOri.setFont(PVars.LOGIN_CAR_PARK_TITLE_FONT_ORI);/*设定主标题的字体*/
		titleOri.setForeground(PVars.LOGIN_CAR_PARK_TITLE_COLOR);/*设定主标题的颜色*/
		titleEng.setFont(PVars.LOGIN_CAR_PARK_TITLE_FONT_ENG);/*设定子标题的字体*/
		titleEng.setForeground(PVars.LOGIN_CAR_PARK_TITLE_COLOR);/*设定子标题的颜色*/
		
		JPanel panel = new JPanel(new GridLayout(7, 1, 0, 0));/*面板初始化，初步确定里面有七行*/
		panel.add(new JLabel(""));/*第一行*/
		
		JLabel label = new JLabel(PLang.LOGIN_STAFF_NUMBER, JLabel.LEFT);/*第二行，“卡号码”的标签*/
		label.setFont(PVars.DIALOG_MESSAGE_FONT);/*标签做得好看一点*/
		panel.add(label);/*标签放进面板*/
		staff = new JTextField("");/*第三行，卡号码输入区*/
		staff.setHorizontalAlignment(JLabel.CENTER);/*输入字体的位置*/
		staff.setFont(PVars.LOGIN_FIELD_FONT);/*字体格式*/
		staff.setText("");/*“卡号码”输入框的内容*/
		panel.add(staff);
		
		label = new JLabel(PLang.LOGIN_PASSWORD_LABEL, JLabel.LEFT);/*第四行，“密码”标签*/
		label.setFont(PVars.DIALOG_MESSAGE_FONT);/*标签做得好看一点*/
		panel.add(label);
		panel.add(text);/*第五行，密码输入区*/
		panel.add(new JLabel(""));/*第六行*/
		
		panel.setOpaque(false);
		panel.setBorder(new EmptyBorder(10, PVars.LOGIN_FIELD_INSET, 10, PVars.LOGIN_FIELD_INSET));/*画外边框*/
		
		/*下面的if是针对键盘出现时的位置调整*/
		if (PVars.KEYPAD_ENABLE) {/*检查屏幕键盘是否启用*/
			keypad = new PKeypad();/*键盘初始化*/
			add(keypad, BorderLayout.EAST);/*整个面板东方，也就是显示键盘*/
			// The keypad starts on the staff field; focusGained moves it between the fields
			// afterwards.
			keypad.setTextComponent(this, staff);
			// Replaces the border set by AbstractPanel, widening only the right inset to make room
			// for the keypad.
			setBorder(new EmptyBorder(10, 10, 10, 50));/*面板上下左右预留的空格，10,10,10,50分别是：上，左，下，右*/
		}else{
			keypad = null;
		}
		
		JPanel titlePanel = new JPanel(new BorderLayout());/*初始化一个新的面板，叠加在主面板上*/
		titlePanel.setOpaque(false);
		titlePanel.add(titleOri, BorderLayout.CENTER);/*把oriTitle放去titlePanel的中央*/
		titlePanel.add(titleEng, BorderLayout.SOUTH);/*把EngTitle放去titlePanel的南方*/
		add(titlePanel, BorderLayout.NORTH);/*把titlePanel放到主面板的北部*/
		
		add(panel, BorderLayout.CENTER);/*把panel放到主面板的中央*/
		
		text.addKeyListener(this);
		staff.addKeyListener(this);
		text.addFocusListener(this);
		staff.addFocusListener(this);
		
		// Uses the constructor argument, not the inherited field, to add the right-side SERVICE
		// dock button.
		backPane.addRightDockButton(dock, new PDockButton(PFunction.SERVICE, null));
	}
	public void setEnabled(boolean enable) {
		// Only the two input fields are toggled; the panel's own enabled state is left as it is.
		staff.setEnabled(enable);
		text.setEnabled(enable);
	}
	public void setTitle(String carPark, String carParkEng) {
		titleOri.setText(carPark);
		
		// carParkEng must not be null; when it equals the main title, the subtitle is blanked so
		// the same text is not shown twice.
		if (carParkEng.equals(carPark)) titleEng.setText("");
		else titleEng.setText(carParkEng);
	}
	
	public void focusGained(FocusEvent fe) {
		// Without a keypad, focus changes need no handling.
		if (fe.getSource().equals(staff) && null != keypad) keypad.setTextComponent(BasicLoginPanel.this, staff);
		else if (fe.getSource().equals(text) && null != keypad) keypad.setTextComponent(BasicLoginPanel.this, text);
	}
	public void focusLost(FocusEvent fe) {}
	public void getFocus() {
		staff.setText("");
		text.setText("");
		// Deferred with invokeLater so the focus request runs after events already queued, e.g.
		// the panel being shown.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				staff.requestFocus();
			}
		});
	}
	
	public void keyEnterPressed(JTextComponent text) {
		// The parameter shadows the password field; Enter in the staff field only moves focus on,
		// and with a null login processor Enter in the password field does nothing.
		if (text.equals(staff)) this.text.requestFocus();
		else if (null != login) {
			String staffno = "" + staff.getText();
			if (login.isPasswordMatch(staffno, text.getText())) {
				login.switchOperator(staffno);
				backPane.print(1, "Login", "Password matched : Staff = " + staffno);
				sound(true);
			}
			else {
				backPane.print(4, "Login", "Password not match : Staff = " + staffno);
				sound(false);
			}
			// Runs on both outcomes, so a failed attempt needs both fields typed again.
			getFocus();
		}
	}
	public void keyPressed(KeyEvent ke) {
		// The source check makes the cast safe, since both fields are text components.
		if (KeyEvent.VK_ENTER == ke.getKeyCode() && ke.getSource() instanceof JTextComponent) {
			keyEnterPressed((JTextComponent)ke.getSource());
		}
	}
	public void keyReleased(KeyEvent ke) {}
	public void keyTyped(KeyEvent ke) {}
}
