package dksh;

/**
 * Catalogues that DeviceType groups its devices by; DeviceTool and TestDevice build one device
 * menu per filtered catalogue.
 **/
public enum DeviceCatalogue {
	
	/**
	 * Order matters: the filtered getters skip the first filter catalogues in this order.
	 */
	PRINTER("Printer"),
	CONTROL("Control"),
	DISPLAY("Display"),
	CARD_READER("Card Reader"),
	MISC("Misc"),
	CARD_DISPENSER("Card Dispenser"),
	LOCK_PLATE("Lock Plate"),
	LED_DISPLAY("LED Display");
	
	private final String tag;
	// Number of leading catalogues skipped by the filtered getters
	private static int filter = 0;
	
	DeviceCatalogue(String tag){
		this.tag = tag;
	}
	
	public String getTag(){
		return tag;
	}
	
	public static String[] getFilteredTags(){
		// With filter 0 both getters return all eight catalogues in declaration order; filter 2
		// would drop PRINTER and CONTROL.
		final String[] tags = new String[DeviceCatalogue.values().length - filter];
		for(int i = 0; i < tags.length; i++) tags[i] = DeviceCatalogue.values()[i + filter].getTag();
		return tags;
	}
	
	public static DeviceCatalogue[] getFilteredEnum(){
		final DeviceCatalogue[] cata = new DeviceCatalogue[DeviceCatalogue.values().length - filter];
		System.arraycopy(DeviceCatalogue.values(), filter, cata, 0, cata.length);
		return cata;
	}
	
}
