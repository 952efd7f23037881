package dksh.debug;

/**
 * Debug levels; the ordinal is the level number that Debug.log(level, ...) and the DebugItem
 * show/log levels use (0 always, 9 most verbose). Levels up to DETAIL go to the .csv log,
 * TRACE and RAW to files of their own.
 */
public enum DebugLevel {
	/**
	 * The ordinal is the level number, so inserting or moving a constant shifts every level after
	 * it.
	 */
	SYSTEM("System", "S", ".csv", 10L * 1024 * 1024),
	CRITICAL("Critical", "C", ".csv", 10L * 1024 * 1024),
	ERROR("Error", "E", ".csv", 10L * 1024 * 1024),
	WARNING("Warning", "W", ".csv", 10L * 1024 * 1024),
	EXCEPTION("Exception", "X", ".csv", 10L * 1024 * 1024),
	INFORMATION("Information", "I", ".csv", 10L * 1024 * 1024),
	DETAIL("Detail", "D", ".csv", 10L * 1024 * 1024),
	DEVELOPMENT("Development", "V", ".csv", 10L * 1024 * 1024),
	/**
	 * .csv levels start a new file at 10 MB (10485760 bytes), trace and raw files at 50 MB.
	 */
	TRACE("Trace", "T", ".trace", 50L * 1024 * 1024),
	RAW("Raw", "R", ".raw", 50L * 1024 * 1024);

	/**
	 * With 0 getFilteredEnum returns every level; a higher value drops that many levels from the
	 * start.
	 */
	private static final int filter = 0;

	private final String tag;
	private final String flag;
	private final String extension;
	private final long maxFileSize;

	private DebugLevel(String tag, String flag, String extension, long maxFileSize) {
		this.tag = tag;
		this.flag = flag;
		this.extension = extension;
		this.maxFileSize = maxFileSize;
	}

	public String getTag() {
		return tag;
	}

	/** @return one letter marking the level in log lines */
	public String getFlag() {
		return flag;
	}

	/** @return file name ending of the log file this level is written to */
	public String getExtension() {
		return extension;
	}

	/** @return size from which a new log file is started */
	public long getMaxFileSize() {
		return maxFileSize;
	}

	public static DebugLevel[] getFilteredEnum() {
		// e.g. a filter of 2 would give the 8 levels from ERROR to RAW.
		DebugLevel[] levels = new DebugLevel[values().length - filter];
		System.arraycopy(values(), filter, levels, 0, levels.length);
		return levels;
	}
}
