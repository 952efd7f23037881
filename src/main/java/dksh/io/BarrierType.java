/*
 * Lists the supported barrier kinds, each with a display tag, a config file path and, for some, a
 * class name for a config panel; getTags and getEnum convert between the kinds and their tags.
 */
package dksh.io;

public enum BarrierType {
			VIRTUAL("Virtual",			"config/barrier_virtual.xml"),
			MAGNETIC("Magnetic", 		"config/barrier_magnetic.xml",	"dksh.io.gui.MagneticConfig"),
			WEJOIN("WeJoin", 			"config/barrier_wejoin.xml",	"dksh.io.gui.WeJoinConfig"),
			ELKA("Elka",				"config/barrier_elka.xml"),
			SNB_AS32("S&B-AS32",		"config/barrier_as32.xml"),
			/**
			 * Has an empty config path, and like every constant built with the two-argument
			 * constructor it has a null panel.
			 */
			VERSION_3("IOBoard Controlled", ""),
			;
	private final String tag;
	private final String configFile;
	private final String configPanel;
	
	private BarrierType(String tag, String configFile) {
		this.tag = tag;
		this.configFile = configFile;
		this.configPanel = null;
	}
	
	private BarrierType(String tag, String configFile, String configPanel) {
		this.tag = tag;
		this.configFile = configFile;
		this.configPanel = configPanel;
	}
	
	public String getTag() {
		return tag;
	}
	
	public String getConfig() {
		return configFile;
	}
	
	public String getConfigPanel() {
		return configPanel;
	}
	
	public static String[] getTags() {
		String[] tags = new String[values().length];
		for (int i = 0; i < tags.length; i++) {
			tags[i] = values()[i].getTag();
		}
		return tags;
	}
	
	/**
	 * Tries each constant in declaration order, checking exact tag, then exact name, then both
	 * case-insensitively, so "wejoin" returns WEJOIN; anything unmatched falls back to VIRTUAL,
	 * while a null tag passes the first two checks and then throws NullPointerException at the
	 * upper-casing.
	 */
	public static BarrierType getEnum(String tag) {
		for (int i = 0; i < values().length; i++) {
			if (values()[i].getTag().equals(tag))
				return values()[i];
			if (values()[i].toString().equals(tag))
				return values()[i];
			if (values()[i].getTag().toUpperCase().equals(tag.toUpperCase()))
				return values()[i];
			if (values()[i].toString().toUpperCase().equals(tag.toUpperCase()))
				return values()[i];
		}
		return VIRTUAL;
	}
}
