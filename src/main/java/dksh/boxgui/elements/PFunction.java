/*
 * Defines every dock and channel function as an enum constant. Each constant carries an image
 * folder, a display tag, a tooltip and two flags, channelable and popupDock. A static initializer
 * collects the channelable constants once into an array that getChannelableEnum returns. Channel
 * and dock icons are loaded on first request from a path built from the folder and the constant
 * name, then cached on the constant. Tags and tips can be replaced at run time through the
 * setters, and getTags and getEnum read the current values, so renaming a tag changes what a
 * lookup by tag finds.
 */
package dksh.boxgui.elements;

import dksh.guitool.ImageTool;

import java.util.ArrayList;

import javax.swing.ImageIcon;

/**
 * Parking Functions: For Button Dock & Channel Dock
 * UI menus.
 */
public enum PFunction {

	/**
	 * Two-argument form: the tip repeats the tag, so NONE's tooltip is "None", and both flags are
	 * false.
	 */
	NONE("home", "None"),

	END_SHIFT("home", "End Shift", "End this shift and generate a report"),

	XREPORT("home", "X Report", "Print X-Report"),

	HELP("home", "Help", "Help"),

	NEWS("home", "News", "News"),

	/**
	 * Shares the tag "Alert" with LICENSE_ALERT; getEnum scans in declaration order, so
	 * getEnum("Alert") returns this constant.
	 */
	GOTO_ALERT("home", "Alert", "Go to alerting channel page"),

	SERVICE("home", "Service", "Toggle to service mode - for maintenance or checking purpose"),

	END_SERVICE("service", "End Service", "End service mode and switch to normal operation"),

	TASK_MANAGER("service", "Task Manager", "Manage running tasks"),

	TASK_SCHEDULER("service", "Task Scheduler", "Manage scheduled tasks"),

	EXPLORER("service", "File Explorer", "Manage files"),

	LOG_FILE("service", "Log Files", "Open system log folder"),

	VNC("service", "UltraVNC", "UltraVNC Viewer"),

	MINIMIZE("service", "Minimize", "Minimize the program"),

	QUIT("service", "Quit", "Quit the program"),

	REBOOT("service", "Reboot", "Reboot the computer"),

	SHUTDOWN("service", "Shutdown", "Shutdown the computer"),

	MENU("home", "Home Menu", "Back to home menu"),

	// tariff channel
	TARIFF_NEW("tariff", "New Profile", "Build a new tariff profile"),

	TARIFF_OPEN("tariff", "Open Profile", "Load a tariff profile"),

	TARIFF_SAVE("tariff", "Save Profile", "Update the tariff profile"),

	TARIFF_SPECIAL_DAY("tariff", "Special Day", "Edit the special days"),

	TARIFF_TEST("tariff", "Calculator", "Calculate parking fee by the tariff profile"),

	// Hourly searching
	HOURLY_SEARCH_AUTO("hourly", "Search All", "Search all available readers"),

	/**
	 * Shares the tag "Octopus" with HOURLY_PAYMENT_OCTOPUS; since this one is declared first,
	 * getEnum("Octopus") returns it.
	 */
	HOURLY_SEARCH_OCTOPUS("hourly", "Octopus", "Search for octopus record"),

	HOURLY_SEARCH_BARCODE("hourly", "Ticket", "Search for hourly ticket"),

	HOURLY_SEARCH_CREDIT_CARD("hourly", "Credit Card", "Search for credit card"),

	// Hourly payment method
	HOURLY_PAYMENT_CASH("hourly", "Cash", "Pay by cash"),

	HOURLY_PAYMENT_OCTOPUS("hourly", "Octopus", "Pay by octopus"),

	HOURLY_PAYMENT_CREDIT_CARD("hourly", "Credit Card", "Pay by credit card"),

	HOURLY_PRINT_RECEIPT("hourly", "Print Receipt", "Print the transaction receipt"),

	HOURLY_CLEAR_SCREEN("hourly", "Clear Screen", "Clear the screen and proceed a new scan"),

	HOURLY_COUPON_CASH("hourly", "Cash Coupon"),

	HOURLY_COUPON_TIME("hourly", "Time Coupon"),

	HOURLY_TARIFF_TYPE("hourly", "Tariff Type"),

	// Parking management
	MONTHLY_CARD("monthly", "Card", "Manage monthly cards"),

	MONTHLY_SPACE("monthly", "Space", "Manage parking spaces for monthly users"),

	MONTHLY_LPN("monthly", "License Plate", "Manage license plates for monthly users"),

	MONTHLY_USER("monthly", "User", "Manage monthly card users and their stuffs"),

	MONTHLY_GROUP("monthly", "Group", "Manage monthly user groups and its members"),

	MONTHLY_TIME_PROFILE("monthly", "Time Profile", "Accessible time periods of monthly user or group"),

	MONTHLY_TIME_SLOT("monthly", "Time Slot", "Time slot of time periods defined in time profile"),

	MONTHLY_OVERRANGED_ACTION("monthly", "Charge Action", ""),

	MONTHLY_EXTEND_PROFILE("monthly", "Extend Profile", "Extension period after a monthly purchase order is completed"),

	MONTHLY_CARPARK_PROFILE("monthly", "CarPark Profile", "Accessible car park of monthly card and license plate"),

	MONTHLY_SPACE_TYPE("monthly", "Space Type", "Define monthly space types"),

	MONTHLY_GROUP_TYPE("monthly", "Group Type", "Define monthly group types"),

	// Staff menu
	STAFF_EDITOR("manage", "Staff Editor"),

	STAFF_LEVEL_EDITOR("manage", "Level Editor"),

	STAFF_SHIFT_VIEWER("manage", "Shift Viewer"),

	OCTOPUS_RELOAD("misc", "Add Value", "Reload the value of Octopus card"),

	OCTOPUS_HISTORY("misc", "Check", "Check last 10 transactions"),

	OCTOPUS_PRINT_RECEIPT("misc", "Print Receipt", "Print the transaction receipt"),

	OCTOPUS_CLEAR_SCREEN("misc", "Clear Screen", "Clear the screen and proceed a new scan"),


	// Barrier control
	BARRIER_UP("fieldunit", "Barrier Up", "Raise the barrier arm"),

	BARRIER_DOWN("fieldunit", "Barrier Down", "Lower the barrier arm"),

	BARRIER_LOCK("fieldunit", "Barrier Lock", "Raise and Lock the barrier arm"),

	BARRIER_UNLOCK("fieldunit", "Barrier Unlock", "Unlock and Lower the barrier arm"),

	TRAFFIC_JAM("fieldunit", "Jam", "Toggle Jam function"),

	CARD_PERMIT("fieldunit", "Card Permit", "Permit blocked card"),

	DOUBLE_ENTRY_BYPASS("fieldunit", "Double Entry Bypass", "Bypass blocked double entry card"),

	SUBMIT_CREDITCARD("exchange", "Credit Card DayEnd", "Credit card day end process log"),

	SUBMIT_OCTOPUS("exchange", "Octopus Upload", "Octopus SFTP & OSDX check"),

	// Developer tools
	DEVELOP_THREAD_TRACER("service", "Thread Tracer", "Monitor running threads on this RE"),

	DEVELOP_WATCHES("service", "Watches", "Monitor watchable variables"),

	DEVELOP_FIELDNET_MONITOR("service", "FieldNet", "Monitor running FieldNets"),

	DEVELOP_DEBUGGER("service", "Debugger", "Show Debug Messages"),

	// Parking Guidance
	PGS_MONITOR("guidance", "Monitor", "Monitor car park status"),
	PGS_NAVIGATION("guidance", "Navigation", "Find route to specified car"),
	PGS_BAY_AUTHORIZER("guidance", "Authorizer", "Assign LPN to parking bay, alert will be received if car with LPN no in the list parked into the bay"),
	PGS_ZONE_CONTROL("guidance", "Zone Control", "Space offset, block setting for logic zones"),
	PGS_LED_DISPLAY("guidance", "LED Display", "Space counter displays"),
	PGS_CAR_SECURITY("guidance", "Car Security", "Car detection by image processing"),
	PGS_MAP_EDITOR("guidance", "Map Editor", "Location edit"),
	PGS_BAY_REGISTER("guidance", "Bay Register", "Bay mapping with controller and bay index, zone, etc."),
	PGS_ZONE_REGISTER("guidance", "Zone Register", "Create logic zone for mapping with parking bay"),
	PGS_LED_REGISTER("guidance", "LED Register", "Assign logic zone to different region of the LED sign"),
	PGS_KIOSK_REGISTER("guidance", "Kiosk Register", "Kiosk mapping with host address from web request"),

	// License Plate Recognizer
	LICENSE_HISTORY("lpr", "History", "Check the previous recognitions"),
	LICENSE_ALERT("lpr", "Alert", "Send alert while specified license plate number found"),

	// EV Charge Station
	EVMS_MONITOR("evse", "Monitor", "Monitor charger station status"),
	EVMS_POWER_MONITOR("evse", "Power Meter", "Monitor power sharing status"),
	EVMS_CREATE_CHARGING_RECORD("evse", "Create Record", "Manual create charging record"),
	EVMS_MAP_EDITOR("evse", "Map Editor", "EV station display map edit"),
	EVMS_ACCESS_MANAGEMENT("evse", "Access Management", "Manage access accounts and assign chargers or cards"),
	EVMS_OCPP_DATA_VIEWER("evse", "OCPP Data Viewer", "Check OCPP exchanged data"),
	EVMS_API_DATA_VIEWER("evse", "API Data Viewer", "Check API call data"),
	EVMS_CHARGER_ENHANCE_VIEWER("evse", "Charger Enhance Data Viewer", "Check enhancement data"),

	/**
	 * Five-argument form with channelable false and popupDock true. Its tag repeats EXPLORER's
	 * "File Explorer", so getEnum by that tag returns EXPLORER, and this constant is found only by
	 * its name.
	 */
	EXPLORER_POPUP("service", "File Explorer", "Manage files", false, true),
	/**
	 * PGS_SETTING and EVMS_SETTING share the tag "Setting", so getEnum("Setting") returns
	 * PGS_SETTING.
	 */
	PGS_SETTING("guidance", "Setting", "Manage Parking Guidance System settings", false, true),
	EVMS_SETTING("evse", "Setting", "Manage EV Charger Management System setting", false, true),
	/**
	 * These use the three-argument constructor, so isPopupDock and isChannelable both return false
	 * for them.
	 */
	HOURLY_SEARCH_MANUAL_POPUP("hourly", "Search", "Search for parking record"),
	HOURLY_COUPON_CASH_POPUP("hourly", "Cash Coupon", "Attach cash coupon to the record"),
	HOURLY_COUPON_TIME_POPUP("hourly", "Time Coupon", "Attach time coupon to the record"),
	HOURLY_TARIFF_TYPE_POPUP("hourly", "Tariff Type", "Change parking fee calculation method"),
	HOURLY_PAYMENT_POPUP("hourly", "Payment", "Make a payment for the record"),
	MONTHLY_RESOURCE_POPUP("monthly", "Resource", "Manage all rentable resources"),

	/**
	 * Every constant from here to the end passes channelable true, and no earlier one does, so
	 * exactly these fill chPFunc, in this order.
	 */
	HOURLY_CASHIER("hourly", "Hourly Cashier", true),

	HOURLY_MANAGEMENT("hourly", "Hourly Management", true),

	MONTHLY_PURCHASE("monthly", "Monthly Purchase", true),

	MONTHLY_MANAGEMENT("monthly", "Monthly Management", "Manage rental resources and its grouping", true),

	MONTHLY_CONFIGURATION("monthly", "Monthly Config", "Configuration of monthly profiles", true),

	OCTOPUS_OPERATION("misc", "Octopus Operation", true),

	TRANSACTION_SUBMIT("exchange", "Transaction Submit", true),

	MISC_PAYMENT("misc", "Misc Payment", true),

	COUPON_PRODUCTION("misc", "Coupon Production", true),

	APPLICATION_LAUNCHER("misc", "App Launcher", true),
	
	INTERCOM("intercom", "Intercom", true),

	TARIFF_CALCULATOR("tariff", "Tariff Calculator", "Calculate parking fee by the tariff profile", true),

	TARIFF_MANAGEMENT("tariff", "Tariff Management", "Parking fee adjustment or structure editing", true),

	FIELDUNIT_CONTROL("fieldunit", "Fieldunit Control", true),

	FIELDUNIT_MONITOR("fieldunit", "Fieldunit Monitor", true),

	DATA_EXCHANGER("exchange", "Data Exchanger", true),

	PARKING_GUIDANCE("guidance", "Parking Guidance", true),

	PARKING_GUIDANCE_REPORT("guidance", "PGS Report", true),

	EVSE_MANAGEMENT("evse", "EVSE Management", true),

	EVSE_USER_UI("evse", "EVSE User UI", true),

	EVSE_REPORT("evse", "EVSE Report", true),

	LICENSE_RECOGNIZE("lpr", "License Recognize", "License Recognize Server", true),

	COMMAND_PROMPT("service", "Command Prompt", "Command Prompt", true),

	DEVICE_TEST("service", "Device Test", true),

	FIELD_SERVICE_REPORT("service", "Service Report", true),

	DEVELOPER_TOOLS("service", "Developer Tools", true),

	STAFF_MANAGEMENT("manage", "Staff Management", true),

	CHANNEL_MANAGEMENT("manage", "Channel Management", true),

	KEYBOARD_MANAGEMENT("manage", "Keyboard Management", true),

	/**
	 * HORIZONTAL_SPLIT and VERTICAL_SPLIT share the tag "Split"; getEnum("Split") returns
	 * HORIZONTAL_SPLIT, and getTags lists "Split" twice.
	 */
	HORIZONTAL_SPLIT("split", "Split", true),

	VERTICAL_SPLIT("split", "Split", true),

	REPORT("report", "Report", true),

	STATISTIC("report", "Statistic", true),

	SPACE_MANAGEMENT("manage", "Space Management", true),

	GRACE_MANAGEMENT("manage", "Grace Management", true),

	TIME_MANAGEMENT("manage", "Time Management", true),

	CAR_PARK_SUMMARY("misc", "Car Park Summary", true),

	HOUSE_KEEPING("service", "House Keeping", true),

	OPERATION_FLOW("manage", "Operation Flow", true),

	TROUBLE_SHOOTING_FLOW("service", "Trouble Shooting Flow", true);

	/**
	 * Real Time Channelable Functions
	 **/
	private static final PFunction[] chPFunc;

	/**
	 * Subfolder under images/main that both icon paths are built from.
	 */
	private String folder;

	/**
	 * Display text, and the first key getEnum compares against; it can be replaced through setTag.
	 */
	private String tag;

	private String tip;

	/**
	 * Null until the first getChannelIcon call loads it.
	 */
	private ImageIcon channelIcon;

	private ImageIcon dockIcon;

	/**
	 * Fixed at construction. Only channelable decides membership in chPFunc. popupDock is true
	 * only for EXPLORER_POPUP, PGS_SETTING and EVMS_SETTING.
	 */
	private final boolean channelable, popupDock;

	static {

		// Enum static initializers run after all constants are constructed, which is why values()
		// and each constant's flag are usable here.
		ArrayList<PFunction> channelableFunctions = new ArrayList<>();
		for (int i = 0; i < values().length; i++) {
			if (values()[i].channelable) {
				channelableFunctions.add(values()[i]);
			}
		}
		// The array is sized to the list, so it has no trailing null slots and keeps declaration
		// order.
		chPFunc = channelableFunctions.toArray(new PFunction[channelableFunctions.size()]);
	}


	/**
	 * Every other constructor ends up delegating here, so this is the only place the fields are
	 * assigned.
	 */
	PFunction(String folder, String tag, String tip, boolean channelable, boolean popupDock) {
		this.folder = folder;
		this.tag = tag;
		this.tip = tip;
		this.channelable = channelable;
		this.popupDock = popupDock;
	}

	/**
	 * Delegates through the three-argument form. For example, HELP("home", "Help") gets tip
	 * "Help", channelable false and popupDock false.
	 */
	PFunction(String folder, String tag) {
		this(folder, tag, tag);
	}

	PFunction(String folder, String tag, String tip) {
		this(folder, tag, tip, false, false);
	}

	/**
	 * For example, HOURLY_CASHIER("hourly", "Hourly Cashier", true) gets tip "Hourly Cashier",
	 * channelable true and popupDock false.
	 */
	PFunction(String folder, String tag, boolean channelable) {
		this(folder, tag, tag, channelable, false);
	}

	PFunction(String folder, String tag, String tip, boolean channelable) {
		this(folder, tag, tip, channelable, false);
	}

	public String getTag() {
		return tag;
	}

	public String getTip() {
		return tip;
	}

	public String getFolder() {
		return folder;
	}

	public boolean isPopupDock() {
		return popupDock;
	}

	public boolean isChannelable() {
		return channelable;
	}

	/**
	 * Loads at channel icon size from a path built from the folder and the enum name. BARRIER_UP,
	 * for example, reads images/main/fieldunit/channel/BARRIER_UP.png. If the load yields null,
	 * nothing is cached and the next call tries again.
	 */
	public ImageIcon getChannelIcon() {
		if (null != channelIcon)
			return channelIcon;
		channelIcon = ImageTool.getImageIcon(
				"images/main/" + folder + "/channel/" + toString() + ".png", PVars.CHANNEL_ICON_WIDTH, PVars.CHANNEL_ICON_HEIGHT);
		return channelIcon;
	}

	/**
	 * Same lazy caching as getChannelIcon, but uses the dock subfolder and the dock icon size.
	 */
	public ImageIcon getDockIcon() {
		if (null != dockIcon)
			return dockIcon;
		dockIcon = ImageTool.getImageIcon(
				"images/main/" + folder + "/dock/" + toString() + ".png", PVars.DOCK_ICON_WIDTH, PVars.DOCK_ICON_HEIGHT);
		return dockIcon;
	}

	/**
	 * A constant is a single shared instance, so a new tag is seen everywhere in the program, and
	 * getEnum then matches the new text instead of the old.
	 */
	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setTip(String tip) {
		this.tip = tip;
	}

	/**
	 * Entry i holds the current tag of the constant with ordinal i, so repeated tags appear once
	 * per constant.
	 */
	public static String[] getTags() {

		String[] tags = new String[values().length];
		for (int i = 0; i < tags.length; i++) {
			tags[i] = values()[i].getTag();
		}
		return tags;
	}

	/**
	 * Checks each constant in declaration order, comparing its tag first and then its name, and
	 * returns the first hit. Repeated tags therefore always resolve to the earliest constant.
	 */
	public static PFunction getEnum(String tag) {

		for (int i = 0; i < values().length; i++) {
			if (values()[i].getTag().equals(tag))
				return values()[i];
			// The name check lets callers pass a constant name; getEnum("BARRIER_UP") finds
			// BARRIER_UP even though its tag is "Barrier Up".
			if (values()[i].toString().equals(tag))
				return values()[i];
		}
		// Also reached for a null argument, because equals(null) is false for both comparisons.
		return null;
	}

	public static PFunction[] getChannelableEnum() {
		return chPFunc;
	}
}
