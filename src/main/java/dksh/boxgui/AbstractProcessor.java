package dksh.boxgui;

import dksh.boxgui.elements.PActionEvent;
import dksh.boxgui.elements.PActionListener;
import dksh.boxgui.elements.PBackPane;
import dksh.boxgui.elements.PChannelButton;
import dksh.boxgui.elements.PChannelPane;
import dksh.boxgui.elements.PDock;
import dksh.boxgui.elements.PDockButton;
import dksh.boxgui.elements.PFunction;
import dksh.boxgui.elements.PLang;
import dksh.boxgui.elements.PLangChn;
import dksh.boxgui.elements.PLangEng;
import dksh.boxgui.elements.PLangJpn;
import dksh.boxgui.elements.PLoginProcessor;
import dksh.boxgui.elements.PVars;
import dksh.boxgui.panels.AbstractPanel;
import dksh.boxgui.panels.BasicStaffEditor;
import dksh.boxgui.panels.CommandPromptPanel;
import dksh.boxgui.panels.DeveloperToolPanel;
import dksh.boxgui.panels.FieldNetSpacePanel;
import dksh.boxgui.panels.HourlyCashierPanel;
import dksh.boxgui.panels.LPRServerPanel;
import dksh.boxgui.panels.LoginPanel;
import dksh.boxgui.panels.MonthlyConfigPanel;
import dksh.boxgui.panels.OctopusOperationPanel;
import dksh.boxgui.panels.TariffCalculatorPanel;
import dksh.boxgui.panels.TariffEditorPanel;
import dksh.fieldnet.FieldNetServer;
import dksh.fieldnet.service.SpaceCounterService;

import java.awt.Component;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Cashier frame of the box UI: a PBackPane driven by this login processor, showing the login panel
 * until a staff logs in, then the channels of the functions the processor serves. Staff are read
 * from STAFF_FILE, one per line with the staff table's columns: ID,Name,Level,Level ID,Password
 * ("#" starts a comment). A lower level ID ranks higher; the service functions need a level under
 * MVars.STAFF_MIN_EDITABLE_LEVEL. A function is granted when its PFunction group (folder) is the
 * group of one of the processor's channels. When config/device_fieldnet.xml is there, the processor
 * starts its FieldNet server, which the space and LPR panels serve from the start.
 */
public abstract class AbstractProcessor implements PLoginProcessor, PActionListener {

	/**
	 * Relative to the working directory and reread on every lookup, so edits apply at the next
	 * login or permission check.
	 */
	public static String STAFF_FILE = "db/box_staff.txt";

	/**
	 * Channels of service mode, shared by every processor.
	 */
	protected static final PFunction[] SERVICE_FUNCTIONS = {PFunction.COMMAND_PROMPT, PFunction.DEVELOPER_TOOLS};

	private final PFunction[] operatorFunctions;

	protected PBackPane backPane;

	protected LoginPanel loginPanel;

	private PChannelPane operatorPane = null;

	private PDockButton service, endService;

	private final HashMap<PFunction, AbstractPanel> panels = new HashMap<>();

	private FieldNetServer fieldNet = null;

	protected AbstractProcessor(PFunction[] operatorFunctions) throws Exception {
		this.operatorFunctions = operatorFunctions;
		// Any language other than Chn or Jpn falls back to English.
		if ("Chn".equals(PLang.CONFIG_LANGUAGE)) new PLangChn();
		else if ("Jpn".equals(PLang.CONFIG_LANGUAGE)) new PLangJpn();
		else new PLangEng();
		// Must run before the frame is built: the frame bounds and the channel pane's column count
		// read the screen values.
		PVars.setResolution();
		// The config is loaded before the frame so that buildFrame can hook the space and LPR
		// panels to the server.
		if (new File("config", "device_fieldnet.xml").exists()) {
			fieldNet = FieldNetServer.getFromConfig();
			fieldNet.loadConfig();
		}
		// Swing parts are built on the event dispatch thread; invokeAndWait blocks, so backPane is
		// set when the constructor returns.
		if (SwingUtilities.isEventDispatchThread()) buildFrame();
		else SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				buildFrame();
			}
		});
		// Started only after the frame is up, so the space service and LPR listener are registered
		// before the server runs.
		if (null != fieldNet) fieldNet.start();
	}

	private void buildFrame() {
		backPane = new PBackPane(this);
		loginPanel = new LoginPanel(backPane, this);
		service = new PDockButton(PFunction.SERVICE, null);
		endService = new PDockButton(PFunction.END_SERVICE, null);
		backPane.addRightDockButton(backPane.getMainDock(), service);
		backPane.addRightDockButton(backPane.getMainDock(), endService);
		endService.setVisible(false);
		backPane.home();
		JFrame frame = new JFrame(PVars.MAIN_TITLE);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setContentPane(backPane);
		frame.setBounds(PVars.SCREEN_X, PVars.SCREEN_Y, PVars.SCREEN_WIDTH, PVars.SCREEN_HEIGHT);
		frame.setVisible(true);
		// This builds and keeps the space and LPR panels at start-up; panel() gives null for
		// functions this processor does not serve, so those checks then fail.
		if (null != fieldNet) joinFieldNet();
	}

	/**
	 * The space panel lists a counting service on the FieldNet server (car park 1, type 1), the
	 * LPR panel answers the plate requests that reach the server.
	 */
	private void joinFieldNet() {
		AbstractPanel space = panel(PFunction.SPACE_MANAGEMENT);
		if (space instanceof FieldNetSpacePanel) {
			SpaceCounterService service = new SpaceCounterService(fieldNet, true);
			service.addCarPark(1, 1);
			((FieldNetSpacePanel) space).addService(service);
		}
		AbstractPanel lpr = panel(PFunction.LICENSE_RECOGNIZE);
		if (lpr instanceof LPRServerPanel) fieldNet.addFieldNetListener((LPRServerPanel) lpr);
	}

	// ------------------------------------------------------------------ staff

	/**
	 * @return ID, Name, Level, Level ID, Password of the staff, or null when the file has none
	 */
	protected String[] findStaff(String staffId) {
		// The first line with the ID wins; IDs are compared trimmed, and a read error is logged
		// and treated as no staff.
		if (null == staffId) return null;
		File file = new File(STAFF_FILE);
		try {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				if (line.trim().startsWith("#")) continue;
				// The limit of 5 keeps commas in the password: "7,Sam,Cashier,3,a,b" gives
				// password "a,b". Shorter lines, blank ones included, are skipped.
				String[] staff = line.split(",", 5);
				if (5 != staff.length) continue;
				for (int i = 0; i < staff.length; i++) staff[i] = staff[i].trim();
				if (staff[0].equals(staffId.trim())) return staff;
			}
		} catch (Exception e) {
			PBackPane.print(4, "Login", "Staff file " + file.getAbsolutePath() + " : " + e);
		}
		return null;
	}

	/**
	 * A level ID that does not parse ranks lowest, so it never passes the service level check.
	 */
	private static int level(String[] staff) {
		try {
			return Integer.parseInt(staff[3]);
		} catch (Exception e) {
			return Integer.MAX_VALUE;
		}
	}

	@Override
	public boolean isPasswordMatch(String staffId, String password) {
		String[] staff = findStaff(staffId);
		// The stored password is trimmed, the typed one is compared exactly as given.
		return null != staff && staff[4].equals(password);
	}

	@Override
	public void switchOperator(String staffId) {
		String[] staff = findStaff(staffId);
		if (null == staff) return;
		// These shared details are what the back pane reads for the info bar and its permission
		// checks.
		details.staffId = staff[0];
		details.displayName = staff[1];
		details.levelDesc = staff[2];
		details.level = level(staff);
		details.loginTime = System.currentTimeMillis();
		operatorPane = operatorLogin(staffId);
		// the LPR panel on FieldNet shows its alerts on its channel
		AbstractPanel lpr = null == fieldNet ? null : panels.get(PFunction.LICENSE_RECOGNIZE);
		// Every component is a PChannelButton, as channelPane adds only channels.
		for (Component channel : operatorPane.getComponents()) {
			if (null != lpr && PFunction.LICENSE_RECOGNIZE == ((PChannelButton) channel).getFunction()) ((LPRServerPanel) lpr).setChannelButton((PChannelButton) channel);
		}
		showOperatorPane();
	}

	private void showOperatorPane() {
		// The service button shows only for staff of a service level.
		service.setVisible(isPermitted(PFunction.SERVICE, details.staffId, null));
		endService.setVisible(false);
		backPane.showChannelPane(operatorPane);
	}

	@Override
	public boolean isPermitted(PFunction function, String staffId, String parameters) {
		String[] staff = findStaff(staffId);
		if (null == staff || null == function) return false;
		// The parameters are not used here. Service functions need a level ID under
		// MVars.STAFF_MIN_EDITABLE_LEVEL: if that is 3, level IDs 0 to 2 pass.
		if (PFunction.SERVICE == function || PFunction.END_SERVICE == function || isInGroupOf(function, SERVICE_FUNCTIONS))
			return level(staff) < MVars.STAFF_MIN_EDITABLE_LEVEL;
		return isInGroupOf(function, operatorFunctions);
	}

	private static boolean isInGroupOf(PFunction function, PFunction[] channels) {
		for (PFunction channel : channels) {
			// Matching is by folder, so any function in the same folder as a channel is granted.
			if (channel.getFolder().equals(function.getFolder())) return true;
		}
		return false;
	}

	// ------------------------------------------------------------------ channels

	private PChannelPane channelPane(PFunction[] functions, String staffId) {
		PChannelPane pane = new PChannelPane(this);
		for (PFunction function : functions) {
			// Channels keep the order of the array, less those the staff may not use.
			if (isPermitted(function, staffId, null)) pane.addChannel(function, null);
		}
		return pane;
	}

	@Override
	public PChannelPane operatorLogin(String staffId) {
		return channelPane(operatorFunctions, staffId);
	}

	/**
	 * Service channels for a logged staff of a service level; null (stay) for anyone else.
	 */
	@Override
	public PChannelPane serviceLogin() {
		// Before any login details.staffId finds no staff, so service is refused.
		if (!isPermitted(PFunction.SERVICE, details.staffId, null)) {
			PBackPane.print(4, "Login", "Service refused : Staff = " + details.staffId);
			return null;
		}
		service.setVisible(false);
		endService.setVisible(true);
		return channelPane(SERVICE_FUNCTIONS, details.staffId);
	}

	@Override
	public JPanel getLoginPanel() {
		return loginPanel;
	}

	/**
	 * No function has a sub dock here.
	 */
	@Override
	public PDock getFunctionDock(PFunction function) {
		return null;
	}

	/**
	 * The panel of a channel, built on first use and kept; the command prompt is built each time,
	 * as closing it ends its shell.
	 */
	private AbstractPanel panel(PFunction function) {
		// Only functions of this processor's channels get a panel.
		if (!Arrays.asList(operatorFunctions).contains(function) && !Arrays.asList(SERVICE_FUNCTIONS).contains(function)) return null;
		AbstractPanel panel = panels.get(function);
		// The command prompt is rebuilt on each opening and replaces the kept one.
		if (null != panel && PFunction.COMMAND_PROMPT != function) return panel;
		try {
			switch (function) {
			case HOURLY_CASHIER : panel = new HourlyCashierPanel(backPane); ((HourlyCashierPanel) panel).clearScreen(false); break;
			case OCTOPUS_OPERATION : panel = new OctopusOperationPanel(backPane); break;
			case TARIFF_CALCULATOR : panel = new TariffCalculatorPanel(backPane); break;
			case TARIFF_MANAGEMENT : panel = new TariffEditorPanel(backPane); break;
			case MONTHLY_CONFIGURATION : panel = new MonthlyConfigPanel(backPane); break;
			case STAFF_MANAGEMENT : panel = new BasicStaffEditor(backPane); break;
			case SPACE_MANAGEMENT : panel = new FieldNetSpacePanel(backPane); break;
			case LICENSE_RECOGNIZE : panel = new LPRServerPanel(backPane); break;
			case COMMAND_PROMPT : panel = new CommandPromptPanel(backPane); break;
			case DEVELOPER_TOOLS : panel = new DeveloperToolPanel(backPane); break;
			default : return null;
			}
		} catch (Exception e) {
			// Nothing is kept on failure, so the next opening tries again.
			PBackPane.print(4, "Panel", function + " : " + e);
			return null;
		}
		panels.put(function, panel);
		return panel;
	}

	/**
	 * Channels and main dock buttons: END_SERVICE goes back to the operator channels, any other
	 * function permitted to the logged staff opens its panel.
	 */
	@Override
	public void pActionPerformed(PActionEvent pae) {
		PFunction function = pae.funcBtn.getFunction();
		if (PFunction.END_SERVICE == function) {
			// END_SERVICE is handled before the permission check and always returns to the
			// operator channels.
			showOperatorPane();
			return;
		}
		if (!isPermitted(function, details.staffId, pae.funcBtn.getParameter())) return;
		AbstractPanel panel = panel(function);
		if (null != panel) backPane.showPanel(panel);
	}
}
