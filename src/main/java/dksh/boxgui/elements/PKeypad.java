/*
 * Twelve-key on-screen numeric pad that edits a bound text component through mouse presses on
 * image labels. setTextComponent binds the target and the enter listener. Until a target is bound,
 * or while it is disabled, presses and releases are ignored. A press appends a digit or removes
 * the last character, and disables the label so its alternate icon looks pressed. The matching
 * release re-enables the label and, for the enter key, calls the listener with the text component.
 */
package dksh.boxgui.elements;

import dksh.guitool.ImageTool;
import dksh.guitool.LookAndFeel;
import dksh.sound.MainSound;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

/**
 * Virtual keypad.
 */
@SuppressWarnings("serial")
public class PKeypad extends JPanel implements MouseListener {

	/**
	 * Row-major order that matches the 4x3 grid. Index i gives both label i's image name and its
	 * action: BS removes the last character and EN notifies the listener.
	 */
	private static final String[] keyMapping = {
		"7", "8", "9", 
		"4", "5", "6", 
		"1", "2", "3", 
		"BS", "0", "EN"
	};
	
	private JTextComponent text;
	
	private PKeyListener listener;
	
	private final JLabel[] labels;
	
	public PKeypad() {
		
		super(new GridBagLayout());
		
		text = null;
		listener = null;
		labels = new JLabel[12];
		
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridheight = GridBagConstraints.REMAINDER;
		
		JPanel keyPanel = new JPanel(new GridLayout(4, 3, 0, 0));
		
		for (int i = 0; i < labels.length; i++) {
			
			labels[i] = new JLabel(ImageTool.getImageIcon("images/main/keypad/" + keyMapping[i] + ".png",
					PVars.KEYPAD_BUTTON_SIZE, PVars.KEYPAD_BUTTON_SIZE));
			// The disabled icon, whose file name adds a p suffix, serves as the pressed look that
			// mousePressed turns on with setEnabled(false).
			labels[i].setDisabledIcon(ImageTool.getImageIcon("images/main/keypad/" + keyMapping[i] + "p.png",
					PVars.KEYPAD_BUTTON_SIZE, PVars.KEYPAD_BUTTON_SIZE));
			labels[i].addMouseListener(this);
			labels[i].setOpaque(false);
			// Not focusable, so clicking a key does not move focus to the label.
			labels[i].setFocusable(false);
			
			keyPanel.add(labels[i]);
		}
		
		keyPanel.setAlignmentY(JComponent.TOP_ALIGNMENT);
		keyPanel.setOpaque(false);
		
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
		panel.setOpaque(false);
		panel.add(keyPanel);
		panel.setBorder(new EmptyBorder(PVars.DIALOG_INSETS, 0, PVars.DIALOG_INSETS, PVars.DIALOG_INSETS));
		
		add(panel, gbc);
		
		setOpaque(false);
	}
	
	public void setTextComponent(PKeyListener listener, JTextComponent comp) {
		this.listener = listener;
		text = comp;
	}
	
	/**
	 * Mouse listener
	 */
	@Override
	public void mouseEntered(MouseEvent me) {
		// Do nothing
	}
	
	/**
	 * Mouse listener
	 */
	@Override
	public void mouseExited(MouseEvent me) {
		// Do nothing
	}
	
	/**
	 * Mouse listener
	 */
	@Override
	public void mouseClicked(MouseEvent me) {
		// Do nothing
	}
	
	/**
	 * Mouse listener
	 */
	@Override
	public void mousePressed(MouseEvent me) {
		
		if (null == text || !text.isEnabled()) {
			return;
		}
		
		if (null != text) {
			for (int i = 0; i < labels.length; i++) {
				// Finds the key by comparing the event source with each label; the matching index
				// then selects the action from keyMapping.
				if (labels[i].equals(me.getSource())) {
					
					String str = keyMapping[i];
					if ("BS".equals(str)) {
						str = text.getText();
						// Backspace on empty text does nothing, not even the pressed look, so the
						// release just re-enables a label that is already enabled.
						if (str.length() > 0) {
							if (PVars.SOUND_ENABLE) {
								MainSound.key();
							}
							
							labels[i].setEnabled(false); // set button pressed
							
							// Text "123" becomes "12".
							text.setText(str.substring(0, str.length() - 1));
						}
					}
					else if ("EN".equals(str)) {
						// With a listener, enter only shows its pressed look here; the listener
						// itself fires on release.
						if (null != listener) {
							
							if (PVars.SOUND_ENABLE) {
								MainSound.key();
							}
							
							labels[i].setEnabled(false); // set button pressed
						}
					}
					else {
						if (PVars.SOUND_ENABLE) {
							MainSound.key();
						}
						
						labels[i].setEnabled(false); // set button pressed
						
						// Digits are appended at the end whatever the caret position; "12" plus
						// key 7 gives "127".
						text.setText(text.getText() + str);
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Mouse listener
	 */
	@Override
	public void mouseReleased(MouseEvent me) {
		
		if (null == text || !text.isEnabled()) {
			return;
		}
		
		if (null != text) {
			for (int i = 0; i < labels.length; i++) {
				if (labels[i].equals(me.getSource())) {
					
					String str = keyMapping[i];
					// Enter is re-enabled and reported only when a listener exists, which mirrors
					// mousePressed: without one, enter was never disabled.
					if ("EN".equals(str)) {
						if (null != listener) {
							labels[i].setEnabled(true); // reset button
							listener.keyEnterPressed(text);
						}
					}
					else {
						labels[i].setEnabled(true); // reset button
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Test only
	 */
	public static void main(String args[]) {
		try {
			LookAndFeel.setMainDefault();
			PKeypad key = new PKeypad();
			JTextField text = new JTextField("");
			// A null listener means the enter key has no effect in this demo.
			key.setTextComponent(null, text);
			JPanel panel = new JPanel(new BorderLayout());
			panel.add(key, BorderLayout.CENTER);
			panel.add(text, BorderLayout.SOUTH);
			JOptionPane.showMessageDialog(LookAndFeel.MAINUI,
					panel, "Keypad", JOptionPane.PLAIN_MESSAGE);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		System.exit(0);
	}
}
