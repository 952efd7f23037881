package dksh.util;

public class OS {
	
	/** Whether the operating system is MS Windows Series. */
	public static boolean isWindows() {
		// Matches any os.name containing "Windows", such as "Windows 10"; the check is
		// case-sensitive.
		return System.getProperty("os.name").contains("Windows");
	}

}
