/*
 * Modal dialog that shows an escaped multi-line message, an optional icon and OK or OK and Cancel
 * buttons. The chosen button is stored in option and the dialog is disposed. Because the dialog is
 * application modal, setVisible(true) returns only after that, so callers read getOption()
 * afterwards. showMessageDialog uses a one-shot Swing timer to dispose the dialog when no button
 * is pressed. In that case the option stays OPTION_CLOSED.
 */
package dksh.boxgui.elements;

import dksh.guitool.ImageTool;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * Modal dialog of the box UI. Type 0 has an OK button, type 1 OK and Cancel. setVisible(true)
 * blocks until a button is pressed or the dialog is closed; getOption() then tells which.
 */
@SuppressWarnings("serial")
public class PDialog extends JDialog implements ActionListener {

	/** Closed without a button. */
	public static final int OPTION_CLOSED = 0;

	public static final int OPTION_CANCEL = 1;

	/** The confirm choice (OK). */
	public static final int OPTION_OK = 2;

	/**
	 * Reset to OPTION_CLOSED on each show. Closing the window from its frame never reaches
	 * actionPerformed, so the value then stays CLOSED.
	 */
	private int option = OPTION_CLOSED;

	private final JLabel iconLabel = new JLabel();

	private final JPanel messagePanel = new JPanel(new BorderLayout());

	private final JButton ok;

	/**
	 * Null for any type other than 1, so those types show only OK.
	 */
	private final JButton cancel;

	public PDialog(PBackPane backPane, int type) {
		// A null back pane gives a dialog with no owner window.
		super(null == backPane ? null : SwingUtilities.getWindowAncestor(backPane), PVars.MAIN_TITLE, ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		JPanel panel = new JPanel(new BorderLayout(PVars.DIALOG_INSETS, PVars.DIALOG_INSETS));
		panel.setBorder(new EmptyBorder(PVars.DIALOG_INSETS, PVars.DIALOG_INSETS, PVars.DIALOG_INSETS, PVars.DIALOG_INSETS));
		iconLabel.setVerticalAlignment(JLabel.TOP);
		panel.add(iconLabel, BorderLayout.WEST);
		messagePanel.setOpaque(false);
		panel.add(messagePanel, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, PVars.DIALOG_BUTTON_X_SEPARATE, 0));
		buttonPanel.setOpaque(false);
		ok = button(null == PLang.DIALOG_OK_TEXT ? "OK" : PLang.DIALOG_OK_TEXT, PVars.DIALOG_OK_IMAGE);
		buttonPanel.add(ok);
		if (1 == type) {
			cancel = button(null == PLang.DIALOG_CANCEL_TEXT ? "Cancel" : PLang.DIALOG_CANCEL_TEXT, PVars.DIALOG_CANCEL_IMAGE);
			buttonPanel.add(cancel);
		}
		else {
			cancel = null;
		}
		panel.add(buttonPanel, BorderLayout.SOUTH);
		setContentPane(panel);
		// Pressing Enter acts as OK.
		getRootPane().setDefaultButton(ok);
	}

	private JButton button(String text, String image) {
		JButton button = new JButton(text, ImageTool.getImageIcon("images/main/dialog/" + image + ".png",
				PVars.DIALOG_BUTTON_IMAGE_WIDTH, PVars.DIALOG_BUTTON_IMAGE_HEIGHT));
		button.setFont(PVars.DIALOG_BUTTON_FONT);
		button.setPreferredSize(PVars.DIALOG_BUTTON_SIZE);
		button.addActionListener(this);
		return button;
	}

	/**
	 * The message text (lines split at \n).
	 */
	public void setComponent(String message) {
		messagePanel.removeAll();
		// "&" is escaped before "<". Otherwise the "&" of each "&lt;" would be escaped again into
		// "&amp;lt;". A null message shows as the text "null".
		String text = String.valueOf(message).replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>");
		JLabel label = new JLabel("<html>" + text + "</html>");
		label.setFont(PVars.DIALOG_MESSAGE_FONT);
		messagePanel.add(label, BorderLayout.CENTER);
	}

	/**
	 * 1 information, 2 warning, 3 error, 4 question; anything else shows no icon.
	 */
	public void setIcon(int icon) {
		String image;
		String lafKey;
		switch (icon) {
		case 1: image = PVars.DIALOG_INFO_IMAGE; lafKey = "OptionPane.informationIcon"; break;
		case 2: image = PVars.DIALOG_WARN_IMAGE; lafKey = "OptionPane.warningIcon"; break;
		case 3: image = PVars.DIALOG_ERROR_IMAGE; lafKey = "OptionPane.errorIcon"; break;
		case 4: image = PVars.DIALOG_QUESTION_IMAGE; lafKey = "OptionPane.questionIcon"; break;
		default: iconLabel.setIcon(null); return;
		}
		Icon ic = ImageTool.getImageIcon("images/main/dialog/" + image + ".png", PVars.DIALOG_ICON_SIZE, PVars.DIALOG_ICON_SIZE);
		// When ImageTool gives no icon, the look-and-feel option pane icon of the same kind is
		// used.
		iconLabel.setIcon(null == ic ? UIManager.getIcon(lafKey) : ic);
	}

	public int getOption() {
		return option;
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			option = OPTION_CLOSED;
			pack();
			Dimension size = getSize();
			// After pack the size is capped to DIALOG_SIZE in each direction, so a long message is
			// cut rather than growing the dialog past it.
			setSize(Math.min(size.width, PVars.DIALOG_SIZE.width), Math.min(size.height, PVars.DIALOG_SIZE.height));
			setLocationRelativeTo(getOwner());
		}
		super.setVisible(visible);
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		// Only OK and Cancel have this listener, so any source other than ok counts as Cancel.
		option = ae.getSource() == ok ? OPTION_OK : OPTION_CANCEL;
		dispose();
	}

	/**
	 * Message with an OK button and the icon given (see setIcon); it closes by itself after
	 * PVars.DIALOG_SHOW_TIME seconds.
	 */
	public static void showMessageDialog(PBackPane backPane, String message, int icon) {
		final PDialog dia = new PDialog(backPane, 0);
		dia.setComponent(message);
		dia.setIcon(icon);
		// Disposing the dialog from the timer ends the blocking setVisible below, and the option
		// stays OPTION_CLOSED.
		Timer timer = new Timer(PVars.DIALOG_SHOW_TIME * 1000, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dia.dispose();
			}
		});
		timer.setRepeats(false);
		timer.start();
		dia.setVisible(true);
		// Stops the timer when OK or the window closed the dialog first, so it does not fire
		// later.
		timer.stop();
	}
}
