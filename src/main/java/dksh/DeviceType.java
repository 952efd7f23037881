/*
 * Lists the known device models, each tied to a DeviceCatalogue group, a tag string, a
 * default-enabled flag, a testable flag and an optional class reflection string. The static
 * lookups scan values() in declaration order. getEnum resolves a tag or constant name, and the
 * filtered getters select by catalogue, by testable flag, or by skipping the first filter entries.
 * getTestableEnum returns an array built once when the enum class initializes, so declaration
 * order decides both the result order and which entries the filter skips.
 */
package dksh;

import java.util.ArrayList;

/**
* Registry file of Device Type, including type identifier,
* default status, filter status and testable status 
**/
public enum DeviceType {
	
	/**
	 * Two-argument entries get defaultEnabled false, testable true and no class reflection;
	 * four-argument entries set both flags, and only OCTOPUS_READER uses the three-argument form
	 * that sets the reflection string.
	 */
	EPSON_BAT500(DeviceCatalogue.PRINTER, "EpsonBAT500"),
	VIRTUAL_PRINTER(DeviceCatalogue.PRINTER, "VirtualPrinter", true, false),
	IO_BOARD(DeviceCatalogue.CONTROL, "IOboard"),
	VIRTUAL_IO_BOARD(DeviceCatalogue.CONTROL, "VirtualIOboard", true, false),
	LCD_SCREEN_TEXT_4(DeviceCatalogue.DISPLAY, "LcdScreenText4"),
	OCTOPUS_READER(DeviceCatalogue.CARD_READER, "OctopusReader", "OctopusReader"),
	MACAUPASS_READER(DeviceCatalogue.CARD_READER, "MacauPassReader"),
	QUICKPASS_READER(DeviceCatalogue.CARD_READER, "QuickPassReader"),
	LINK_MIFARE_READER(DeviceCatalogue.CARD_READER, "LinkMifareReader", true, true),
	MIFARE_READER_WRITER(DeviceCatalogue.CARD_READER, "MifareReadWriter"),
	KYT3XXX(DeviceCatalogue.CARD_READER, "KYT3xxx"),
	OSI_SENSE_XG(DeviceCatalogue.CARD_READER, "OsiSenseXG"),
	UMF_ICODE_READER(DeviceCatalogue.CARD_READER, "UmfIcode"),
	BARCODE_READER(DeviceCatalogue.CARD_READER, "BarcodeReader"),
	MAGTEK_CREDIT_CARD_READER(DeviceCatalogue.CARD_READER, "MagtekCreditCardReader"),
	KHT2XXX_DISPENSER(DeviceCatalogue.CARD_DISPENSER, "KHT2xxxDispenser"),
	SNP42X_LOCKPLATE(DeviceCatalogue.LOCK_PLATE, "SNP42xLockPlate"),
	VIRTUAL_READER(DeviceCatalogue.CARD_READER, "VirtualCardReader", true, false),
	KEYTYPE_CREDIT_CARD_READER(DeviceCatalogue.CARD_READER, "KeyTypeCreditCardReader", true, true),
	BBPOS_CARD_READER(DeviceCatalogue.CARD_READER, "BBposReader", true, true),
	LCD_SCREEN_WD304(DeviceCatalogue.DISPLAY, "WD-304"),
	SUPERCOM_LED(DeviceCatalogue.LED_DISPLAY, "SuperCom LED", true, true),
	CENTERM_LED(DeviceCatalogue.LED_DISPLAY, "CenterM LED", true, true),
	WEB_SCREEN(DeviceCatalogue.DISPLAY, "WebScreen", true, false),
	SCREEN_LAYOUT(DeviceCatalogue.DISPLAY, "ScreenLayout", true, false),
	FILE_OUTPUT_LED(DeviceCatalogue.LED_DISPLAY, "File Output LED", true, false),
	WEBSOCKET_OUTPUT_LED(DeviceCatalogue.LED_DISPLAY, "WebSocket Output LED", true, false),
	DATABASE_OUTPUT_LED(DeviceCatalogue.LED_DISPLAY, "Database Output LED", true, false),
	MIFARE_READER(DeviceCatalogue.CARD_READER, "MifareReader"),
	RECYCLE_MIFARE_READER(DeviceCatalogue.CARD_READER, "RecycleMifareReader"),
	IPASS_READER(DeviceCatalogue.CARD_READER, "iPassReader"),
	TAGMASTER_PASSMAN(DeviceCatalogue.CARD_READER, "TagMasterPassman"),
	INFRARED_READER(DeviceCatalogue.CARD_READER, "InfraredReader"),
	QR_READER(DeviceCatalogue.CARD_READER, "QRcodeReader"),
	SERIAL_PLAINTEXT_READER(DeviceCatalogue.CARD_READER, "SerialPlainTextReader"),
	BIXOLON_SRP350(DeviceCatalogue.PRINTER, "BixolonSRP350"),
	BIXOLON_SRP350II(DeviceCatalogue.PRINTER, "BixolonSRP350II"),
	STAR_TSP100(DeviceCatalogue.PRINTER, "StarTSP100"),
	EPSON_TM_T88(DeviceCatalogue.PRINTER, "EpsonTMT88"),
	BULLZIP_PDF(DeviceCatalogue.PRINTER, "BullzipPDFPrinter"),
	PMS3000_DUMMY(DeviceCatalogue.PRINTER, "PMS3000Dummy"),
	SONBEST_SENSOR(DeviceCatalogue.MISC, "SonBestSensor"),
	POS_CASH_DRAWER(DeviceCatalogue.MISC, "PosCashDrawer", true, true),
	KEY_PAD(DeviceCatalogue.MISC, "KeyPad", true, true),
	PROMAG_KEYBOARD(DeviceCatalogue.MISC, "ProMagKeyboard", true, true);

	private final DeviceCatalogue catalogue;
	private final String tag;
	private final boolean defaultEnabled;
	private final boolean testable;
	/**
	 * Null for every entry built without the three-argument constructor, so callers of
	 * getClassReflection must handle null.
	 */
	private final String classReflection;
	// Number of leading types skipped by the filtered getters
	private static int filter = 0;
	private static final DeviceType[] testableTypes;
	
	// Static block for initialization of DeviceType testable array
	static{
		ArrayList<DeviceType> testableTypesArray = new ArrayList<> ();
		for(int i = 0; i < DeviceType.values().length; i++){
			if(DeviceType.values()[i].testable) testableTypesArray.add(DeviceType.values()[i]);
		}
		testableTypes = testableTypesArray.toArray(new DeviceType[testableTypesArray.size()]);
	}
	
	/**
	 * Defaults to not enabled by default, testable, and no class reflection.
	 */
	DeviceType(DeviceCatalogue catalogue, String tag){
		this(catalogue, tag, false, true, null);
	}
	
	DeviceType(DeviceCatalogue catalogue, String tag, String classReflection){
		this(catalogue, tag, false, true, classReflection);
	}
	
	DeviceType(DeviceCatalogue catalogue, String tag, boolean defaultEnabled, boolean testable){
		this(catalogue, tag, defaultEnabled, testable, null);
	}

	DeviceType(DeviceCatalogue catalogue, String tag, boolean defaultEnabled, boolean testable, String classReflection){
		this.catalogue = catalogue;
		this.tag = tag;
		this.defaultEnabled = defaultEnabled;
		this.testable = testable;
		this.classReflection = classReflection;
	}
	
	public String getTag(){
		return tag;
	}
	
	public String getClassReflection(){
		return classReflection;
	}
	
	public boolean isDefaultEnabled(){
		return defaultEnabled;
	}
	
	public boolean isTestable(){
		return testable;
	}
	
	public DeviceCatalogue getCatalogue(){
		return catalogue;
	}
	
	public static String[] getTags(){
		final String[] tags = new String[DeviceType.values().length];
		for(int i = 0; i < tags.length; i++) tags[i] = DeviceType.values()[i].getTag();
		return tags;
	}
	
	/**
	 * Skips the first filter constants by ordinal; with filter at 0 the result equals getTags(),
	 * and filter must stay between 0 and values().length or the array size goes negative.
	 */
	public static String[] getFilteredTags(){
		final String[] tags = new String[DeviceType.values().length - filter];
		for(int i = 0; i < tags.length; i++) tags[i] = DeviceType.values()[i + filter].getTag();
		return tags;
	}
	
	/**
	 * Ignores filter and keeps only constants whose catalogue equals the argument; a null argument
	 * matches none and yields an empty array.
	 */
	public static String[] getFilteredTags(DeviceCatalogue catalogue){
		ArrayList<String> devs = new ArrayList<> ();
		for(int i = 0; i < DeviceType.values().length; i++) if(
			DeviceType.values()[i].catalogue.equals(catalogue)
		) devs.add(DeviceType.values()[i].getTag());
		return devs.toArray(new String[devs.size()]);
	}
	
	/**
	* Retrieve Enum DeviceType based on assigned tag.
	* Will return null if no tag or DeviceType identifier is found
	**/
	public static DeviceType getEnum(String tag){
		// Each constant is checked against its tag first, then its constant name, so both
		// "VirtualPrinter" and "VIRTUAL_PRINTER" return VIRTUAL_PRINTER; a null tag matches
		// nothing and falls through to null.
		for(int i = 0; i < DeviceType.values().length; i++){
			if(DeviceType.values()[i].getTag().equals(tag)) return DeviceType.values()[i];
			if(DeviceType.values()[i].toString().equals(tag)) return DeviceType.values()[i];
		}
		return null;
	}
	
	public static DeviceType[] getFilteredEnum(){
		final DeviceType[] tags = new DeviceType[DeviceType.values().length - filter];
		// Copies from ordinal filter onward, so filter 2 would drop EPSON_BAT500 and
		// VIRTUAL_PRINTER and keep the rest in order.
		System.arraycopy(DeviceType.values(), filter, tags, 0, tags.length);
		return tags;
	}
	
	public static DeviceType[] getFilteredEnum(DeviceCatalogue catalogue){
		ArrayList<DeviceType> devs = new ArrayList<> ();
		for(int i = 0; i < DeviceType.values().length; i++) if(
			DeviceType.values()[i].catalogue.equals(catalogue)
		) devs.add(DeviceType.values()[i]);
		return devs.toArray(new DeviceType[devs.size()]);
	}
	
	/**
	 * Both conditions must hold, for example CARD_READER with testable false yields only
	 * VIRTUAL_READER, while CARD_READER with testable true yields every other card reader.
	 */
	public static DeviceType[] getFilteredEnum(DeviceCatalogue catalogue, boolean testable){
		ArrayList<DeviceType> devs = new ArrayList<> ();
		for(int i = 0; i < DeviceType.values().length; i++) if(
			DeviceType.values()[i].catalogue.equals(catalogue) &&
			DeviceType.values()[i].testable == testable
		) devs.add(DeviceType.values()[i]);
		return devs.toArray(new DeviceType[devs.size()]);
	}
	
	/**
	 * Returns the shared array built in the static block, so a caller writing into it changes what
	 * every later caller sees.
	 */
	public static DeviceType[] getTestableEnum(){
		return testableTypes;
	}
	
}
