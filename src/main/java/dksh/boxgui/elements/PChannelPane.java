package dksh.boxgui.elements;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Page of channel buttons that a login opens (PLoginProcessor.operatorLogin / serviceLogin). A
 * pressed channel is sent as a PActionEvent to the listener given, which opens its panel.
 */
@SuppressWarnings("serial")
public class PChannelPane extends JPanel implements ActionListener {

	private final PActionListener listener;

	/**
	 * For example a 1024 px screen with 150 px channels and 20 px gaps gives 1024 / 170 = 6
	 * columns; Math.max keeps at least one.
	 */
	public PChannelPane(PActionListener listener) {
		// as many columns as channels of CHANNEL_WIDTH fit the screen; the back pane scrolls the rows
		super(new GridLayout(0, Math.max(1, PVars.SCREEN_WIDTH / (PVars.CHANNEL_WIDTH + PVars.CHANNEL_X_SEPARATE)),
				PVars.CHANNEL_X_SEPARATE, PVars.CHANNEL_Y_SEPARATE));
		this.listener = listener;
		setOpaque(false);
		setBorder(new EmptyBorder(PVars.CHANNEL_Y_SEPARATE, PVars.CHANNEL_X_SEPARATE / 2, 0, PVars.CHANNEL_X_SEPARATE / 2));
	}

	/**
	 * Adds a channel for a channelable function.
	 */
	public void addChannel(PFunction function, String parameter) {
		PChannelButton button = new PChannelButton(function, parameter);
		button.addActionListener(this);
		add(button);
		revalidate();
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		if (null != listener && ae.getSource() instanceof PChannelButton) {
			// An open dock popup is closed before the channel's panel is shown.
			PBackPane.hidePopup();
			listener.pActionPerformed(new PActionEvent(this, (PChannelButton) ae.getSource()));
		}
	}
}
