/*
 * Produces a "Ver ..." label for each library folder from a fixed table in updateVersion(String),
 * then from any registered VersionControl, or else "Unknown". When the source folder exists on one
 * fixed developer host, getVersion also finds the newest .java modification date, logs and shows a
 * warning on mismatch, and appends "(Src date)". updateVersion() prints a list of the known
 * folders.
 */
package dksh.util;

import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.guitool.LookAndFeel;

import java.io.File;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.swing.JOptionPane;

public class Version {
	
	/**
	 * Registered controls are asked in insertion order, after the fixed table; nothing removes
	 * them.
	 */
	private static final ArrayList<VersionControl> controls = new ArrayList<VersionControl>();
	
	/** To Upgrade Version: 
	 * updateVersion(/dksh/..) */
	public static String getVersion(String classFolder) {
		
		String version = null;
		
		try {
			// check for date change
			String checkFolder = classFolder;
			// "dksh/io" becomes "src/dksh/io", resolved against the working directory.
			if (!checkFolder.startsWith("src/")) checkFolder = "src/" + checkFolder;
			String hostname = InetAddress.getLocalHost().getHostName().toUpperCase();
			// On any other host, or if the path is missing, version stays null and no comparison
			// or warning happens.
			if (new File(checkFolder).exists() && "DEV-PC.EXAMPLE".equals(hostname)) {
				long versionDate = 0;
				if (new File(checkFolder).isDirectory()) { 
					// Only the folder's direct files count, since lastModified skips
					// subdirectories.
					versionDate = lastModified(versionDate, new File(checkFolder).listFiles());
				} else {
					versionDate = lastModified(versionDate, new File[]{new File(checkFolder)});
				}
				// If no file qualifies, versionDate stays 0 and formats as the epoch day.
				version = readableFormat.format(new Date(versionDate));
			}
		} catch (Exception e) {
			Debug.setLog(DebugItem.UTIL, e);
		}
		
		String setVersion = updateVersion(classFolder);
		try {
			if (null != version) {
				// Any exception, such as from showing the dialog, is swallowed, and the plain "Ver
				// X" text is still returned.
				if (!setVersion.equals(version)) {
					Debug.setLog(DebugItem.UTIL, 6, "please update version of \""+classFolder+"\" to " + version);
					JOptionPane.showMessageDialog(LookAndFeel.MAINUI, "Version of \""+classFolder+"\" found different :\r\n" +
							"Show = " + setVersion + "\r\n" +
							"Source = " + version + "\r\n" +
							"Please update at /dksh/util/Version.java", 
							"Version Check", JOptionPane.WARNING_MESSAGE);
					setVersion += " (Src " + version + ")";
				}
			}
		} catch (Exception e) {}
		
		return "Ver " + setVersion;
	}
	
	/** add a new Version Control if not added yet */
	public static void addControl(VersionControl control) {
		if (!controls.contains(control)) controls.add(control);
	}
	
	/** To Upgrade Version */ 
	public static String updateVersion(String classFolder) {
		// own definition
		if ("dksh/card".equals(classFolder)) return "2021.03.16";
		if ("dksh/fieldnet".equals(classFolder)) return "2020.09.24";
		if ("dksh/io".equals(classFolder)) return "2021.02.05";
		if ("dksh/tariff".equals(classFolder)) return "2021.03.09";
		if ("dksh/webscreen".equals(classFolder)) return "2020.09.30";
		if ("dksh/devtool".equals(classFolder)) return "2021.03.16";
		if ("dksh/terminal".equals(classFolder)) return "2021.02.05";
		// The first control returning non-null wins; updateVersion is called twice on it.
		for (VersionControl control : controls) {
			if (null != control.updateVersion(classFolder)) return control.updateVersion(classFolder);
		}
		return "Unknown";
	}
	
	/**
	 * Returns the largest of compare and the modification times of .java files not starting with
	 * "__"; with compare 0 and times 5 and 9, it returns 9.
	 */
	private static long lastModified(long compare, File[] files) {
		for (File f : files) {
			if (!f.isDirectory() && f.getName().endsWith(".java") 
					&& !f.getName().startsWith("__") 
					&& f.lastModified() > compare) compare = f.lastModified();
		}
		return compare;
	}
	
	/**
	 * "yyyy.MM.dd" matches the fixed version strings, so the equals check in getVersion can
	 * succeed.
	 */
	private static final SimpleDateFormat readableFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.ENGLISH);
	
	public static ArrayList<String> updateVersion() {
		ArrayList<String> vers = new ArrayList<String>();
		System.out.println("[ Library Version ]");
		vers.add(printVersionAndDate("Card Readers", 2, "dksh/card"));
		vers.add(printVersionAndDate("FieldNet", 3, "dksh/fieldnet"));
		vers.add(printVersionAndDate("IO Board", 3, "dksh/io"));
		vers.add(printVersionAndDate("Tariff", 4, "dksh/tariff"));
		vers.add(printVersionAndDate("WebScreen", 3, "dksh/webscreen"));
		System.out.println("\n[ Tools Version ]");
		vers.add(printVersionAndDate("DeviceTool", 3, "dksh/devtool"));
		vers.add(printVersionAndDate("Ultra Terminal", 2, "dksh/terminal"));
		return vers;
	}
	
	public static String printVersionAndDate(String packageName, int tab, String classFolder) {
		String ver = getVersion(classFolder);
		ver = " = " + ver;
		// Each tab is prefixed to line up the output; tab 2 gives "Card Readers\t\t = Ver ...".
		for (int i=0; i<tab; i++) ver = "\t" + ver;
		System.out.println(packageName + ver);
		return packageName + ver;
	}
	
	public static void main(String[] args) {
		try {
			updateVersion();
		} catch (Exception e) {}
		// Exits explicitly so that AWT threads left by any warning dialog don't keep the JVM
		// running.
		System.exit(0);
	}

}
