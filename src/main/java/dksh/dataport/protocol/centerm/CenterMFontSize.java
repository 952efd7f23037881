package dksh.dataport.protocol.centerm;

/**
 * Font Size attribute for custom font size chosen purposely for CENTERM Numeric Display Panel
 */
public enum CenterMFontSize
{
	/** Font size 8 */
	FONT_SIZE_8("8"),
	/** Font size 12 */
	FONT_SIZE_12("12"),
	/** Font size 16 */
	FONT_SIZE_16("16"),
	/** Font size 24 */
	FONT_SIZE_24("24"),
	/** Font size 32 */
	FONT_SIZE_32("32"),
	/** Font size 40 */
	FONT_SIZE_40("40"),
	/** Font size 48 */
	FONT_SIZE_48("48"),
	/** Font size 56 */
	FONT_SIZE_56("56");
	
	private final String tag;

	/**
	 * Constructor for each enumeration
	 * @param tag Font Size parameter
	 */
	CenterMFontSize(String tag)
	{
		this.tag = tag;
	}
	
	/**
	 * Get the parameter for this enumeration
	 * @return parameter for the enumeration
	 */
	public String getTag()
	{
		return tag;
	}
	
	/**
	 * Get CenterMFontSize object from tag or enumeration name
	 * @param tag the parameter
	 * @return the matching CenterMFontSize object, or FONT_SIZE_8 if none matches
	 */
	public static CenterMFontSize getEnum(String tag)
	{
		// Each entry is matched first by its tag, such as "24", then by its constant name, such as
		// "FONT_SIZE_24".
		for(int i=0;i<values().length;i++)
		{
			if(values()[i].getTag().equals(tag)) return values()[i];
			else if(values()[i].toString().equals(tag)) return values()[i];
		}
		// Unknown or null input falls back to the smallest size instead of failing.
		return FONT_SIZE_8;
	}
}
