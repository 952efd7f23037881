/*
 * Holds the user-interface captions as public static Strings and fills them at run time from a
 * caption file whose keys are the field names. The class initializer first sets the JVM and Swing
 * default locale to English. A subclass constructor call passes a caption file path. The
 * constructor walks PLang's declared static fields by reflection and assigns each non-empty value
 * it finds, then does the same for each PFunction constant's tag and tip, then passes the open
 * file to CommonUILanguage. get reads a caption by field name, and genLanguageTemplate writes a
 * blank file holding every key the constructor looks up, so a filled-in template can be loaded
 * back.
 */
package dksh.boxgui.elements;

import dksh.util.CaptionFile;
import dksh.util.CommonUILanguage;
import dksh.util.FileOperation;
import dksh.util.StringTool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;

import sun.awt.AppContext;

/**
 * Every static field here is read and written by reflection, so each must be a String: a static
 * field of another type would make the constructor's set call throw, and the catch would then stop
 * loading the remaining fields, tags, tips and common captions. The class is abstract, so loading
 * always goes through a subclass constructor, yet only fields declared in PLang itself are
 * touched, never a subclass's.
 */
public abstract class PLang {

	// Button Text
	protected static String LANGUAGE = "Eng";
	/**
	 * LANGUAGE and CONFIG_LANGUAGE are the only fields with a starting value. Both are static like
	 * the rest, so a caption file with a LANGUAGE or CONFIG_LANGUAGE key replaces "Eng" the same
	 * way it replaces any caption, and both keys appear in the generated template.
	 */
	public static String CONFIG_LANGUAGE = "Eng";

	/**
	 * This caption and every one below it starts as null and stays null until a loaded caption
	 * file supplies a non-empty value for the key of the same name. Code that reads one before the
	 * constructor runs, or reads one whose key the file omits, gets null.
	 */
	public static String DIALOG_OK_TEXT;
	public static String DIALOG_CANCEL_TEXT;
	public static String DIALOG_YES_TEXT;
	public static String DIALOG_NO_TEXT;
	public static String INFO_STAFF;
	public static String INFO_SERVICE;

	public static String LOGIN_DURATION;
	public static String LOGIN_STAFF_NUMBER;
	public static String LOGIN_PASSWORD_LABEL;
	public static String LOGIN_CHECKING_DATABASE;

	public static String CHANNEL_CONFIG_FILE_LOAD_ERROR;
	public static String CHANNEL_CONFIG_TAG_NOT_FOUND;

	// ====================================================================================================
	// Staff
	// ====================================================================================================
	public static String STAFF_NEW;
	/**
	 * The field name is the lookup key, so renaming a field changes both the key the constructor
	 * reads and the line genLanguageTemplate writes. Existing caption files that still hold the
	 * old key then leave the renamed field null, and no error is raised.
	 */
	public static String STAFF_EDIT;
	public static String STAFF_REMOVE;
	public static String STAFF_ORDER;

	public static String STAFF_LEVEL_NEW;
	public static String STAFF_LEVEL_RENAME;
	public static String STAFF_LEVEL_REMOVE;

	public static String STAFF_ORDER_ID;
	public static String STAFF_ORDER_NAME;
	public static String STAFF_ORDER_LEVEL;
	public static String STAFF_ORDER_SHIFT;

	public static String STAFF_COLUMN_ID;
	public static String STAFF_COLUMN_NAME;
	public static String STAFF_COLUMN_LEVEL;
	public static String STAFF_COLUMN_LEVEL_ID;
	public static String STAFF_COLUMN_PASSWORD;
	public static String STAFF_COLUMN_SHIFT_START;
	public static String STAFF_COLUMN_SHIFT_CPNO;
	public static String STAFF_COLUMN_SHIFT_FUID;

	public static String STAFF_NO_NAME;
	public static String STAFF_NO_PASSWORD;
	public static String STAFF_ID_EXISTS;

	public static String STAFF_NEW_COMPLETED;
	public static String STAFF_NEW_FAILED;

	public static String STAFF_EDIT_COMPLETED;
	public static String STAFF_EDIT_FAILED;

	public static String STAFF_REMOVE_COMPLETED;
	public static String STAFF_REMOVE_FAILED;
	public static String STAFF_REMOVE_CONFIRM;
	public static String STAFF_REMOVE_STAFF_ON_SHIFT;

	public static String STAFF_LEVEL_NO_DESC;
	public static String STAFF_LEVEL_ID_EXISTS;

	public static String STAFF_LEVEL_NEW_COMPLETED;
	public static String STAFF_LEVEL_NEW_FAILED;

	public static String STAFF_LEVEL_RENAME_COMPLETED;
	public static String STAFF_LEVEL_RENAME_FAILED;

	public static String STAFF_LEVEL_REMOVE_CONFIRM;
	public static String STAFF_LEVEL_REMOVE_STAFF_IN_LEVEL;
	public static String STAFF_LEVEL_REMOVE_COMPLETED;
	public static String STAFF_LEVEL_REMOVE_FAILED;

	// ====================================================================================================
	// Development
	// ====================================================================================================
	public static String DEVELOPMENT_STOP_MONITORING;
	public static String DEVELOPMENT_DEBUG_ITEM;
	public static String DEVELOPMENT_DEBUG_SHOW;
	public static String DEVELOPMENT_DEBUG_LOG;
	public static String DEVELOPMENT_FIELDNET_SERVER;
	public static String DEVELOPMENT_FIELDNET_MONITOR;
	public static String DEVELOPMENT_WATCHES_GROUP;

	// ====================================================================================================
	// LPR
	// ====================================================================================================
	public static String LPR_HISTORY_REQUEST_FROM_NO_ONE;

	/**
	 * Numbered fields such as these are separate keys; the constructor derives none of them from
	 * another, so each number needs its own line in the caption file.
	 */
	public static String LPR_PANEL_LABEL1;
	public static String LPR_PANEL_LABEL2;
	public static String LPR_PANEL_LABEL3;
	public static String LPR_PANEL_LABEL4;
	public static String LPR_PANEL_LABEL5;
	public static String LPR_PANEL_LABEL6;
	public static String LPR_PANEL_LAST_LABEL;
	public static String LPR_PANEL_VIEW_LABEL;
	public static String LPR_PANEL_HISTORY;

	public static String LPR_PANEL_ALERT_TABLE_TITLE;
	public static String LPR_PANEL_ALERT_NUMBER;
	public static String LPR_PANEL_ALERT_REASON;
	public static String LPR_PANEL_ALERT_LAST_FOUND_BAY;
	public static String LPR_PANEL_ALERT_LAST_FOUND_TIME;
	public static String LPR_PANEL_ALERT_LAST_FOUND_IMAGE;
	public static String LPR_PANEL_ALERT_BUTTON_1;
	public static String LPR_PANEL_ALERT_BUTTON_2;
	public static String LPR_PANEL_ALERT_BUTTON_3;
	public static String LPR_PANEL_ALERT_DELETE_MAPPING;
	public static String LPR_PANEL_ALERT_UNACCEPTED_CHARACTERS;

	// ====================================================================================================
	// Fieldnet
	// ====================================================================================================
	public static String FIELDNET_SPACE_HEADER_1;
	public static String FIELDNET_SPACE_HEADER_2;
	public static String FIELDNET_SPACE_HEADER_3;
	public static String FIELDNET_SPACE_HEADER_4;
	public static String FIELDNET_SPACE_HEADER_5;
	public static String FIELDNET_SPACE_TITLE;
	public static String FIELDNET_SPACE_TOTAL;
	public static String FIELDNET_SPACE_LOG_TITLE;
	// ====================================================================================================
	// PG Service
	// ====================================================================================================
	public static String PGS_ZOOM_TITLE;
	public static String PGS_ZOOM_LEVEL;
	public static String PGS_FLOOR_ADD;
	public static String PGS_FLOOR_DEL;
	public static String PGS_FLOOR_TITLE;
	public static String PGS_GRID_TITLE;
	public static String PGS_RULER;
	public static String PGS_RULER_STICKER;
	public static String PGS_ALIGNMENT_TOOLS_TITLE;
	public static String PGS_BACKGROUND_TITLE;
	public static String PGS_SPACE_TITLE;
	public static String PGS_SPACE_UNMAPPED;
	public static String PGS_UNAUTH_LIST;
	public static String PGS_SHOW_LEGEND;
	public static String PGS_FILTER_LEGEND;
	public static String PGS_LEGEND_HEAD;
	public static String PGS_LEGEND_OCCUPIED;
	public static String PGS_LEGEND_VACANT;
	public static String PGS_LEGEND_NULL;
	public static String PGS_LEGEND_OFFLINE;
	public static String PGS_LEGEND_INIT;
	public static String PGS_LEGEND_ERROR;
	public static String PGS_LEGEND_RESERVED;
	public static String PGS_LEGEND_RECOGNIZED;
	public static String PGS_LEGEND_UNAUTHORIZED;
	public static String PGS_LEGEND_RECORD_FOUND;
	public static String PGS_LEGEND_SPECIAL_RESERVED;
	public static String PGS_LEGEND_RESERVED_OCCUPIED;
	public static String PGS_LEGEND_BLOCKED;
	public static String PGS_LEGEND_BLOCKED_OCCUPIED;
	public static String PGS_LEGEND_MAINTENANCE;
	public static String PGS_LEGEND_MAINTENANCE_OCCUPIED;
	public static String PGS_EDITOR_BACKGROUND_EDIT;
	public static String PGS_EDITOR_BACKGROUND_EDIT_DIALOG_TITLE;
	public static String PGS_EDITOR_ADD_NODE;
	public static String PGS_EDITOR_EDIT_NODE;
	public static String PGS_EDITOR_ADD_KIOSK;
	public static String PGS_EDITOR_EDIT_KIOSK;
	public static String PGS_EDITOR_ADD_SWITCH;
	public static String PGS_EDITOR_EDIT_STAIR;
	public static String PGS_EDITOR_ADD_BAY;
	public static String PGS_EDITOR_EDIT_BAY;
	public static String PGS_EDITOR_ADD_STAIR;
	public static String PGS_EDITOR_ADD_PATH;
	public static String PGS_EDITOR_EDIT_PATH;
	public static String PGS_EDITOR_EDIT_SWITCH_POPUP;
	public static String PGS_EDITOR_ADD_FLOOR;
	public static String PGS_EDITOR_ADD_FLOOR_TITLE;
	public static String PGS_EDITOR_DEL_FLOOR;
	public static String PGS_EDITOR_DEL_FLOOR_TITLE;
	public static String PGS_EDITOR_EDIT_POPUP;
	public static String PGS_EDITOR_REMOVE_POPUP;
	public static String PGS_EDITOR_EDIT_PATH_POPUP;
	public static String PGS_EDITOR_REMOVE_PATH_POPUP;
	public static String PGS_EDITOR_REMOVE;
	public static String PGS_EDITOR_REMOVE_CONFIRM;
	public static String PGS_EDITOR_NODE_FROM;
	public static String PGS_EDITOR_NODE_TO;
	public static String PGS_EDITOR_PATH_LENGTH;
	public static String PGS_EDITOR_PATH_TYPE;
	public static String PGS_EDITOR_NODE_NEAREST;
	public static String PGS_EDITOR_PATH_AUTO_LENGTH;
	public static String PGS_EDITOR_INDICATOR_QUIT;
	public static String PGS_EDITOR_INDICATOR_EDIT;
	public static String PGS_EDITOR_INDICATOR_REMOVE;
	public static String PGS_EDITOR_INDICATOR_TITLE;
	public static String PGS_EDITOR_INDICATOR_DIALOG_TITLE;
	public static String PGS_EDITOR_INDICATOR_CONFIRM_SAVE;
	public static String PGS_EDITOR_INDICATOR_CONFIRM_DELETE;
	public static String PGS_EDITOR_BAY_TEXT_LAYOUT;
	public static String PGS_EDITOR_TEXT_LAYOUT_VERT;
	public static String PGS_EDITOR_TEXT_LAYOUT_RIGHT;
	public static String PGS_EDITOR_BAY_COLOR_PROFILE;
	public static String PGS_EDITOR_SWITCH_LINK;
	public static String PGS_EDITOR_SWITCH_LENGTH;
	public static String PGS_EDITOR_SWITCH_TYPE;
	public static String PGS_EDITOR_SWITCH_ACTION;
	public static String PGS_EDITOR_KIOSK_NAME;
	public static String PGS_EDITOR_NODE_NAME;
	public static String PGS_EDITOR_BAY_NAME;
	public static String PGS_EDITOR_SWITCH_NAME;
	public static String PGS_EDITOR_FAIL_NAME_EXIST;
	public static String PGS_EDITOR_FAIL_INSERT_STARTING;
	public static String PGS_EDITOR_FAIL_UPDATE_STARTING;
	public static String PGS_EDITOR_FAIL_INSERT_PATH;
	public static String PGS_EDITOR_FAIL_INSERT_NODE;
	public static String PGS_EDITOR_FAIL_UPDATE_NODE;
	public static String PGS_EDITOR_FAIL_INSERT_BAY;
	public static String PGS_EDITOR_FAIL_UPDATE_BAY;
	public static String PGS_MONITOR_LIVE_VIEW_POPUP;
	public static String PGS_MONITOR_LONG_OCCUPIED_POPUP;
	public static String PGS_MONITOR_CHANGE_LPN_POPUP;
	public static String PGS_MONITOR_CHANGE_SPACE_TYPE;
	public static String PGS_SPACE_TYPE_OPTION;
	public static String PGS_MONITOR_LIVE_VIEW_CONNECTING;
	public static String PGS_MONITOR_CHANGE_LPN;
	public static String PGS_NAVIGATION_STARTING_NODE;
	public static String PGS_NAVIGATION_LPNS_LIST;
	public static String PGS_NAVIGATION_RESULT_LOCATION;
	public static String PGS_NAVIGATION_NO_ROUTE;
	public static String PGS_NAVIGATION_RESULT_START;
	public static String PGS_NAVIGATION_RESULT_END;
	public static String PGS_NAVIGATION_RESULT_BAY;
	public static String PGS_WEB_SERVICE_SYSTEM_TYPE;
	public static String PGS_WEB_SERVICE_OUTPUT_ROUTE;
	public static String PGS_BAY_AUTH_TABLE_TITLE;
	public static String PGS_BAY_AUTH_TABLE_1;
	public static String PGS_BAY_AUTH_TABLE_2;
	public static String PGS_BAY_AUTH_TABLE_3;
	public static String PGS_BAY_AUTH_BUTTON_1;
	public static String PGS_BAY_AUTH_BUTTON_2;
	public static String PGS_BAY_AUTH_BUTTON_3;
	public static String PGS_BAY_AUTH_TABLE_IN_USE;
	public static String PGS_BAY_AUTH_TABLE_BLOCK;
	public static String PGS_BAY_AUTH_NO_BAY_FOUND;
	public static String PGS_BAY_AUTH_DELETE_PERMISSION;
	public static String PGS_KIOSK_REG_TABLE_TITLE;
	public static String PGS_KIOSK_REG_TABLE_1;
	public static String PGS_KIOSK_REG_TABLE_2;
	public static String PGS_KIOSK_REG_BUTTON_1;
	public static String PGS_KIOSK_REG_BUTTON_2;
	public static String PGS_KIOSK_REG_BUTTON_3;
	public static String PGS_KIOSK_REG_BUTTON_4;
	public static String PGS_KIOSK_REG_NO_START_NODE_FOUND;
	public static String PGS_KIOSK_REG_DELETE_MAPPING;
	public static String PGS_BAY_REG_TABLE_TITLE;
	public static String PGS_BAY_REG_TABLE_1;
	public static String PGS_BAY_REG_TABLE_2;
	public static String PGS_BAY_REG_TABLE_3;
	public static String PGS_BAY_REG_TABLE_4;
	public static String PGS_BAY_REG_TABLE_5;
	public static String PGS_BAY_REG_BUTTON_1;
	public static String PGS_BAY_REG_BUTTON_2;
	public static String PGS_BAY_REG_BUTTON_3;
	public static String PGS_BAY_MAPPING_ALREADY_USED;
	public static String PGS_BAY_MAPPING_CONNECT_CONTROLLER;
	public static String PGS_BAY_REG_IMPORT_TITLE;
	public static String PGS_KIOSK_REG_BAY_POSITION_IMPORT_TITLE;
	public static String PGS_ZONE_REG_TABLE_TITLE;
	public static String PGS_ZONE_REG_TABLE_1;
	public static String PGS_ZONE_REG_BUTTON_1;
	public static String PGS_ZONE_REG_BUTTON_2;
	public static String PGS_ZONE_REG_BUTTON_3;
	public static String PGS_ZONE_REG_BUTTON_4;
	public static String PGS_ZONE_REG_DELETE_MAPPING;
	public static String PGS_ZONE_REG_IMPORT_TITLE;
	public static String PGS_ZONE_CTRL_TABLE_TITLE;
	public static String PGS_ZONE_CTRL_TABLE_1;
	public static String PGS_ZONE_CTRL_TABLE_2;
	public static String PGS_LED_DISPLAY_LIST;
	public static String PGS_LED_DISPLAY_TABLE_TITLE;
	public static String PGS_LED_DISPLAY_TABLE_1;
	public static String PGS_LED_DISPLAY_TABLE_2;
	public static String PGS_LED_DISPLAY_TABLE_3;
	public static String PGS_LED_DISPLAY_TABLE_4;
	public static String PGS_LED_DISPLAY_TABLE_5;
	public static String PGS_LED_REG_TABLE_TITLE;
	public static String PGS_LED_REG_TABLE_1;
	public static String PGS_LED_REG_TABLE_2;
	public static String PGS_LED_REG_TABLE_3;
	public static String PGS_LED_REG_BUTTON_1;
	public static String PGS_LED_REG_BUTTON_2;
	public static String PGS_LED_REG_BUTTON_3;
	public static String PGS_LED_REG_BUTTON_4;
	public static String PGS_LED_REG_DELETE_MAPPING;
	public static String PGS_LED_REG_IMPORT_TITLE;

	// ====================================================================================================
	// EVMS
	// ====================================================================================================
	public static String EVMS_ZOOM_TITLE;
	/**
	 * The PGS and EVMS groups share many suffixes, such as ZOOM_LEVEL or FLOOR_ADD, but their keys
	 * differ by prefix and are loaded independently, so translating one group leaves the matching
	 * field in the other group unchanged.
	 */
	public static String EVMS_ZOOM_LEVEL;
	public static String EVMS_FLOOR_ADD;
	public static String EVMS_FLOOR_DEL;
	public static String EVMS_FLOOR_TITLE;
	public static String EVMS_GRID_TITLE;
	public static String EVMS_RULER;
	public static String EVMS_RULER_STICKER;
	public static String EVMS_ALIGNMENT_TOOLS_TITLE;
	public static String EVMS_BACKGROUND_TITLE;
	public static String EVMS_SPACE_TITLE;
	public static String EVMS_SPACE_UNMAPPED;
	public static String EVMS_SHOW_LEGEND;
	public static String EVMS_FILTER_LEGEND;
	public static String EVMS_LEGEND_OCPP_HEAD;

	public static String EVMS_MONITOR_OVERRIDE_POPUP;
	public static String EVMS_MONITOR_STATUS_FROM;
	public static String EVMS_MONITOR_OVERRIDE_STOP_CHARGE_POPUP;
	public static String EVMS_MONITOR_OVERRIDE_STOP_CHARGE_MESSAGE;
	public static String EVMS_MONITOR_OVERRIDE_START_CHARGE_POPUP;
	public static String EVMS_MONITOR_OVERRIDE_START_CHARGE_MESSAGE;
	public static String EVMS_MONITOR_OVERRIDE_RESET_POPUP;
	public static String EVMS_MONITOR_OVERRIDE_RESET_MESSAGE;
	public static String EVMS_MONITOR_OVERRIDE_AVAILABILITY_POPUP;
	public static String EVMS_MONITOR_OVERRIDE_RESERVE_POPUP;
	public static String EVMS_MONITOR_OVERRIDE_DATATRANSFER_POPUP;

	public static String EVMS_POWER_MONITOR_GROUP_LIST_TITLE;
	public static String EVMS_POWER_MONITOR_DEVICE_LIST_TITLE;
	public static String EVMS_POWER_MONITOR_DEVICE_CONNECTOR_TITLE;
	public static String EVMS_POWER_MONITOR_LIMIT_TITLE;
	public static String EVMS_POWER_MONITOR_POWER_TITLE;
	public static String EVMS_POWER_MONITOR_CABLE_LIMIT_TITLE;
	public static String EVMS_POWER_MONITOR_EV_LIMIT_TITLE;
	public static String EVMS_POWER_MONITOR_CURRENT_TITLE;
	public static String EVMS_POWER_MONITOR_EV_STATE;
	public static String EVMS_POWER_MONITOR_SESSION_MAX_POWER_TITLE;
	public static String EVMS_POWER_MONITOR_SESSION_MAX_CURRENT_TITLE;
	public static String EVMS_POWER_MONITOR_PHASE_TITLE;
	public static String EVMS_POWER_MONITOR_LINE_TO_NEUTRAL_VOLTAGE;
	public static String EVMS_POWER_MONITOR_EV_STATE_A;
	public static String EVMS_POWER_MONITOR_EV_STATE_B;
	public static String EVMS_POWER_MONITOR_EV_STATE_C;
	public static String EVMS_POWER_MONITOR_EV_STATE_D;
	public static String EVMS_POWER_MONITOR_EV_STATE_F;
	public static String EVMS_POWER_MONITOR_PHASE_SINGLE;
	public static String EVMS_POWER_MONITOR_PHASE_THREE;
	public static String EVMS_POWER_MONITOR_POWER_FORMAT;
	public static String EVMS_POWER_MONITOR_CURRENT_FORMAT;
	public static String EVMS_POWER_MONITOR_SHARING_CONTROL;
	public static String EVMS_POWER_MONITOR_MAX_LIMIT_CONTROL;
	public static String EVMS_POWER_MONITOR_MESSAGE;
	public static String EVMS_POWER_MONITOR_MAX_LIMIT_SET;
	public static String EVMS_POWER_MONITOR_MAX_QUOTA_CONTROL;
	public static String EVMS_POWER_MONITOR_OPERATIVE_SHIFT;
	public static String EVMS_POWER_MONITOR_SPECIAL_CONTROL;
	public static String EVMS_POWER_MONITOR_OPERATIVE_SHIFT_MESSAGE;
	public static String EVMS_POWER_MONITOR_OPERATIVE_SHIFT_NO_QUOTA_MESSAGE;
	public static String EVMS_POWER_MONITOR_OPERATIVE_SHIFT_SUCCESS;
	public static String EVMS_POWER_MONITOR_OPERATIVE_SHIFT_FAILURE;
	public static String EVMS_POWER_MONITOR_DERATED_STATE;
	public static String EVMS_POWER_MONITOR_DERATED_ON;
	public static String EVMS_POWER_MONITOR_DERATED_OFF;

	public static String EVMS_PMS3000_EXIT_PAYMENT_MENU;
	public static String EVMS_PMS3000_EXIT_PAYMENT_MENU_START_WITH_CARD;
	public static String EVMS_PMS3000_EXIT_PAYMENT_MENU_START_WITH_CARD_MESSAGE;
	public static String EVMS_PMS3000_EXIT_PAYMENT_MENU_START_WITH_CARD_RECORD_NOT_FOUND;
	public static String EVMS_PMS3000_EXIT_PAYMENT_MENU_START_WITH_CARD_EV_NOT_CONNECTED;
	public static String EVMS_PMS3000_EXIT_PAYMENT_MENU_STOP;
	public static String EVMS_PMS3000_EXIT_PAYMENT_MENU_STOP_MESSAGE;

	public static String EVMS_OCPP_WEB_SERVICE_MENU_POPUP;
	public static String EVMS_OCPP_WEB_SERVICE_MENU_START_WITH_CARD;
	public static String EVMS_OCPP_WEB_SERVICE_MENU_STOP;
	public static String EVMS_OCPP_WEB_SERVICE_MENU_START_WITH_CARD_MESSAGE;
	public static String EVMS_OCPP_WEB_SERVICE_MENU_START_WITH_CARD_CARD_TYPE;
	public static String EVMS_OCPP_WEB_SERVICE_MENU_START_WITH_CARD_CARD_NUMBER;
	public static String EVMS_OCPP_WEB_SERVICE_MENU_START_WITH_CARD_DURATION;
	public static String EVMS_OCPP_WEB_SERVICE_MENU_START_WITH_CARD_ACCEPTED;
	public static String EVMS_OCPP_WEB_SERVICE_MENU_START_WITH_CARD_REJECTED;
	public static String EVMS_OCPP_WEB_SERVICE_MENU_STOP_MESSAGE;
	public static String EVMS_OCPP_WEB_SERVICE_MENU_STOP_ACCEPTED;
	public static String EVMS_OCPP_WEB_SERVICE_MENU_STOP_REJECTED;
	public static String EVMS_OCPP_WEB_SERVICE_MENU_HISTORY;
	public static String EVMS_OCPP_WEB_SERVICE_MENU_HISTORY_START;
	public static String EVMS_OCPP_WEB_SERVICE_MENU_HISTORY_END;
	public static String EVMS_OCPP_WEB_SERVICE_MENU_HISTORY_CARDTYPE;
	public static String EVMS_OCPP_WEB_SERVICE_MENU_HISTORY_CARD;
	public static String EVMS_OCPP_WEB_SERVICE_MENU_HISTORY_LPN;
	public static String EVMS_OCPP_WEB_SERVICE_MENU_HISTORY_METER;
	public static String EVMS_OCPP_WEB_SERVICE_MENU_HISTORY_RATE;
	public static String EVMS_OCPP_WEB_SERVICE_MENU_HISTORY_FEE;
	public static String EVMS_OCPP_WEB_SERVICE_MENU_HISTORY_PAID;
	public static String EVMS_OCPP_WEB_SERVICE_MENU_ERROR;

	public static String EVMS_EDITOR_BACKGROUND_EDIT;
	public static String EVMS_EDITOR_BACKGROUND_EDIT_DIALOG_TITLE;
	public static String EVMS_EDITOR_ADD_CHARGER;
	public static String EVMS_EDITOR_ADD_KIOSK;
	public static String EVMS_EDITOR_EDIT_POPUP;
	public static String EVMS_EDITOR_REMOVE_POPUP;
	public static String EVMS_EDITOR_ADD_FLOOR;
	public static String EVMS_EDITOR_ADD_FLOOR_TITLE;
	public static String EVMS_EDITOR_DEL_FLOOR;
	public static String EVMS_EDITOR_DEL_FLOOR_TITLE;
	public static String EVMS_EDITOR_KIOSK_NAME;
	public static String EVMS_EDITOR_CHARGER_NAME;
	public static String EVMS_EDITOR_FAIL_NAME_EXIST;
	public static String EVMS_EDITOR_FAIL_INSERT_STARTING;
	public static String EVMS_EDITOR_FAIL_UPDATE_STARTING;
	public static String EVMS_EDITOR_FAIL_INSERT_CHARGER;
	public static String EVMS_EDITOR_FAIL_UPDATE_CHARGER;
	public static String EVMS_EDITOR_BAY_TEXT_LAYOUT;
	public static String EVMS_EDITOR_TEXT_LAYOUT_VERT;
	public static String EVMS_EDITOR_TEXT_LAYOUT_RIGHT;
	public static String EVMS_EDITOR_EDIT_KIOSK;
	public static String EVMS_EDITOR_EDIT_CHARGER;
	public static String EVMS_EDITOR_REMOVE_CONFIRM;
	public static String EVMS_EDITOR_REMOVE;

	public static String EVMS_CREATE_RECORD_TABLE_TITLE;
	public static String EVMS_CREATE_RECORD_CHARGER;
	public static String EVMS_CREATE_RECORD_START;
	public static String EVMS_CREATE_RECORD_CARDTYPE;
	public static String EVMS_CREATE_RECORD_CARD;
	public static String EVMS_CREATE_RECORD_LPN;
	public static String EVMS_CREATE_RECORD_METER;
	public static String EVMS_CREATE_RECORD_RATE;
	public static String EVMS_CREATE_RECORD_FEE;
	public static String EVMS_CREATE_RECORD_PAID;
	public static String EVMS_CREATE_RECORD_BUTTON_1;
	public static String EVMS_CREATE_RECORD_BUTTON_2;
	public static String EVMS_CREATE_RECORD_BUTTON_3;
	public static String EVMS_CREATE_RECORD_NO_CARD_INPUT;

	public static String EVMS_ACCESS_ACCOUNT_LIST;
	public static String EVMS_ACCESS_ACCOUNT_BUTTON_1;
	public static String EVMS_ACCESS_ACCOUNT_BUTTON_2;
	public static String EVMS_ACCESS_ACCOUNT_BUTTON_3;
	public static String EVMS_ACCESS_ACCOUNT_BUTTON_4;
	public static String EVMS_ACCESS_ACCOUNT_BUTTON_5;
	public static String EVMS_ACCESS_ACCOUNT_BUTTON_6;
	public static String EVMS_ACCESS_ACCOUNT_NAME;
	public static String EVMS_ACCESS_ACCOUNT_CHARGER;
	public static String EVMS_ACCESS_ACCOUNT_TAG;
	public static String EVMS_ACCESS_ACCOUNT_DEFAULT_NAME;
	public static String EVMS_ACCESS_ACCOUNT_PHONE_1;
	public static String EVMS_ACCESS_ACCOUNT_PHONE_2;
	public static String EVMS_ACCESS_ACCOUNT_ADDRESS;
	public static String EVMS_ACCESS_ACCOUNT_CHARGER_TABLE_1;
	public static String EVMS_ACCESS_ACCOUNT_CHARGER_TABLE_2;
	public static String EVMS_ACCESS_ACCOUNT_CHARGER_TABLE_3;
	public static String EVMS_ACCESS_ACCOUNT_TAG_TABLE_1;
	public static String EVMS_ACCESS_ACCOUNT_TAG_TABLE_2;
	public static String EVMS_ACCESS_ACCOUNT_TAG_TABLE_3;
	public static String EVMS_ACCESS_ACCOUNT_TAG_TABLE_4;
	public static String EVMS_ACCESS_ACCOUNT_CHARGER_ADD_NO_AVAILABLE;
	public static String EVMS_ACCESS_ACCOUNT_UPDATE_COMPLETED;
	public static String EVMS_ACCESS_ACCOUNT_UPDATE_COMPLETED_WITH_ERROR;
	public static String EVMS_ACCESS_ACCOUNT_TAG_EXISTS_IN_TABLE;
	public static String EVMS_ACCESS_ACCOUNT_TAG_EXISTS_IN_DATABASE;
	public static String EVMS_ACCESS_ACCOUNT_CONFIRM_DELETE_ACCOUNT;

	public static String EVMS_REPORT_TABLE_TITLE;
	public static String EVMS_REPORT_TABLE_1;
	public static String EVMS_REPORT_TABLE_2;
	public static String EVMS_REPORT_TABLE_3;
	public static String EVMS_REPORT_LIST;
	public static String EVMS_REPORT_GENERATE;

	// ====================================================================================================
	// Set Alert Text
	// ====================================================================================================
	public static String ERROR_LOADING_CONFIG;
	/**
	 * Like every caption, these alert texts can be read directly as fields or by name through get.
	 * Both routes see the same static value, so a change made by a later caption file shows up in
	 * either.
	 */
	public static String UNIT_TYPE_NOT_FOUND;
	public static String UNIT_TYPE_NOT_MATCH;
	public static String UNIT_DATA_NOT_READY;
	public static String UNIT_DATA_COUNTER_ERROR;
	public static String DATABASE_NOT_CONNECTABLE;
	public static String DATABASE_CONNECTABLE_NOTIFY;
	public static String DATABASE_DISCONNECTED;
	public static String DATABASE_RESTORE_NORMAL;
	public static String CARD_READER_CONSTRUCT_FAILED;
	public static String PRINTER_CONSTRUCT_FAILED;
	public static String STAFF_NOT_FOUND;
	public static String TARIFF_RESOLUTION_WARN;
	public static String PASSWORD_LABEL;
	public static String LOGOUT_PASSWORD_LABEL;

	public static String CONFIRM_QUIT;
	public static String CONFIRM_REBOOT;

	// Force English as the default locale for the JVM and Swing components
	static {
		// Runs once, when PLang is first initialized, which is before any constructor, get or
		// genLanguageTemplate call. It therefore also fixes the locale used by the default-locale
		// toLowerCase in genLanguageTemplate.
		Locale.setDefault(Locale.ENGLISH);
		// JComponent keeps its default locale in the current AppContext under this key. Putting
		// ENGLISH there directly sets the Swing default for this context, alongside the JVM
		// default set above.
		AppContext.getAppContext().put("JComponent.defaultLocale", Locale.ENGLISH);
	}

	/**
	 * Applies one caption file on top of whatever the static fields already hold. Keys with a
	 * non-empty value replace the field, while missing or empty keys leave it as it was, so a
	 * second call with another file overlays the first rather than resetting it. Any exception is
	 * logged and stops the remaining steps, and fields already assigned keep their new values.
	 */
	public PLang(String captionFile) {
		try {
			// One CaptionFile is opened here and shared by all three loading stages below; it is
			// closed only after the last stage returns.
			CaptionFile cap = new CaptionFile(captionFile);
			// Looking the class up by its fixed name, rather than through getClass(), means only
			// fields declared in PLang are loaded, even though the instance is always a subclass.
			// getDeclaredFields also returns the protected LANGUAGE field, so that field is loaded
			// too.
			Field[] f = Class.forName("dksh.boxgui.elements.PLang").getDeclaredFields();
			String capStr;
			for (Field item : f) {
				// The static check limits the loop to class-level captions. Every field declared
				// here is static, so in practice each one is looked up.
				if (Modifier.isStatic(item.getModifiers())) {
					capStr = cap.get(item.getName());
					// A value of "[NULL]" or the empty string counts as no caption and is skipped.
					// For example, a blank line such as DIALOG_OK_TEXT= from a generated template
					// keeps the field's current value, which is null, or "Eng" for the two
					// language fields.
					if ((!"[NULL]".equals(capStr)) && (!"".equals(capStr))) {
						// For a static field, Field.set ignores its first argument, so the String
						// class object passed here has no effect on which field is written. The
						// value is a String and every field is a String, which is what lets the
						// call succeed.
						item.set(Class.forName("java.lang.String"), capStr);
						// Each applied caption is logged with its key and text, one entry per
						// field actually assigned.
						PVars.debug.log(9, "Lang", "Loading language : " + item.getName() + " = " + capStr);
					}
				}
			}

			// Second stage: each PFunction constant takes its tag and tip from keys built from its
			// toString() plus _TAG or _TIP. For a constant whose toString() is X, the keys are
			// X_TAG and X_TIP. The same skip rule applies, so an absent or empty key leaves that
			// constant's existing tag or tip unchanged.
			for (PFunction item2 : PFunction.values()) {
				capStr = cap.get(item2.toString() + "_TAG");
				if ((!"[NULL]".equals(capStr)) && (!"".equals(capStr))) {
					item2.setTag(capStr);
				}
				capStr = cap.get(item2.toString() + "_TIP");
				if ((!"[NULL]".equals(capStr)) && (!"".equals(capStr))) {
					item2.setTip(capStr);
				}
			}

			// Third stage: the same open caption file is handed to CommonUILanguage, so captions
			// outside this class also come from this one file. This stage runs only if both loops
			// above finished without an exception.
			CommonUILanguage.loadLanguageTemplate(cap);

			cap.close();
			cap = null;
		} catch (FileNotFoundException fnfe) {
			// All three catch blocks only log under the Lang tag, and the constructor never
			// rethrows. Callers therefore cannot tell a missing file from a partly applied one,
			// and cannot assume any caption was set afterwards.
			PVars.debug.log("Lang", fnfe);
		} catch (IOException ioe) {
			PVars.debug.log("Lang", ioe);
		} catch (Exception e) {
			PVars.debug.log("Lang", e);
		}
	}

	/**
	 * Returns the current text of the static field whose name equals index. It returns null when
	 * no field has that name, when the field is still null, or when reflection throws. For
	 * example, get("LANGUAGE") returns "Eng" until a caption file supplies that key, and get on an
	 * unknown name returns null.
	 */
	public static String get(String index) {
		String value = null;
		try {
			// Scans all of PLang's declared fields on every call, with no caching. Field names are
			// unique within a class, so at most one pass matches and the remaining passes leave
			// value unchanged.
			Field[] f = Class.forName("dksh.boxgui.elements.PLang").getDeclaredFields();
			for (Field item : f) {
				if ((Modifier.isStatic(item.getModifiers())) && (item.getName().equals(index))) {
					// Field.get ignores its argument for a static field, so passing index here
					// only satisfies the signature.
					Object obj = item.get(index);
					if (null != obj) {
						value = obj.toString();
					}
				}
			}
		} catch (Exception e) {
			return null;
		}
		return value;
	}

	/**
	 * Writes a blank caption file holding every key the constructor reads, in the KEY= form, so it
	 * can be filled in and loaded back. Exceptions from the reflective lookup or the file writes
	 * propagate to the caller.
	 */
	public static void genLanguageTemplate(String lang) throws Exception {
		// toLowerCase uses the default locale, which the static block has set to English, so the
		// result does not depend on the machine's own locale.
		lang = lang.toLowerCase();
		// Lowercasing first makes the file name independent of the caller's casing: "ENG", "eng"
		// and "Eng" all reach firstLetterUpperCase as "eng" and so produce the same path.
		lang = StringTool.firstLetterUpperCase(lang);

		// The path is relative, so the file is written under a db directory of the JVM's working
		// directory, and running from another directory writes somewhere else.
		File file = new File("db/box_language_" + lang + ".txt");
		// The header goes through the two-argument form of writeFile, and every line after it uses
		// the three-argument form with true, so all the key lines follow the header in the same
		// file. Every line ends in CRLF.
		FileOperation.writeFile(file, "# Language for BoxUI\r\n\r\n");
		// This is the same field source the constructor uses, so the template holds exactly the
		// keys its first loop looks up, including LANGUAGE and CONFIG_LANGUAGE. getDeclaredFields
		// returns fields in no guaranteed order, so the template's line order need not match the
		// declaration order.
		Field[] f = Class.forName("dksh.boxgui.elements.PLang").getDeclaredFields();

		for (Field item : f) {
			if (Modifier.isStatic(item.getModifiers())) {
				// Each key gets an empty value, which the constructor treats as absent, so when
				// the file is loaded only lines a translator has filled in change a field.
				FileOperation.writeFile(file, item.getName() + "=\r\n", true);
			}
		}

		// Tag and tip keys are written in the same NAME_TAG and NAME_TIP form the constructor's
		// second loop builds, giving two lines per PFunction constant.
		for (PFunction item2 : PFunction.values()) {
			FileOperation.writeFile(file, item2.toString() + "_TAG=\r\n", true);
			FileOperation.writeFile(file, item2.toString() + "_TIP=\r\n", true);
		}

		FileOperation.writeFile(file, "\r\n", true);
	}

	/**
	 * This entry point only regenerates the template for the name "source", under the db
	 * directory. Any exception is swallowed by the empty catch, so a failed run reports nothing.
	 */
	public static void main(String[] args) {
		try {
			genLanguageTemplate("source");

		} catch (Exception e) {
		}
	}
}
