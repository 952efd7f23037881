/*
 * Holds the box UI's layout settings as static fields: screen size, the channel grid, dock,
 * dialogs, login screen, keypad, fonts and colours, plus a few feature flags. Field initialisers
 * give the defaults, and the screen-dependent ones are derived from ScreenSizeTool when the class
 * loads. setResolution overwrites a subset of these fields for a fixed list of exact resolutions.
 * It also pushes sizes into TariffEditor statics and FieldNetMemberGui.setGuiVariable, then prints
 * the requested size through PBackPane. Code that reads a field before setResolution runs sees the
 * default, and PLang.LANGUAGE must already be set for the 800x600 and 640x480 cases.
 */
package dksh.boxgui.elements;

import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.fieldnet.gui.FieldNetMemberGui;
import dksh.guitool.ScreenSizeTool;
import dksh.tariff.gui.TariffEditor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * There is no instance state, and most fields are non-final statics, so any assignment changes the
 * value for every reader in the process.
 */
public class PVars {
	public static final String MAIN_TITLE = "Box UI";
	public static String MAIN_BACKGROUND = "images/main/_background/simple-lines-1920x1080.jpg";
	
	/**
	 * SCREEN_X and SCREEN_Y are never changed by setResolution, so they stay 0 unless assigned
	 * elsewhere.
	 */
	public static int SCREEN_X = 0;
	
	public static int SCREEN_Y = 0;
	
	/**
	 * Taken from the live display when the class loads; setResolution replaces it only when the
	 * requested size matches one of its listed pairs.
	 */
	public static int SCREEN_WIDTH = ScreenSizeTool.getScreenSize().width;
	
	public static int SCREEN_HEIGHT = ScreenSizeTool.getScreenSize().height;
	
	/**
	 * Computed once from SCREEN_WIDTH, which must be declared above it, so at 1920 wide this is
	 * 480; changing SCREEN_WIDTH later does not update it, which is why every setResolution branch
	 * recomputes it.
	 */
	public static int CHANNEL_WIDTH = SCREEN_WIDTH / 4;
	
	public static int CHANNEL_HEIGHT = 250;
	
	/**
	 * Integer division, so a 1920 wide screen gives 120 and a 1400 wide one would give 87.
	 */
	public static int CHANNEL_X_SEPARATE = SCREEN_WIDTH / 16;
	
	public static int CHANNEL_Y_SEPARATE = 30;
	
	/**
	 * These three page counts are final, so they stay the same at every resolution.
	 */
	public static final int CHANNEL_PAGE_NUMBER = 5;
	
	public static final int CHANNEL_X_NUMBER_PAGE = 15;
	
	public static final int CHANNEL_Y_NUMBER_PAGE = 3;
	
	/**
	 * Default of 30; setResolution lowers it to 15 or 5 for some resolutions.
	 */
	public static int CHANNEL_SCROLL_SPEED = 30;
	
	public static int CHANNEL_ICON_WIDTH = 128;
	
	public static int CHANNEL_ICON_HEIGHT = 128;
	
	/**
	 * Alpha 96 out of 255 makes the hover fill mostly transparent; the non-selected page label
	 * colour uses the same RGB with alpha 192.
	 */
	public static Color CHANNEL_HOVER_COLOR = new Color(80, 174, 251, 96);
	
	public static int CHANNEL_INDEX_FONT_START = 32;
	
	public static int CHANNEL_INDEX_FONT_SIZE = 32;
	
	/**
	 * The font is built from CHANNEL_INDEX_FONT_SIZE once, so changing the size field alone does
	 * not resize it; setResolution reassigns both together.
	 */
	public static Font CHANNEL_INDEX_FONT = new Font("微軟正黑體", Font.PLAIN, CHANNEL_INDEX_FONT_SIZE);
	
	public static Font CHANNEL_FUNCTION_FONT = new Font("微軟正黑體", Font.PLAIN, 42);
	
	public static Color CHANNEL_FUNCTION_COLOR = new Color(0, 0, 0, 255);
	
	public static Font CHANNEL_ALERT_FONT = new Font("微軟正黑體", Font.BOLD, 32);
	
	public static Color CHANNEL_ALERT_COLOR = new Color(255, 255, 0, 255);
	
	public static Color CHANNEL_ALERT_BACKGROUND_COLOR = new Color(0, 0, 0, 128);
	
	public static Dimension CHANNEL_PAGE_LABEL_SIZE = new Dimension(20, 20);
	
	public static Color CHANNEL_PAGE_LABEL_COLOR = new Color(80, 174, 251, 96);
	
	public static Color CHANNEL_PAGE_LABEL_COLOR_NON_SELECTED_PAGE = new Color(80, 174, 251, 192);
	
	public static Font CHANNEL_PAGE_LABEL_FONT = new Font("微軟正黑體", Font.PLAIN, 28);
	
	public static Color CHANNEL_PAGE_LABEL_FONT_COLOR = new Color(155, 155, 155);
	
	public static int CHANNEL_SLIDE_DISTANCE = 200;
	
	/**
	 * The pattern ends with a space, so formatted times carry a trailing blank.
	 */
	public static SimpleDateFormat INFO_BAR_DATE_FORMAT = new SimpleDateFormat("HH:mm:ss ");
	
	/**
	 * Locale.ENGLISH keeps the weekday abbreviation in English whatever the default locale is.
	 */
	public static SimpleDateFormat INFO_BAR_HOVER_DATE_FORMAT = new SimpleDateFormat("EEE, dd-MM-yyyy  HH:mm:ss ", Locale.ENGLISH);
	
	public static Font INFO_BAR_LABEL_FONT = new Font("微軟正黑體", Font.PLAIN, 28);
	
	public static Color INFO_BAR_LABEL_FONT_COLOR = new Color(155, 155, 155);
	
	public static Font TITLE_CLOCK_FONT = new Font("微軟正黑體", Font.PLAIN, 24);
	
	public static Color TITLE_CLOCK_FONT_COLOR = new Color(155, 155, 155);
	
	public static Color TITLE_CLOCK_BACKGROUND_COLOR = new Color(225, 225, 225);
	
	public static int DOCK_HEIGHT = 150;
	
	public static int DOCK_ICON_WIDTH = 96;
	
	public static int DOCK_ICON_HEIGHT = 96;
	
	public static Color DOCK_HOVER_COLOR = new Color(80, 174, 251, 96);
	
	/**
	 * Dimension objects are mutable; setResolution assigns a new Dimension rather than editing
	 * this one.
	 */
	public static Dimension DOCK_BUTTON_SIZE = new Dimension(135, 135);
	
	public static Font DOCK_FUNCTION_FONT = new Font("微軟正黑體", Font.PLAIN, 18);
	
	public static int DOCK_X_SEPARATE = 5;
	
	public static Color DOCK_POPUP_COLOR = new Color(250, 250, 250, 96);
	
	public static Dimension DOCK_POPUP_BUTTON_SIZE = new Dimension(300, 120);
	
	public static String DOCK_POPUP_BACKGROUND = "images/main/_background/square-640x480.png";
	
	public static int DOCK_NOTIFICATION_FONT_SIZE = 30;
	
	public static int DOCK_NOTIFICATION_CIRCLE_THICKNESS = 8;
	
	public static int DOCK_NOTIFICATION_OUTER_CIRCLE_X = -1;
	
	public static int DOCK_NOTIFICATION_OUTER_CIRCLE_SIZE = -1;
	
	public static int DOCK_NOTIFICATION_INNER_CIRCLE_X = -1;
	
	public static int DOCK_NOTIFICATION_INNER_CIRCLE_SIZE = -1;
	
	public static int DOCK_NOTIFICATION_WORD_Y = -1;
	
	public static String DIALOG_BACKGROUND = "images/main/_background/lines-1024x768.jpg";
	
	/**
	 * The default dialog is as large as a whole 1024x768 screen; the branches for 1280x768 and
	 * smaller shrink it.
	 */
	public static Dimension DIALOG_SIZE = new Dimension(1024, 768);
	
	public static Dimension DIALOG_BUTTON_SIZE = new Dimension(120, 84);
	
	public static Font DIALOG_BUTTON_FONT = new Font("微軟正黑體", Font.PLAIN, 20);
	
	public static int DIALOG_BUTTON_IMAGE_WIDTH = 48;
	
	public static int DIALOG_BUTTON_IMAGE_HEIGHT = 48;
	
	public static int DIALOG_BUTTON_X_SEPARATE = 10;
	
	public static int DIALOG_INSETS = 20;
	
	public static int DIALOG_ICON_SIZE = 96;
	
	public static int DIALOG_ICON_WIDTH = 120;
	
	public static Font DIALOG_MESSAGE_FONT = new Font("微軟正黑體", Font.PLAIN, 36);
	
	public static int DIALOG_SHOW_TIME = 10;
	
	/**
	 * YES shares the "ok" image with OK, and NO shares "cancel" with CANCEL.
	 */
	public static String DIALOG_OK_IMAGE = "ok";
	
	public static String DIALOG_CANCEL_IMAGE = "cancel";
	
	public static String DIALOG_YES_IMAGE = "ok";
	
	public static String DIALOG_NO_IMAGE = "cancel";
	
	public static String DIALOG_INFO_IMAGE = "info";
	
	public static String DIALOG_WARN_IMAGE = "warn";
	
	public static String DIALOG_ERROR_IMAGE = "error";
	
	public static String DIALOG_QUESTION_IMAGE = "question";
	
	

	public static Font LOGIN_FIELD_FONT = new Font("微軟正黑體", Font.PLAIN, 48);
	
	/**
	 * ORI and ENG are two separate title fonts, so setResolution sizes them independently.
	 */
	public static Font LOGIN_CAR_PARK_TITLE_FONT_ORI = new Font("微軟正黑體", Font.PLAIN, 48);
	
	public static Font LOGIN_CAR_PARK_TITLE_FONT_ENG = new Font("微軟正黑體", Font.PLAIN, 40);
	
	public static Color LOGIN_CAR_PARK_TITLE_COLOR = new Color(120, 120, 120);
	
	public static int LOGIN_FIELD_INSET = 80;
	
	public static Font LOGIN_CAR_PARK_NUMBER_FONT = new Font("微軟正黑體", Font.PLAIN, 30);
	
	public static Color LOGIN_CAR_PARK_NUMBER_COLOR = new Color(120, 120, 120);
	
	/**
	 * Reduced to 84, 64 or 56 by the smaller resolution branches.
	 */
	public static int KEYPAD_BUTTON_SIZE = 96;
	
	/**
	 * Formats a date as two-digit month followed by two-digit day, giving four digits.
	 */
	public static SimpleDateFormat SERVICE_PASSWORD_FORMAT = new SimpleDateFormat("MMdd");
	//Default 200, 150
	public static int PANEL_WEST_REFERENCE_WIDTH = 200;
	
	public static int PANEL_EAST_REFERENCE_WIDTH = 150;
	
	public static Font PANEL_TITLE_FONT = new Font("微軟正黑體", Font.PLAIN, 30);
	
	public static Color PANEL_TITLE_COLOR = Color.GRAY;
	
	public static Color PANEL_UNDERLINE_COLOR = Color.GRAY;
	
	public static int STAFF_MANAGEMENT_TABLE_ID_WIDTH = 50;
	
	public static int STAFF_MANAGEMENT_TABLE_CPNO_WIDTH = 80;
	
	public static int STAFF_MANAGEMENT_TABLE_FUID_WIDTH = 80;
	
	public static int STAFF_MANAGEMENT_RIGHT_PANEL_WIDTH = 130;
	
	public static int BUTTON_CLICK_TOLERANCE = 10;
	
	/**
	 * These flags are not touched by setResolution; only the slide feature starts disabled.
	 */
	public static boolean KEYPAD_ENABLE = true;
	
	public static boolean SOUND_ENABLE = true;
	
	public static boolean CURSOR_ENABLE = true;
	
	public static boolean SLIDE_ENABLE = false;
	
	public static boolean TITLE_HOVER_SHOW_CLOCK_ENABLE = true;
	
	public static int cmd_ClearScreen = 0x1b;
	
	/*
	 * Constant
	 * 
	 */
	
	public static final Debug debug = new Debug(DebugItem.SCREEN, "BoxGUI");
	/*
	 * Method
	 * 
	 */
	
	public static void setResolution(){
		// Queries ScreenSizeTool again rather than reusing SCREEN_WIDTH, so the result follows the
		// display's current size.
		setResolution(ScreenSizeTool.getScreenSize().width, ScreenSizeTool.getScreenSize().height);
	}

	/**
	 * Only exact width and height pairs match, and the first matching branch wins; any other size
	 * changes nothing and only prints. Each branch writes just the fields it lists, and the rest
	 * keep their current value from the defaults or an earlier call. For example, 1280x768
	 * followed by 1920x1080 leaves DOCK_HEIGHT at 120, because the 1920 branch never resets it.
	 */
	public static void setResolution(int width, int height){
		// Here CHANNEL_WIDTH becomes 512 and CHANNEL_X_SEPARATE 128; this is the only branch that
		// enlarges the icons and the dock.
		if (width == 2048 && height == 1152){
			SCREEN_WIDTH = 2048;
			SCREEN_HEIGHT = 1152;
			CHANNEL_WIDTH = SCREEN_WIDTH / 4;
			CHANNEL_X_SEPARATE = SCREEN_WIDTH / 16;
			CHANNEL_HEIGHT = 270;
			CHANNEL_ICON_WIDTH = 160;
			CHANNEL_ICON_HEIGHT = 160;
			CHANNEL_FUNCTION_FONT = new Font("微軟正黑體", Font.PLAIN, 46);
			CHANNEL_INDEX_FONT_START = 48;
			CHANNEL_INDEX_FONT_SIZE = 48;
			CHANNEL_INDEX_FONT = new Font("微軟正黑體", Font.PLAIN, CHANNEL_INDEX_FONT_SIZE);
			CHANNEL_ALERT_FONT = new Font("微軟正黑體", Font.BOLD, 42);

			// Halves the default scroll speed of 30.
			CHANNEL_SCROLL_SPEED = 15;

			DOCK_ICON_WIDTH = 108;
			DOCK_ICON_HEIGHT = 108;
			DOCK_HEIGHT = 164;
			DOCK_BUTTON_SIZE = new Dimension(150, 150);

			DOCK_X_SEPARATE = 10;
			DOCK_FUNCTION_FONT = new Font("微軟正黑體", Font.PLAIN, 20);
			
			// TariffEditor values are written only by the 2048x1152, 1920x1080 and 1280x1024
			// branches; other resolutions keep whatever those fields already hold.
			TariffEditor.TIME_SLOT_LENGTH_MULTIPLIER_DEFAULT 	= 10;
			TariffEditor.TIME_SLOT_LENGTH_MULTIPLIER_RESULT 	= 8;
			TariffEditor.TIME_SLOT_LENGTH_MULTIPLIER_MIN		= 5;
			TariffEditor.TIME_SLOT_LENGTH_MULTIPLIER_MAX		= 20;
			TariffEditor.TIME_SLOT_ADJUST_MINUTES				= 5;
			
			TariffEditor.RESULT_STEP_DETAILS_WIDTH				= 350;
			TariffEditor.DEFAULT_SPLIT_LEFT_WIDTH				= 350;
			
			// Only the 2048x1152 and 1920x1080 branches set this combo width.
			TariffEditor.LOGIC_ACTION_COMBO_WIDTH_IN_STEP_CHECK	= 699;
			
			// Every branch except 640x480 calls setGuiVariable, with arguments that shrink as the
			// resolution drops.
			FieldNetMemberGui.setGuiVariable(30, 500);
		}
		else if (width == 1920 && height == 1080){
			// Mostly restores the class defaults for the channel grid, but sets the index font to
			// 36 instead of the default 32. Icon and dock sizes are not reset, so values from an
			// earlier call remain.
			SCREEN_WIDTH = 1920;
			SCREEN_HEIGHT = 1080;
			CHANNEL_WIDTH = SCREEN_WIDTH / 4;
			CHANNEL_X_SEPARATE = SCREEN_WIDTH / 16;
			CHANNEL_HEIGHT = 250;
			CHANNEL_FUNCTION_FONT = new Font("微軟正黑體", Font.PLAIN, 42);
			CHANNEL_INDEX_FONT_START = 36;
			CHANNEL_INDEX_FONT_SIZE = 36;
			CHANNEL_INDEX_FONT = new Font("微軟正黑體", Font.PLAIN, CHANNEL_INDEX_FONT_SIZE);
			CHANNEL_ALERT_FONT = new Font("微軟正黑體", Font.BOLD, 32);
			
			TariffEditor.TIME_SLOT_LENGTH_MULTIPLIER_DEFAULT 	= 10;
			TariffEditor.TIME_SLOT_LENGTH_MULTIPLIER_RESULT 	= 8;
			TariffEditor.TIME_SLOT_LENGTH_MULTIPLIER_MIN		= 5;
			TariffEditor.TIME_SLOT_LENGTH_MULTIPLIER_MAX		= 20;
			TariffEditor.TIME_SLOT_ADJUST_MINUTES				= 5;
			
			TariffEditor.RESULT_STEP_DETAILS_WIDTH				= 350;
			TariffEditor.DEFAULT_SPLIT_LEFT_WIDTH				= 350;
			
			TariffEditor.LOGIC_ACTION_COMBO_WIDTH_IN_STEP_CHECK	= 699;
			
			FieldNetMemberGui.setGuiVariable(30, 500);
		}
		else if (width == 1400 && height == 1050){
			SCREEN_WIDTH = 1400;
			SCREEN_HEIGHT = 1050;
			// CHANNEL_WIDTH becomes 1400 / 4 = 350.
			CHANNEL_WIDTH = SCREEN_WIDTH / 4;
			// A fixed 90 is used here instead of SCREEN_WIDTH / 16, which would give 87.
			CHANNEL_X_SEPARATE = 90;
			CHANNEL_HEIGHT = 230;
			CHANNEL_FUNCTION_FONT = new Font("微軟正黑體", Font.PLAIN, 30);
			CHANNEL_INDEX_FONT_START = 32;
			CHANNEL_INDEX_FONT_SIZE = 32;
			CHANNEL_INDEX_FONT = new Font("微軟正黑體", Font.PLAIN, CHANNEL_INDEX_FONT_SIZE);
			CHANNEL_ALERT_FONT = new Font("微軟正黑體", Font.BOLD, 24);
			
			// This branch writes no TariffEditor fields.
			FieldNetMemberGui.setGuiVariable(25, 400);
		}
		else if (width == 1280 && height == 1024){
			SCREEN_WIDTH = 1280;
			SCREEN_HEIGHT = 1024;
			// CHANNEL_WIDTH is 320 and CHANNEL_X_SEPARATE 80 at this width.
			CHANNEL_WIDTH = SCREEN_WIDTH / 4;
			CHANNEL_X_SEPARATE = SCREEN_WIDTH / 16;
			CHANNEL_HEIGHT = 230;
			CHANNEL_FUNCTION_FONT = new Font("微軟正黑體", Font.PLAIN, 30);
			CHANNEL_INDEX_FONT_START = 32;
			CHANNEL_INDEX_FONT_SIZE = 32;
			CHANNEL_INDEX_FONT = new Font("微軟正黑體", Font.PLAIN, CHANNEL_INDEX_FONT_SIZE);
			CHANNEL_ALERT_FONT = new Font("微軟正黑體", Font.BOLD, 24);
            
            // The default and result multipliers drop to 6 and 4, from 10 and 8 at the larger
            // sizes, while MIN, MAX and the adjust step stay the same.
            TariffEditor.TIME_SLOT_LENGTH_MULTIPLIER_DEFAULT 	= 6;
            TariffEditor.TIME_SLOT_LENGTH_MULTIPLIER_RESULT 	= 4;
            TariffEditor.TIME_SLOT_LENGTH_MULTIPLIER_MIN		= 5;
            TariffEditor.TIME_SLOT_LENGTH_MULTIPLIER_MAX		= 20;
            TariffEditor.TIME_SLOT_ADJUST_MINUTES				= 5;
            
            TariffEditor.RESULT_STEP_DETAILS_WIDTH				= 300;
            TariffEditor.DEFAULT_SPLIT_LEFT_WIDTH				= 300;
            
            FieldNetMemberGui.setGuiVariable(20, 400);
		}
		else if (width == 1280 && height == 768){
			// From here down, the branches also resize the dock, dialogs, keypad and login fonts,
			// so switching from these back to a larger size leaves them small.
			SCREEN_WIDTH = 1280;
			SCREEN_HEIGHT = 768;
			CHANNEL_WIDTH = SCREEN_WIDTH / 4;
			CHANNEL_X_SEPARATE = SCREEN_WIDTH / 16;
			CHANNEL_HEIGHT = 160;
			CHANNEL_ICON_WIDTH = 96;
			CHANNEL_ICON_HEIGHT = 96;
			CHANNEL_FUNCTION_FONT = new Font("微軟正黑體", Font.PLAIN, 22);
			CHANNEL_INDEX_FONT_START = 16;
			CHANNEL_INDEX_FONT_SIZE = 16;
			CHANNEL_INDEX_FONT = new Font("微軟正黑體", Font.PLAIN, CHANNEL_INDEX_FONT_SIZE);
			CHANNEL_ALERT_FONT = new Font("微軟正黑體", Font.BOLD, 18);

			CHANNEL_SLIDE_DISTANCE = 150;
			// Equal to the default, but set explicitly so it replaces a 15 or 5 left by an earlier
			// call.
			CHANNEL_SCROLL_SPEED = 30;

			INFO_BAR_LABEL_FONT = new Font("微軟正黑體", Font.PLAIN, 24);

			TITLE_CLOCK_FONT = new Font("微軟正黑體", Font.PLAIN, 20);

			DOCK_HEIGHT = 120;
			DOCK_ICON_WIDTH = 72;
			DOCK_ICON_HEIGHT = 72;
			DOCK_BUTTON_SIZE = new Dimension(105, 105);
			DOCK_FUNCTION_FONT = new Font("微軟正黑體", Font.PLAIN, 14);
			DOCK_POPUP_BUTTON_SIZE = new Dimension(250, 100);

			// Width 1024 still fits inside the 1280 wide screen, and the height is reduced to 600
			// to fit 768.
			DIALOG_SIZE = new Dimension(1024, 600);
			DIALOG_BUTTON_SIZE = new Dimension(120, 80);
			DIALOG_BUTTON_FONT = new Font("微軟正黑體", Font.PLAIN, 18);
			DIALOG_BUTTON_IMAGE_WIDTH = 36;
			DIALOG_BUTTON_IMAGE_HEIGHT = 36;
			DIALOG_INSETS = 18;
			DIALOG_ICON_SIZE = 96;
			DIALOG_MESSAGE_FONT = new Font("微軟正黑體", Font.PLAIN, 24);

			KEYPAD_BUTTON_SIZE = 84;

			LOGIN_FIELD_FONT = new Font("微軟正黑體", Font.PLAIN, 36);
			LOGIN_CAR_PARK_TITLE_FONT_ORI = new Font("微軟正黑體", Font.PLAIN, 36);
			LOGIN_CAR_PARK_TITLE_FONT_ENG = new Font("微軟正黑體", Font.PLAIN, 28);
			LOGIN_CAR_PARK_NUMBER_FONT = new Font("微軟正黑體", Font.PLAIN, 20);
			
			FieldNetMemberGui.setGuiVariable(15, 400);

		}
		else if (width == 1024 && height == 768){
			// Identical to the 1280x768 branch except for CHANNEL_WIDTH 256, CHANNEL_X_SEPARATE
			// 64, scroll speed 15 and an 800x600 dialog.
			SCREEN_WIDTH = 1024;
			SCREEN_HEIGHT = 768;
			CHANNEL_WIDTH = SCREEN_WIDTH / 4;
			CHANNEL_X_SEPARATE = SCREEN_WIDTH / 16;
			CHANNEL_HEIGHT = 160;
			CHANNEL_ICON_WIDTH = 96;
			CHANNEL_ICON_HEIGHT = 96;
			CHANNEL_FUNCTION_FONT = new Font("微軟正黑體", Font.PLAIN, 22);
			CHANNEL_INDEX_FONT_START = 16;
			CHANNEL_INDEX_FONT_SIZE = 16;
			CHANNEL_INDEX_FONT = new Font("微軟正黑體", Font.PLAIN, CHANNEL_INDEX_FONT_SIZE);
			CHANNEL_ALERT_FONT = new Font("微軟正黑體", Font.BOLD, 18);

			CHANNEL_SLIDE_DISTANCE = 150;
			CHANNEL_SCROLL_SPEED = 15;

			INFO_BAR_LABEL_FONT = new Font("微軟正黑體", Font.PLAIN, 24);

			TITLE_CLOCK_FONT = new Font("微軟正黑體", Font.PLAIN, 20);

			DOCK_HEIGHT = 120;
			DOCK_ICON_WIDTH = 72;
			DOCK_ICON_HEIGHT = 72;
			DOCK_BUTTON_SIZE = new Dimension(105, 105);
			DOCK_FUNCTION_FONT = new Font("微軟正黑體", Font.PLAIN, 14);
			DOCK_POPUP_BUTTON_SIZE = new Dimension(250, 100);

			DIALOG_SIZE = new Dimension(800, 600);
			DIALOG_BUTTON_SIZE = new Dimension(120, 80);
			DIALOG_BUTTON_FONT = new Font("微軟正黑體", Font.PLAIN, 18);
			DIALOG_BUTTON_IMAGE_WIDTH = 36;
			DIALOG_BUTTON_IMAGE_HEIGHT = 36;
			DIALOG_INSETS = 18;
			DIALOG_ICON_SIZE = 96;
			DIALOG_MESSAGE_FONT = new Font("微軟正黑體", Font.PLAIN, 24);

			KEYPAD_BUTTON_SIZE = 84;

			LOGIN_FIELD_FONT = new Font("微軟正黑體", Font.PLAIN, 36);
			LOGIN_CAR_PARK_TITLE_FONT_ORI = new Font("微軟正黑體", Font.PLAIN, 36);
			LOGIN_CAR_PARK_TITLE_FONT_ENG = new Font("微軟正黑體", Font.PLAIN, 28);
			LOGIN_CAR_PARK_NUMBER_FONT = new Font("微軟正黑體", Font.PLAIN, 20);

			FieldNetMemberGui.setGuiVariable(15, 400);
		}
		else if (width == 800 && height == 600){
			SCREEN_WIDTH = 800;
			SCREEN_HEIGHT = 600;
			CHANNEL_WIDTH = SCREEN_WIDTH / 4;
			CHANNEL_X_SEPARATE = SCREEN_WIDTH / 16;
			CHANNEL_HEIGHT = 120;
			CHANNEL_ICON_WIDTH = 72;
			CHANNEL_ICON_HEIGHT = 72;
			CHANNEL_FUNCTION_FONT = new Font("微軟正黑體", Font.PLAIN, 18);
			CHANNEL_INDEX_FONT_START = 14;
			CHANNEL_INDEX_FONT_SIZE = 14;
			CHANNEL_INDEX_FONT = new Font("微軟正黑體", Font.PLAIN, CHANNEL_INDEX_FONT_SIZE);
			CHANNEL_ALERT_FONT = new Font("微軟正黑體", Font.BOLD, 14);

			CHANNEL_PAGE_LABEL_SIZE = new Dimension(15, 15);
			CHANNEL_PAGE_LABEL_FONT = new Font("微軟正黑體", Font.PLAIN, 16);

			CHANNEL_SLIDE_DISTANCE = 100;
			CHANNEL_SCROLL_SPEED = 15;

			INFO_BAR_LABEL_FONT = new Font("微軟正黑體", Font.PLAIN, 16);

			TITLE_CLOCK_FONT = new Font("微軟正黑體", Font.PLAIN, 12);

			DOCK_HEIGHT = 100;
			DOCK_ICON_WIDTH = 64;
			DOCK_ICON_HEIGHT = 64;
			// This is the first non-square dock button, narrower than it is tall so the dock fits
			// within 800 wide.
			DOCK_BUTTON_SIZE = new Dimension(82, 95);
			// The literal is the receiver of equals, so a null LANGUAGE falls into the else case.
			// Only "Chn" gets the 12 point font; every other value gets 10.
			if("Chn".equals(PLang.LANGUAGE)){
				DOCK_FUNCTION_FONT = new Font("微軟正黑體", Font.PLAIN, 12);
			}
			else{
				DOCK_FUNCTION_FONT = new Font("微軟正黑體", Font.PLAIN, 10);
			}
			DOCK_POPUP_BUTTON_SIZE = new Dimension(200, 80);

			DIALOG_SIZE = new Dimension(640, 480);
			DIALOG_BUTTON_SIZE = new Dimension(120, 72);
			DIALOG_BUTTON_FONT = new Font("微軟正黑體", Font.PLAIN, 16);
			DIALOG_BUTTON_IMAGE_WIDTH = 32;
			DIALOG_BUTTON_IMAGE_HEIGHT = 32;
			DIALOG_INSETS = 15;
			DIALOG_ICON_SIZE = 72;
			DIALOG_MESSAGE_FONT = new Font("微軟正黑體", Font.PLAIN, 20);

			KEYPAD_BUTTON_SIZE = 64;

			LOGIN_FIELD_FONT = new Font("微軟正黑體", Font.PLAIN, 22);
			LOGIN_CAR_PARK_TITLE_FONT_ORI = new Font("微軟正黑體", Font.PLAIN, 28);
			LOGIN_CAR_PARK_TITLE_FONT_ENG = new Font("微軟正黑體", Font.PLAIN, 26);
			LOGIN_CAR_PARK_NUMBER_FONT = new Font("微軟正黑體", Font.PLAIN, 20);
			FieldNetMemberGui.setGuiVariable(10, 400);
		}
		else if (width == 640 && height == 480){
			// CHANNEL_WIDTH is 160 and CHANNEL_X_SEPARATE 40; this is the only branch that changes
			// CHANNEL_Y_SEPARATE, which no other branch resets.
			SCREEN_WIDTH = 640;
			SCREEN_HEIGHT = 480;
			CHANNEL_WIDTH = SCREEN_WIDTH / 4;
			CHANNEL_X_SEPARATE = SCREEN_WIDTH / 16;
			CHANNEL_Y_SEPARATE = 20;
			CHANNEL_HEIGHT = 100;
			CHANNEL_ICON_WIDTH = 64;
			CHANNEL_ICON_HEIGHT = 64;
			CHANNEL_FUNCTION_FONT = new Font("微軟正黑體", Font.PLAIN, 12);
			CHANNEL_INDEX_FONT_START = 10;
			CHANNEL_INDEX_FONT_SIZE = 10;
			CHANNEL_INDEX_FONT = new Font("微軟正黑體", Font.PLAIN, CHANNEL_INDEX_FONT_SIZE);
			CHANNEL_ALERT_FONT = new Font("微軟正黑體", Font.BOLD, 10);

			CHANNEL_PAGE_LABEL_SIZE = new Dimension(10, 10);
			CHANNEL_PAGE_LABEL_FONT = new Font("微軟正黑體", Font.PLAIN, 12);

			CHANNEL_SLIDE_DISTANCE = 50;
			CHANNEL_SCROLL_SPEED = 5;

			INFO_BAR_LABEL_FONT = new Font("微軟正黑體", Font.PLAIN, 12);

			TITLE_CLOCK_FONT = new Font("微軟正黑體", Font.PLAIN, 10);

			DOCK_HEIGHT = 84;
			DOCK_ICON_WIDTH = 48;
			DOCK_ICON_HEIGHT = 48;
			DOCK_BUTTON_SIZE = new Dimension(64, 78);
			// The same language check as the 800x600 branch, with identical font sizes.
			if("Chn".equals(PLang.LANGUAGE)){
				DOCK_FUNCTION_FONT = new Font("微軟正黑體", Font.PLAIN, 12);
			}
			else{
				DOCK_FUNCTION_FONT = new Font("微軟正黑體", Font.PLAIN, 10);
			}
			DOCK_POPUP_BUTTON_SIZE = new Dimension(180, 64);

			DIALOG_SIZE = new Dimension(480, 360);
			DIALOG_BUTTON_SIZE = new Dimension(120, 55);
			DIALOG_BUTTON_FONT = new Font("微軟正黑體", Font.PLAIN, 12);
			DIALOG_BUTTON_IMAGE_WIDTH = 24;
			DIALOG_BUTTON_IMAGE_HEIGHT = 24;
			DIALOG_INSETS = 10;
			DIALOG_ICON_SIZE = 56;
			DIALOG_MESSAGE_FONT = new Font("微軟正黑體", Font.PLAIN, 18);

			KEYPAD_BUTTON_SIZE = 56;

			LOGIN_FIELD_FONT = new Font("微軟正黑體", Font.PLAIN, 22);
			LOGIN_CAR_PARK_TITLE_FONT_ORI = new Font("微軟正黑體", Font.PLAIN, 24);
			LOGIN_CAR_PARK_TITLE_FONT_ENG = new Font("微軟正黑體", Font.PLAIN, 22);
			LOGIN_CAR_PARK_NUMBER_FONT = new Font("微軟正黑體", Font.PLAIN, 16);

			// This is the only branch that changes the login inset from its default of 80. It
			// makes no TariffEditor or FieldNetMemberGui call.
			LOGIN_FIELD_INSET = 50;
		}
		// Runs after every call, matched or not, and logs the requested size rather than
		// SCREEN_WIDTH and SCREEN_HEIGHT, so an unmatched size is printed even though nothing was
		// applied.
		PBackPane.print("Resolution : " + width + " x " + height);
	}
}
