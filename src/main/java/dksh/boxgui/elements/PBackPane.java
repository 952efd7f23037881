package dksh.boxgui.elements;

import dksh.boxgui.panels.AbstractPanel;
import dksh.util.ClipboardTool;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

/**
 * Back pane of the box UI frame: an info bar on top, the login panel, a channel pane or a function
 * panel in the centre, and at the foot the dock of what is shown (the main dock, or the task dock
 * of the panel). Dock buttons are wired here: a PDockPopup opens its items above it, MENU closes
 * the panel and goes home, SERVICE asks the login processor for the service channels, any other
 * button of a panel's dock is sent to that panel as a PActionEvent, and main dock buttons go to
 * the login processor when it is a PActionListener.
 */
@SuppressWarnings("serial")
public class PBackPane extends JPanel implements ActionListener {

	/**
	 * Copy / paste menu for text components of the panels.
	 */
	public static final ClipboardTool clip = new ClipboardTool();

	/**
	 * Static: at most one popup is shown at a time, and hidePopup can be called without a back
	 * pane.
	 */
	private static JPopupMenu shownPopup = null;

	/**
	 * While set (the pointer is over a panel title), the clock is drawn at the right of it.
	 */
	public JComponent drawClockOnThis = null;

	private final PLoginProcessor login;

	private final PDock mainDock = new PDock(this);

	private final JPanel centre = new JPanel(new BorderLayout());

	private final JPanel foot = new JPanel(new BorderLayout());

	private final JLabel infoStaff = new JLabel("");

	private final JLabel infoClock = new JLabel("", JLabel.RIGHT);

	private final BufferedImage background;

	private PFunctionPanel panel = null;

	private PChannelPane channelPane = null;

	public PBackPane(PLoginProcessor login) {
		super(new BorderLayout());
		this.login = login;
		BufferedImage image = null;
		try {
			// A missing or unreadable image leaves background null, and nothing is drawn behind
			// the content.
			if (new File(PVars.MAIN_BACKGROUND).exists()) image = ImageIO.read(new File(PVars.MAIN_BACKGROUND));
		} catch (Exception e) {
			PVars.debug.log("BackPane", e);
		}
		background = image;

		JPanel info = new JPanel(new BorderLayout());
		info.setOpaque(false);
		info.setBorder(new EmptyBorder(5, 10, 5, 10));
		infoStaff.setFont(PVars.INFO_BAR_LABEL_FONT);
		infoStaff.setForeground(PVars.INFO_BAR_LABEL_FONT_COLOR);
		infoClock.setFont(PVars.INFO_BAR_LABEL_FONT);
		infoClock.setForeground(PVars.INFO_BAR_LABEL_FONT_COLOR);
		info.add(infoStaff, BorderLayout.CENTER);
		info.add(infoClock, BorderLayout.EAST);
		add(info, BorderLayout.NORTH);

		centre.setOpaque(false);
		foot.setOpaque(false);
		add(centre, BorderLayout.CENTER);
		add(foot, BorderLayout.SOUTH);

		// The Swing timer ticks on the event dispatch thread; the whole pane is repainted only
		// while a title clock is shown.
		Timer clock = new Timer(1000, new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				infoClock.setText(PVars.INFO_BAR_DATE_FORMAT.format(new Date()));
				if (null != drawClockOnThis) repaint();
			}
		});
		clock.start();
		// Set at once so the clock is not blank during the first second.
		infoClock.setText(PVars.INFO_BAR_DATE_FORMAT.format(new Date()));

		// When the login processor has no login panel yet, this shows an empty centre with the
		// main dock, so it must call home() again once the panel exists.
		home();
	}

	// ------------------------------------------------------------------ log

	public static void print(String message) {
		PVars.debug.log(message);
	}

	public static void print(String subProcess, String message) {
		PVars.debug.log(subProcess, message);
	}

	public static void print(int level, String subProcess, String message) {
		PVars.debug.log(level, subProcess, message);
	}

	// ------------------------------------------------------------------ content

	/**
	 * Shows the channel pane of the logged staff, or the login panel when there is none.
	 */
	public void home() {
		// The channel pane stays set after a login, so going home returns to the channels, not the
		// login panel.
		if (null != channelPane) showChannelPane(channelPane);
		else if (null != login && null != login.getLoginPanel()) {
			JPanel loginPanel = login.getLoginPanel();
			if (loginPanel instanceof PFunctionPanel) showPanel((PFunctionPanel) loginPanel);
			else show(loginPanel, mainDock);
		}
		else show(null, mainDock);
	}

	/**
	 * Shows the channels (as opened by a login) with the main dock.
	 */
	public void showChannelPane(PChannelPane channelPane) {
		this.channelPane = channelPane;
		panel = null;
		// Before a login there is no staff ID and the name is left empty.
		String staff = null == PLoginProcessor.details.staffId ? "" : PLoginProcessor.details.displayName;
		infoStaff.setText(null == channelPane ? "" : (null == PLang.INFO_STAFF ? "" : PLang.INFO_STAFF + " ") + staff);
		JScrollPane scroll = null;
		if (null != channelPane) {
			scroll = new JScrollPane(channelPane, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			scroll.setOpaque(false);
			scroll.getViewport().setOpaque(false);
			scroll.setBorder(BorderFactory.createEmptyBorder());
			scroll.getVerticalScrollBar().setUnitIncrement(PVars.CHANNEL_SCROLL_SPEED);
		}
		show(scroll, mainDock);
	}

	/**
	 * Shows a function panel (a Component) with its task dock.
	 */
	public void showPanel(PFunctionPanel panel) {
		// The popup is closed first so it does not float over the new panel; panelSwitching runs
		// before the swap and panelSwitched after it.
		hidePopup();
		panel.panelSwitching();
		this.panel = panel;
		show((Component) panel, panel.getTaskDock());
		panel.panelSwitched();
		if (panel instanceof AbstractPanel) ((AbstractPanel) panel).getFocus();
	}

	private void show(Component comp, PDock dock) {
		// The whole centre and foot are replaced; dock must not be null, as Container.add rejects
		// null.
		centre.removeAll();
		if (null != comp) centre.add(comp, BorderLayout.CENTER);
		foot.removeAll();
		foot.add(dock, BorderLayout.CENTER);
		revalidate();
		repaint();
	}

	public PDock getMainDock() {
		return mainDock;
	}

	public BufferedImage getBackgroundImage() {
		return background;
	}

	/**
	 * Asks the login processor whether the logged staff may do the action on the item of a
	 * function; without a login processor nothing is permitted.
	 */
	public boolean isPermitted(PFunction function, String item, String action) {
		if (null == login) return false;
		// Item and action are joined as one parameter: item "A" and action "save" give "A.save".
		return login.isPermitted(function, PLoginProcessor.details.staffId, item + "." + action);
	}

	// ------------------------------------------------------------------ docks

	public void addLeftDockButton(PDock dock, PDockButton button) {
		wire(button);
		button.dock = dock;
		dock.addLeft(button);
	}

	public void addRightDockButton(PDock dock, PDockButton button) {
		wire(button);
		button.dock = dock;
		dock.addRight(button);
	}

	public void addRightDockButton(PDock dock, PDockButton button, int index) {
		wire(button);
		button.dock = dock;
		dock.addRight(button, index);
	}

	/**
	 * Adds an item to the popup of a dock button; the item acts for the dock of the popup.
	 */
	public void addPopupDockButton(PDockPopup popup, PDockButton button) {
		wire(button);
		button.popup = popup;
		button.setPreferredSize(PVars.DOCK_POPUP_BUTTON_SIZE);
		// An item already in the popup is not added twice.
		if (!popup.items.contains(button)) popup.items.add(button);
	}

	private void wire(PDockButton button) {
		// The listener is added once, so a button wired again does not fire twice.
		if (!Arrays.asList(button.getActionListeners()).contains(this)) button.addActionListener(this);
	}

	public static void hidePopup() {
		if (null != shownPopup) {
			shownPopup.setVisible(false);
			shownPopup = null;
		}
	}

	private void showPopup(PDockPopup button) {
		JPopupMenu menu = new JPopupMenu();
		JPanel items = new JPanel(new GridLayout(0, 1, 0, 5));
		items.setBackground(PVars.DOCK_POPUP_COLOR);
		items.setBorder(new EmptyBorder(5, 5, 5, 5));
		for (PDockButton item : button.items) items.add(item);
		menu.add(items);
		shownPopup = menu;
		// A negative y of the menu's preferred height opens it above the button.
		menu.show(button, 0, -menu.getPreferredSize().height);
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		if (!(ae.getSource() instanceof PDockButton)) return;
		PDockButton button = (PDockButton) ae.getSource();
		// Any dock press closes an open popup first.
		hidePopup();
		if (button instanceof PDockPopup) {
			showPopup((PDockPopup) button);
			return;
		}
		// Popup items act for the dock of their popup button.
		PDock dock = null == button.popup ? button.dock : button.popup.dock;
		PActionEvent pae = new PActionEvent(this, button);
		if (PFunction.MENU == button.getFunction()) {
			// A panel whose close() returns false stays shown.
			if (!(panel instanceof AbstractPanel) || ((AbstractPanel) panel).close()) home();
		}
		else if (PFunction.SERVICE == button.getFunction() && null != login) {
			PChannelPane service = login.serviceLogin();
			if (null != service) showChannelPane(service);
		}
		else if (null != panel && dock == panel.getTaskDock() && panel instanceof PActionListener) {
			((PActionListener) panel).pActionPerformed(pae);
		}
		else if (login instanceof PActionListener) {
			((PActionListener) login).pActionPerformed(pae);
		}
	}

	// ------------------------------------------------------------------ painting

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// The image is stretched to the pane's size.
		if (null != background) g.drawImage(background, 0, 0, getWidth(), getHeight(), null);
	}

	@Override
	public void paint(Graphics g) {
		// Drawn in paint after the children so the clock lies over the title.
		super.paint(g);
		JComponent target = drawClockOnThis;
		if (null != target && PVars.TITLE_HOVER_SHOW_CLOCK_ENABLE && target.isShowing()) {
			// Title bounds are in its parent's coordinates; they are converted to this pane's.
			Rectangle r = SwingUtilities.convertRectangle(target.getParent(), target.getBounds(), this);
			String time = PVars.INFO_BAR_HOVER_DATE_FORMAT.format(new Date());
			g.setFont(PVars.TITLE_CLOCK_FONT);
			FontMetrics fm = g.getFontMetrics();
			// 5 px of padding on each side of the time.
			int w = fm.stringWidth(time) + 10;
			g.setColor(PVars.TITLE_CLOCK_BACKGROUND_COLOR);
			g.fillRect(r.x + r.width - w, r.y, w, r.height);
			g.setColor(PVars.TITLE_CLOCK_FONT_COLOR);
			// Baseline centring: height 30, ascent 12, descent 3 give y + (30 + 12 - 3) / 2 = y +
			// 19.
			g.drawString(time, r.x + r.width - w + 5, r.y + (r.height + fm.getAscent() - fm.getDescent()) / 2);
		}
	}
}
