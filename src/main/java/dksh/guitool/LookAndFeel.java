package dksh.guitool;

import java.awt.Component;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.Enumeration;

import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.util.OS;

/**
 * Look and feel settings shared by every window of the program, and the main window that dialogs
 * are shown over.
 */
public class LookAndFeel {

	/**
	 * The main window of the running program; dialogs are centred over it. Programs set it once
	 * their main frame exists; null centres dialogs on the screen.
	 */
	public static Component MAINUI = null;

	/**
	 * Font families of a standard Windows installation.
	 */
	private static final String[] WINDOWS_FONTS = { "Arial", "Arial Black", "Calibri", "Cambria", "Comic Sans MS",
			"Consolas", "Courier New", "Georgia", "Impact", "Lucida Console", "Microsoft JhengHei", "Microsoft YaHei",
			"MingLiU", "PMingLiU", "Segoe UI", "SimHei", "SimSun", "Tahoma", "Times New Roman", "Trebuchet MS",
			"Verdana" };

	/**
	 * Font families of the Linux image the boxes run (kernel 3.0.0).
	 */
	private static final String[] LINUX_FONTS = { "AR PL UMing HK", "AR PL UMing TW", "DejaVu Sans",
			"DejaVu Sans Mono", "DejaVu Serif", "Dialog", "DialogInput", "Monospaced", "SansSerif", "Serif",
			"WenQuanYi Zen Hei" };

	/**
	 * Name of the running operating system, as Java reports it (for example "Windows 7" or "Linux").
	 */
	public static String getOS() {
		// The empty default keeps the result non-null for callers such as getLinuxFonts.
		return System.getProperty("os.name", "");
	}

	/**
	 * Sets the platform look and feel where it is Windows, else the cross-platform one.
	 */
	public static void setDefault() {
		try {
			if (OS.isWindows())
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			else
				UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
		} catch (Exception e) {
			// On failure the error is logged and the look and feel in use stays.
			Debug.setLog(DebugItem.UTIL, e);
		}
	}

	/**
	 * The default look and feel with a plain (not bold) font in every component, for the main
	 * program screens.
	 */
	public static void setMainDefault() {
		setDefault();
		// This runs after setDefault, so it rewrites the fonts of the look and feel just set.
		Enumeration<Object> keys = UIManager.getDefaults().keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Object value = UIManager.get(key);
			// Only FontUIResource values are replaced. The new value is again a FontUIResource, so
			// a later look and feel switch can still replace it.
			if (value instanceof FontUIResource) {
				Font font = (FontUIResource) value;
				// Family and size are kept. Only the style becomes plain, so a bold 12 point font
				// becomes a plain 12 point one.
				UIManager.put(key, new FontUIResource(font.getFamily(), Font.PLAIN, font.getSize()));
			}
		}
	}

	/**
	 * Font families to offer for a Windows screen: the installed families when running on Windows.
	 */
	public static String[] getWindowsFonts() {
		// The font list is read from the local graphics environment, so it reflects this machine.
		if (OS.isWindows())
			return GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		// A copy is returned so callers cannot change the shared list.
		return WINDOWS_FONTS.clone();
	}

	/**
	 * Font families to offer for a Linux screen of the given system (for example "Linux:3.0.0"):
	 * the installed families when running on Linux.
	 */
	public static String[] getLinuxFonts(String os) {
		if (getOS().toLowerCase().contains("linux"))
			return GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		return LINUX_FONTS.clone();
	}
}
