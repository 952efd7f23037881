/*
 * Holds every caption and message of the tariff calculator and its editor as public static String
 * fields with English defaults, and lets another language replace them at run time. A static
 * initializer captures this class's declared fields by reflection. getText, loadLanguageTemplate
 * and genLanguageTemplate all walk that array and treat each static non-final String field as one
 * caption keyed by its field name. loadLanguageTemplate overwrites fields from
 * db/TariffLanguage_<lang>.txt and then pushes the five clipboard labels back into
 * CommonUILanguage. genLanguageTemplate writes the current values to that same path as name=value
 * lines, which loadLanguageTemplate can read back.
 */
package dksh.tariff;

import dksh.util.CaptionFile;
import dksh.util.CommonUILanguage;
import dksh.util.FileOperation;
import dksh.util.StringTool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class TariffLanguage {
	/**
	 * Final, so the caption filter skips it. It names this class for the reflective lookup in the
	 * static initializer and is written into the template header.
	 */
	private static final String CLASS = "dksh.tariff.TariffLanguage" ;

	/**
	 * A static non-final String, so LANG is itself a caption entry: it is written to templates and
	 * can be replaced by a LANG= line in a language file.
	 */
	public static String LANG = "Eng" ;
	
	/**
	 * Tokens such as %file%, %key% and %tag% are plain text inside the caption. Templates are
	 * written and loaded with them unchanged, so a translation must keep each token spelled
	 * exactly the same.
	 */
	public static String PROFILE_NOT_SERVEABLE                              = "No serveable tariff profile." ;
	public static String PROFILE_READ_ERROR                                 = "Tariff profile read error : %file%." ;
	public static String PROFILE_DAMAGED                                    = "Tariff profile data damaged : %file% , or decoded key not match : %key%." ;
	public static String PROFILE_DATE_NON_READABLE                          = "Tariff profile data non-readable : %file%" ;
	public static String PROFILE_TAG_NOT_FOUND                              = "Tag not found : %tag%" ;

	public static String INVALID_TIME_PARAMETER                             = "Payment time should not be equals or eariler than entry time." ;
	/**
	 * The three variants carry different tokens (%time%, %profile%, %program%, %rate%), so each
	 * translated line must keep the tokens of its own variant.
	 */
	public static String PERIOD_NOT_SERVEABLE_AT_POINTER_NO_PROFILE 	    = "%time% not serveable ( no suitable profile )." ;
	public static String PERIOD_NOT_SERVEABLE_AT_POINTER_NO_PROGRAM 	    = "%time% not serveable ( no suitable program in %profile% )." ;
	public static String PERIOD_NOT_SERVEABLE_AT_POINTER_NO_TIMESLOT 	    = "%time% not serveable ( no suitable timeslot in %program% - %rate% )." ;
	
	/**
	 * The %h%, %m% and %s% tokens sit between the unit words, so a translation can reorder or
	 * rename the units as long as the three tokens stay.
	 */
	public static String PARKING_DURATION_STRING                            = "%h% Hr %m% Min %s% Sec" ;
	
	public static String EDITOR_TITLE                           	        = "Tariff Editor" ;

	public static String EDITOR_MENU_PROFILE                    	        = "Profile" ;
	public static String EDITOR_MENU_PROFILE_NEW                	        = "New Profile" ;
	public static String EDITOR_MENU_PROFILE_OPEN               	        = "Open Profile" ;
	public static String EDITOR_MENU_PROFILE_SAVE               	        = "Save Profile" ;

	public static String EDITOR_MENU_SETTING                    	        = "Setting" ;
	public static String EDITOR_MENU_SETTING_SPECIAL_DAY        	        = "Special Days" ;

	public static String EDITOR_MENU_TEST                       	        = "Simulation" ;
	public static String EDITOR_MENU_TEST_CALC                  	        = "Tariff Calculator" ;

	public static String EDITOR_MENU_ABOUT                      	        = "About" ;
	public static String EDITOR_MENU_ABOUT_REVISION_HISTORY     	        = "History" ;
	
	public static String EDITOR_MENU_LAUNCHER                              = "Launcher" ;
	public static String EDITOR_MENU_LAUNCHER_WINCALC                       = "Windows Calculator" ;
	public static String EDITOR_MENU_LAUNCHER_WINCALC_FAILED                = "Failed to start Calculator." ;

	public static String EDITOR_PROFILE_INFORMATION             	        = "Profile Information" ;
	public static String EDITOR_PROFILE_CAR_PARK_NAME           	        = "Car Park Title / Location" ;
	public static String EDITOR_PROFILE_CAR_PARK_NUMBER         	        = "Car Park Number (CPNo)" ;
	public static String EDITOR_PROFILE_TARIFF_CLASS            	        = "Tariff Class" ;
	public static String EDITOR_PROFILE_EFFECTIVE_DATE          	        = "Effective Date Time" ;

	public static String EDITOR_PROGRAM                          	        = "Programs" ;
	public static String EDITOR_PROGRAM_TITLE                           	= "Title" ;
	public static String EDITOR_PROGRAM_ADD                            	    = "Add Program" ;
	public static String EDITOR_PROGRAM_REMOVE                          	= "Remove Program" ;
	public static String EDITOR_PROGRAM_MOVE_UP                             = "Move Up" ;
	public static String EDITOR_PROGRAM_MOVE_DOWN                           = "Move Down" ;
	public static String EDITOR_PROGRAM_REMOVE_CONFIRM                   	= "Confirm remove the selected Program :" ;

	public static String EDITOR_DAYTYPE                          	        = "Available Day Type" ;
	public static String EDITOR_DAYTYPE_TITLE                   	        = "Day Type" ;
	public static String EDITOR_DAYTYPE_NOT_SELECTED                   	    = "Day Type Not Selected" ;
	public static String EDITOR_DAYTYPE_HELP                   	            = "Add availble day to the Program.<br>(Make use of SHIFT or CTRL to select more than one option)" ;
	public static String EDITOR_DAYTYPE_ADD                             	= "Add Available Day" ;
	public static String EDITOR_DAYTYPE_REMOVE                          	= "Remove Day Type" ;

	public static String EDITOR_REGULAR                         	        = "Regular Rate" ;
	public static String EDITOR_ADJUSTMENT                      	        = "Adjustment" ;

	public static String EDITOR_ADJUSTMENT_ADD                              = "Add New Adjustment" ;
	public static String EDITOR_ADJUSTMENT_REMOVE                           = "Remove Adjustment" ;

	public static String EDITOR_RATE_TYPE                       	        = "Tariff Type" ;
	public static String EDITOR_RATE_TITLE                    	            = "Title" ;
	public static String EDITOR_RATE_TITLE_HINTS                    	    = "Rate title cannot contains these characters :" ;
	public static String EDITOR_RATE_TIME                      	            = "Available Time" ;
	public static String EDITOR_RATE_AMOUNT                     	        = "Amount" ;
	public static String EDITOR_RATE_STEP                       	        = "Step Seconds" ;
	public static String EDITOR_RATE_INC_STEP                    	        = "Global Step Increment" ;
	public static String EDITOR_RATE_DISABLE_STEP               	        = "Global Disable Step" ;
	/**
	 * A Swing component renders text that starts with <html> as HTML, which is how <br> splits
	 * this label over two lines. A translation that drops the wrapper would show the tags
	 * literally.
	 */
	public static String EDITOR_RATE_RESET_STEP                 	        = "<html>Reset Step<br>After Apply</html>" ;
	public static String EDITOR_RATE_LOCAL_INC_STEP                    	    = "Local Step Increment" ;
	public static String EDITOR_RATE_LOCAL_DISABLE_STEP               	    = "Local Disable Step" ;
	public static String EDITOR_RATE_REGISTER_INC_STEP                 	    = "<html>Also increment<br>to Register</html>" ;
	public static String EDITOR_RATE_CONSTRAINT                	            = "Constraints" ;
	public static String EDITOR_RATE_STEP_CHECK                	            = "Step Checks" ;
	public static String EDITOR_RATE_CONSTRAINT_SETUP           	        = "Setup Constraints" ;
	public static String EDITOR_RATE_STEP_CHECK_SETUP           	        = "Setup Step Checks" ;

	public static String EDITOR_ADJUSTMENT_CHECK_MANAGE         	        = "Step Checks" ;
	public static String EDITOR_ADJUSTMENT_CONSTRAINT_MANAGE               	= "Constraints" ;

	public static String EDITOR_TIMESLOT_TITLE                 	            = "Slots" ;
	public static String EDITOR_TIMESLOT_SCALE_HINTS                        = "Scroll this ruler to change the scale of time slots ( grid : %grid% )" ;

	public static String EDITOR_TIMESLOT_ADD                    	        = "Add Time Slot" ;
	public static String EDITOR_LOGICSLOT_ADD                    	        = "Add Logic Slot" ;
	public static String EDITOR_TIMESLOT_REMOVE                 	        = "Remove Time Slot" ;
	public static String EDITOR_LOGICSLOT_REMOVE                      	    = "Remove Logic Slot" ;

	public static String EDITOR_TIMESLOT_CONFIG_TIME            	        = "Set Absolute Time" ;
	public static String EDITOR_TIMESLOT_CONFIG_TIME_START      	        = "Period Start" ;
	public static String EDITOR_TIMESLOT_CONFIG_TIME_END        	        = "Period End" ;
	public static String EDITOR_TIMESLOT_CONFIG_CUTMODE         	        = "Set Cut Mode" ;
	public static String EDITOR_TIMESLOT_CONFIG_PATHMODE        	        = "Set Path Mode" ;
	public static String EDITOR_TIMESLOT_CONFIG_PERIOD_MODE     	        = "Set Period Mode" ;
	public static String EDITOR_TIMESLOT_CONFIG_PERIOD_SINGLE               = "Single Period" ;
	public static String EDITOR_TIMESLOT_CONFIG_PERIOD_DUAL                 = "Dual Period" ;
	public static String EDITOR_TIMESLOT_CONFIG_COLOR           	        = "Set Color" ;
	public static String EDITOR_TIMESLOT_CONFIG_MOVE_UP         	        = "Move Up" ;
	public static String EDITOR_TIMESLOT_CONFIG_MOVE_DOWN       	        = "Move Down" ;
	public static String EDITOR_TIMESLOT_PRESET                 	        = "Add Presets" ;
	public static String EDITOR_TIMESLOT_SAVE_PRESET            	        = "Save As Preset" ;
	public static String EDITOR_TIMESLOT_SAVE_PRESET_OVERWRITE  	        = "Preset exists, over write ?" ;
	/**
	 * The "\n" is a real newline in the value, so the %msg% part appears on its own line below the
	 * fixed text.
	 */
	public static String EDITOR_TIMESLOT_SAVE_PRESET_ERROR_WRITE_FILE       = "Error occurs when saving timeslot preset.\n%msg%" ;
	public static String EDITOR_TIMESLOT_SAVE_PRESET_COMPLETED  	        = "Save Completed" ;

	public static String EDITOR_LOGICSLOT_PRESET                          	= "Add Presets" ;
	public static String EDITOR_LOGICSLOT_SAVE_PRESET                     	= "Save As Preset" ;
	public static String EDITOR_LOGICSLOT_SAVE_PRESET_OVERWRITE             = "Preset exists, over write ?" ;
	public static String EDITOR_LOGICSLOT_SAVE_PRESET_ERROR_WRITE_FILE      = "Error occurs when saving logicslot preset.\n%msg%" ;
	public static String EDITOR_LOGICSLOT_SAVE_PRESET_COMPLETED             = "Save Completed" ;
	
	public static String EDITOR_TESTER_PROFILE                  	        = "Use Profile" ;
	public static String EDITOR_TESTER_PROFILE_SELECT           	        = "Select Profile" ;
	public static String EDITOR_TESTER_ENTRY                    	        = "Entry Date / Time" ;
	public static String EDITOR_TESTER_PAYMENT                  	        = "Payment Date / Time" ;
	public static String EDITOR_TESTER_DEBUG_TITLE              	        = "Debug" ;
	public static String EDITOR_TESTER_DEBUG_ENABLE             	        = "View Calculation Step Debug" ;
	public static String EDITOR_TESTER_DEBUG_STEP_SAVE         	            = "Save Debug Steps as Text" ;
	public static String EDITOR_TESTER_DEBUG_RESULT_SAVE                    = "Save Calculation Result as JPEG" ;
	public static String EDITOR_TESTER_DEBUG_RESULT_PRINT          	        = "Print Calculation Result" ;
	public static String EDITOR_TESTER_DEBUG_STEP_SAVE_FAIL     	        = "Fail to save Debug Step." ;
	public static String EDITOR_TESTER_DEBUG_RESULT_SAVE_WARNING            = "Can't save JPEG for calculation over 31 days, image is too large to save." ;
	public static String EDITOR_TESTER_DEBUG_RESULT_SAVE_FAIL               = "Fail to save Image." ;
	public static String EDITOR_TESTER_DEBUG_TIP                            = "Enable DebugMode will slow down the calculating process." ;

	public static String EDITOR_TESTER_CALCULATOR_TITLE                	    = "Tariff Calculator" ;
	public static String EDITOR_TESTER_CALCULATE                	        = "Calculate" ;

	public static String EDITOR_TESTER_CALCULATE_RESULT         	        = "Calculation Result" ;

	public static String EDITOR_TESTER_CALCULATE_DEBUG_STEP     	        = "Calculation Step Debug" ;

	public static String EDITOR_TESTER_CALCULATE_COUPON         	        = "Insert Coupon" ;
	public static String EDITOR_TESTER_CALCULATE_COUPON_ADD     	        = "Add Coupon" ;
	public static String EDITOR_TESTER_CALCULATE_COUPON_CLEAR               = "Clear Coupon" ;
	public static String EDITOR_TESTER_CALCULATE_COUPON_TITLE1          	= "Coupon Type" ;
	public static String EDITOR_TESTER_CALCULATE_COUPON_TITLE2          	= "Coupon Value" ;
	public static String EDITOR_TESTER_CALCULATE_COUPON_TITLE3          	= "Reload Value" ;
	public static String EDITOR_TESTER_CALCULATE_COUPON_TIME_TTT            = "Input discount minutes" ;
	public static String EDITOR_TESTER_CALCULATE_COUPON_CASH_TTT            = "Input discount amount" ;
	public static String EDITOR_TESTER_CALCULATE_COUPON_DAILY_TIME_TTT      = "Input reload minutes" ;

	public static String EDITOR_TESTER_CALCULATE_EX_SLOT     	            = "Insert Exclusive Slot" ;
	public static String EDITOR_TESTER_CALCULATE_EX_SLOT_ADD                = "Add Exclusive Slot" ;
	public static String EDITOR_TESTER_CALCULATE_EX_SLOT_CLEAR              = "Clear Exclusive Slot" ;
	public static String EDITOR_TESTER_CALCULATE_EX_SLOT_RESET_COUNTER      = "Reset StepCounter after applied" ;
	public static String EDITOR_TESTER_CALCULATE_EX_SLOT_APPLY_ADJ          = "Apply in Adjustments" ;
	public static String EDITOR_TESTER_CALCULATE_EX_SLOT_TITLE1        	    = "Slot Start" ;
	public static String EDITOR_TESTER_CALCULATE_EX_SLOT_TITLE2        	    = "Slot End" ;
	public static String EDITOR_TESTER_CALCULATE_EX_SLOT_TITLE3        	    = "Slot Mode" ;
	public static String EDITOR_TESTER_CALCULATE_EX_SLOT_TITLE4        	    = "Apply Mode" ;
	public static String EDITOR_TESTER_CALCULATE_EX_SLOT_MODE1              = "Default Excluded" ;
	public static String EDITOR_TESTER_CALCULATE_EX_SLOT_MODE2              = "Default Included" ;
	public static String EDITOR_TESTER_CALCULATE_EX_SLOT_TABLE1             = "Start Type" ;
	public static String EDITOR_TESTER_CALCULATE_EX_SLOT_TABLE2             = "Start Time" ;
	public static String EDITOR_TESTER_CALCULATE_EX_SLOT_TABLE3             = "End Type" ;
	public static String EDITOR_TESTER_CALCULATE_EX_SLOT_TABLE4             = "End Time" ;

	public static String EDITOR_TESTER_CALCULATE_PROFILE_NOT_SELECTED       = "Profile not selected." ;
	public static String EDITOR_TESTER_CALCULATE_PROFILE_TIME_CHECK         = "Check the time input." ;

	public static String EDITOR_STEP_CHECK_TITLE                 	        = "Step Check" ;
	public static String EDITOR_STEP_CHECK_MODE                  	        = "Check Mode : " ;

	public static String EDITOR_CONDITION_TITLE                 	        = "Condition" ;
	/**
	 * The numeric suffixes _0 to _4 let callers fetch the column heads in a loop with
	 * getText("EDITOR_CONDITION_TITLE_", i). EDITOR_CONDITION_TITLE has no suffix and can never be
	 * reached that way.
	 */
	public static String EDITOR_CONDITION_TITLE_0               	        = "Logic" ;
	public static String EDITOR_CONDITION_TITLE_1               	        = "Field" ;
	public static String EDITOR_CONDITION_TITLE_2               	        = "Comparator" ;
	public static String EDITOR_CONDITION_TITLE_3               	        = "Value" ;
	public static String EDITOR_CONDITION_TITLE_4               	        = "Add / Remove" ;

	public static String EDITOR_EXECUTION_TITLE                     	    = "Execution" ;
	/**
	 * Same numbering scheme as the condition heads: getText("EDITOR_EXECUTION_TITLE_", 1) builds
	 * the name EDITOR_EXECUTION_TITLE_1 and returns "Action".
	 */
	public static String EDITOR_EXECUTION_TITLE_0               	        = "Field" ;
	public static String EDITOR_EXECUTION_TITLE_1               	        = "Action" ;
	public static String EDITOR_EXECUTION_TITLE_2               	        = "Value" ;
	public static String EDITOR_EXECUTION_TITLE_3               	        = "Add / Remove" ;

	public static String EDITOR_PROFILE_NEW_CONFIRM_TITLE          	        = "New Profile" ;
	public static String EDITOR_PROFILE_NEW_CONFIRM                          = "Discard editing Profile ?" ;
	public static String EDITOR_PROFILE_OPEN_CONFIRM_TITLE         	        = "Open Profile" ;
	public static String EDITOR_PROFILE_OPEN_CONFIRM                	        = "Discard editing Profile ?" ;
	public static String EDITOR_PROFILE_OPEN_PASSWORD               	    = "Input password :" ;
	public static String EDITOR_PROFILE_OPEN_ERROR_TITLE           	        = "Open Profile" ;
	public static String EDITOR_SPECIAL_DAY_CONFIRM_TITLE          	        = "Special Days" ;
	public static String EDITOR_SPECIAL_DAY_CONFIRM                	        = "Discard editing Profile ?" ;
	public static String EDITOR_TESTER_CONFIRM_TITLE                	    = "Simulation" ;
	public static String EDITOR_TESTER_CONFIRM                	            = "Discard editing Profile ?" ;

	public static String EDITOR_PROFILE_SAVE_NO_PROGRAM             	    = "No Program available" ;
	public static String EDITOR_PROFILE_SAVE_NO_DAY_TYPE            	    = "Available Day Type not selected" ;
	public static String EDITOR_PROFILE_SAVE_ERROR_CAR_PARK_NAME    	    = "Invalid input at Car Park Title" ;
	public static String EDITOR_PROFILE_SAVE_ERROR_PREV_EFFECTIVE_DATE 	    = "Effective Date on or eariler than today" ;
	public static String EDITOR_PROFILE_SAVE_ERROR_FILE_EXISTS      	    = "Profile exists, over write ?" ;
	public static String EDITOR_PROFILE_SAVE_ERROR_WRITE_FILE       	    = "Error occurs when saving tariff profile.\n%msg%" ;
	public static String EDITOR_PROFILE_SAVE_COMPLETED              	    = "Save Completed" ;

	public static String EDITOR_PROFILE_SAVE_TITLE              	        = "Save Profile" ;
	public static String EDITOR_PROFILE_OPEN_TITLE              	        = "Open Profile" ;

	public static String EDITOR_SPECIAL_DAY_ADD                	            = "Add" ;
	public static String EDITOR_SPECIAL_DAY_EDIT               	            = "Edit" ;
	public static String EDITOR_SPECIAL_DAY_REMOVE             	            = "Remove" ;
	public static String EDITOR_SPECIAL_DAY_IMPORT_ICS         	            = "Import ICS" ;
	public static String EDITOR_SPECIAL_DAY_TITLE1             	            = "Date" ;
	public static String EDITOR_SPECIAL_DAY_TITLE2             	            = "Type" ;
	public static String EDITOR_SPECIAL_DAY_TITLE3             	            = "Description" ;
	public static String EDITOR_SPECIAL_DAY_TITLE4             	            = "Description" ;
	public static String EDITOR_SPECIAL_DAY_ADD_TITLE          	            = "Add Special Day" ;
	public static String EDITOR_EPSCIAL_DAY_EDIT_TITLE         	            = "Edit Special Day" ;
	public static String EDITOR_SPECIAL_DAY_REMOVE_MESSAGE     	            = "Confirm remove the selected row(s)" ;
	public static String EDITOR_SPECIAL_DAY_REMOVE_TITLE       	            = "Remove Special Day" ;
	public static String EDITOR_SPECIAL_DAY_SAVE               	            = "Save Special Day" ;
	public static String EDITOR_SPECIAL_DAY_SAVE_ERROR         	            = "Error occurs when saving special days." ;
	public static String EDITOR_SPECIAL_DAY_IMPORT_ICS_ERROR   	            = "Error occurs when importing ICS file." ;

	/**
	 * These five copy the shared clipboard labels when this class initializes. That makes them
	 * caption entries here, so a language file can override them, and loadLanguageTemplate then
	 * writes them back to CommonUILanguage.
	 */
	public static String CLIPBOARD_POPUP_LABEL_0                            = CommonUILanguage.CLIPBOARD_POPUP_LABEL_CUT ;
	public static String CLIPBOARD_POPUP_LABEL_1                            = CommonUILanguage.CLIPBOARD_POPUP_LABEL_COPY ;
	public static String CLIPBOARD_POPUP_LABEL_2                            = CommonUILanguage.CLIPBOARD_POPUP_LABEL_PASTE ;
	public static String CLIPBOARD_POPUP_LABEL_3                            = CommonUILanguage.CLIPBOARD_POPUP_LABEL_DELETE ;
	public static String CLIPBOARD_POPUP_LABEL_4                            = CommonUILanguage.CLIPBOARD_POPUP_LABEL_SELECT_ALL ;

	/**
	 * An ordinary caption field with an empty default. Like every other entry it is written to
	 * templates, and a non-empty file value replaces it.
	 */
	public static String DUMMY                                              = "" ;
	
	/**
	 * Every declared field of this class, private ones included. Finals and non-String types are
	 * filtered out at each use rather than here, and reflection returns the array in no particular
	 * order.
	 */
	private static Field[] fields ;
	
	static {
		// When the class lookup fails, fields stays null and all three methods become no-ops:
		// getText returns "", and load and gen return without touching anything.
		fields = null ;
		try {
			// Loads this same class by name from CLASS. That lookup succeeds only while CLASS
			// matches the class's real package and name.
			fields = Class.forName (CLASS).getDeclaredFields () ;
		} catch (Exception e) {
			fields = null ;
		}
	}
	
	// Looks up the caption field named prefix + index via reflection
	public static String getText (
		String prefix ,
		int index
	) {
		// Without the reflected fields no caption can be found, so the method answers with an
		// empty string rather than throwing.
		if (null == fields) return "" ;
		
		// The index is appended as decimal text, so prefix "CLIPBOARD_POPUP_LABEL_" with index 2
		// builds "CLIPBOARD_POPUP_LABEL_2". A negative index adds a minus sign and can match no
		// field.
		prefix += index ;
		
		// A linear scan over all declared fields on each call; the first field whose name equals
		// the built name wins.
		for (Field f : fields) {
			// Only static non-final String fields count as captions, which skips the final CLASS
			// constant and the fields array. This filter must stay the same in getText, loadLanguageTemplate and
			// genLanguageTemplate so that written and loaded names match.
			if (Modifier.isStatic (f.getModifiers ())) {
				if (!Modifier.isFinal (f.getModifiers ()) && String.class == f.getType ()) {
					if (f.getName ().equals (prefix)) {
						try {
							// For a static field, Field.get ignores its object argument, so the
							// String class passed here has no effect. The current value is
							// returned, including any value replaced by loadLanguageTemplate.
							return (String) f.get (Class.forName ("java.lang.String")) ;
						} catch (Exception e) {
							// An access failure yields the same empty string as an unknown name,
							// so callers cannot tell the two cases apart.
							return "" ;
						}
					}
				}
			}
		}
		// Reached when no caption has the built name, for example
		// getText("EDITOR_CONDITION_TITLE_", 5).
		return "" ;
	}

	// Overrides the captions with the entries found in the language file
	public static void loadLanguageTemplate (
		String lang
	) {
		// No fields means nothing to map file entries onto, so the method leaves every caption as
		// it is.
		if (null == fields) return ;

		try {
			// The path is relative and so resolves against the working directory. lang "Eng" opens
			// db/TariffLanguage_eng.txt. A null lang throws a NullPointerException here, which the
			// last catch logs.
			CaptionFile cap = new CaptionFile (new File ("db/TariffLanguage_"+ lang.toLowerCase () +".txt")) ;
			
			for (Field f : fields) {
				if (Modifier.isStatic (f.getModifiers ())) {
					if (!Modifier.isFinal (f.getModifiers ()) && String.class == f.getType ()) {
						// Each caption field is looked up by its exact field name, so the file's
						// keys must match those names, as genLanguageTemplate writes them.
						String capStr = cap.get (f.getName ()) ;
						// An entry of "[NULL]" or an empty string leaves the current value in
						// place. Only non-empty values replace a caption, so a partial file
						// overrides just the keys it fills in.
						if (!"[NULL]".equals (capStr)) {
							if (!"".equals (capStr)) {
								// Replaces the static value in place, so later reads of the field
								// and later getText calls see the new text. Strings copied from
								// these fields before this point keep the old text.
								f.set (Class.forName ("java.lang.String") , capStr) ;
								// One log record per replaced caption, with the field name and its
								// new text.
								TariffCalculator.debug.log (9 , "Loading language : "+ f.getName () +" = "+ capStr) ;
							}
						}
					}
				}
			}
			
			// Runs after the loop so file values for CLIPBOARD_POPUP_LABEL_0 to _4 reach the
			// shared labels. Without file entries, this writes back the values copied when this
			// class was initialized.
			CommonUILanguage.CLIPBOARD_POPUP_LABEL_CUT        = CLIPBOARD_POPUP_LABEL_0 ;
			CommonUILanguage.CLIPBOARD_POPUP_LABEL_COPY       = CLIPBOARD_POPUP_LABEL_1 ;
			CommonUILanguage.CLIPBOARD_POPUP_LABEL_PASTE      = CLIPBOARD_POPUP_LABEL_2 ;
			CommonUILanguage.CLIPBOARD_POPUP_LABEL_DELETE     = CLIPBOARD_POPUP_LABEL_3 ;
			CommonUILanguage.CLIPBOARD_POPUP_LABEL_SELECT_ALL = CLIPBOARD_POPUP_LABEL_4 ;
			
			// Reached only after every field and the clipboard labels have been processed.
			cap.close () ;
			cap = null ;
			
		} catch (FileNotFoundException fnfe) {
			// Failures are logged and not rethrown, so a missing or unreadable file leaves the
			// captions as they were. Fields already replaced before a failure keep their new
			// values, and the clipboard push-back is not reached.
			TariffCalculator.debug.log (fnfe) ;
		} catch (IOException ioe) {
			TariffCalculator.debug.log (ioe) ;
		} catch (Exception e) {
			TariffCalculator.debug.log (e) ;
		}
	}
	
	// Writes all current captions to the language file as name=value lines
	public static void genLanguageTemplate (
		String lang
	) throws Exception {
		
		// With no reflected fields the method returns before creating or changing any file.
		if (null == fields) return ;

		// Lower-casing the name gives the same path as loadLanguageTemplate, so a template
		// generated for "ENG" is the one a later load of "Eng" reads.
		lang     =  lang.toLowerCase () ;
		File   file  =  new File ("db/TariffLanguage_"+ lang +".txt") ;
		// LANG is set before the field loop, so the template records the new language name in its
		// LANG= line. A later load of that file restores the same name.
		LANG         =  StringTool.firstLetterUpperCase (lang) ;

		// The header starts with "#", followed by a blank line. Lines end in CRLF. The header call
		// uses the two-argument form; each caption line after it passes true.
		FileOperation.writeFile (file , "# Language for "+ CLASS +"\r\n\r\n") ;
		for (Field f : fields) {
			if (Modifier.isStatic (f.getModifiers ())) {
				if (!Modifier.isFinal (f.getModifiers ()) && String.class == f.getType ()) {
					// One name=value line per caption field, in reflection order, using the
					// current values. A template generated after a load therefore holds the loaded
					// text, not the English defaults. Reflection or write errors propagate to the
					// caller.
					FileOperation.writeFile (file , f.getName () +"="+ f.get (Class.forName ("java.lang.String")) +"\r\n" , true) ;
				}
			}
		}
	}
}
