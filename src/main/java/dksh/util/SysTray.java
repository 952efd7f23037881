/*
 * Keeps one tray icon and its popup menu in static fields, created lazily by buildTray when first
 * needed by an adder, getter, image switch or message. Menu entries are appended through add or
 * addSeparator, and each quit entry ends the program through a scheduler cancel, device monitor
 * close, debug flush, tray removal and System.exit. setTitle and the image setters should precede
 * first use, since the icon reads the title only when it is created and the images only at
 * creation or on setNormal(boolean).
 */
package dksh.util;

import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.devmon.DeviceMonitor;
import dksh.guitool.LookAndFeel;

import java.awt.GridLayout;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

public class SysTray {

	private static PopupMenu popup;
	private static TrayIcon trayIcon;
	/**
	 * Read only when buildTray creates the icon, so a title set after the icon exists is not
	 * applied to it.
	 */
	public static String trayTitle = null;
	
	/**
	 * Loaded by path relative to the working directory; used at icon creation and on each
	 * setNormal(true).
	 */
	private static Image normal = Toolkit.getDefaultToolkit().getImage("images/tray/tray_car.png");
	private static Image notice = Toolkit.getDefaultToolkit().getImage("images/tray/tray_car_notice.png");
	
	/**
	 * Affects later icon builds and setNormal(true) calls; an icon already on screen keeps its
	 * current image.
	 */
	public static void setNormal(File image) {
		normal = Toolkit.getDefaultToolkit().getImage(image.getAbsolutePath());
	}
	
	public static void setNotice(File image) {
		notice = Toolkit.getDefaultToolkit().getImage(image.getAbsolutePath());
	}
	
	/**
	 * Creates each piece only when missing, so repeated calls reuse them; if adding to the system
	 * tray fails, the error is logged and trayIcon stays set.
	 */
	private static void buildTray() {
		if (null == popup) popup = new PopupMenu();
		if (null == trayIcon) {
			trayIcon = new TrayIcon(normal, trayTitle, popup);
			trayIcon.setImageAutoSize(true);
			try { SystemTray.getSystemTray().add(trayIcon); } 
			catch (Exception e) { Debug.setLog(DebugItem.UTIL, e); }
		}
	}
	
	public static void setTitle(String title) {
		trayTitle = title;
	}
	
	public static void add(SysTrayable trayable) {
		trayable.addToTray();
	}
	
	/**
	 * Does nothing where trays are unsupported; the popup is taken off the icon while the item is
	 * added, then set back.
	 */
	public static void add(MenuItem item){
		if (!isSupported()) return;
		if (null == popup) buildTray();
		trayIcon.setPopupMenu(null);
		popup.add(item);
		trayIcon.setPopupMenu(popup);
	}
	
	public static void addSeparator() {
		if (!isSupported()) return;
		if (null == popup) buildTray();
		trayIcon.setPopupMenu(null);
		popup.addSeparator();
		trayIcon.setPopupMenu(popup);
	}
	
	/**
	 * Calls each component's enableTrayIcon in this order, with a separator right after the Debug
	 * call.
	 */
	public static void addSystemTray() {
		Debug.enableTrayIcon();
		addSeparator();
		DeviceMonitor.enableTrayIcon();
		ThreadTracer.enableTrayIcon();
		Watches.commonWatches().enableTrayIcon();
	}
	
	public static void addExit() {
		MenuItem exit = new MenuItem("Quit");
		exit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Cancel and device close are each wrapped so an exception there still lets the
				// flush, tray removal and exit run.
				try { TaskScheduler.commonScheduler().cancel(); } catch (Exception e) {}
				try { DeviceMonitor.closeAll(); } catch (Exception e) {}
				Debug.flush();
				SysTray.removeTray();
				System.exit(0);
			}
		});
		add(exit);
	}
	
	public static void addExit(ActionListener listener) {
		MenuItem exit = new MenuItem("Quit");
		exit.addActionListener(listener);
		add(exit);
	}

	/**
	 * Quit entry that exits only when the dialog is confirmed with the expected text; cancelling,
	 * closing the dialog or a mismatch returns with no message.
	 */
	public static void addPasswordedExit() {
		MenuItem exit = new MenuItem("Quit");
		exit.addActionListener(new ActionListener() {
			private final JLabel label = new JLabel("Input password :");
			private JPanel panel;
			private JPasswordField pwdfield;
			private int incorrectAction;
			private final SimpleDateFormat sdf = new SimpleDateFormat("MMdd");
			
			public void actionPerformed(ActionEvent ae) {
				// Panel and field are built on the first click and reused by later clicks of this
				// entry.
				if (null == panel) {
					panel = new JPanel(new GridLayout(2, 1, 3, 3));
					pwdfield = new JPasswordField();
					pwdfield.setHorizontalAlignment(JPasswordField.CENTER);
					panel.add(label);
					panel.add(pwdfield);
				}
				if (null != pwdfield) pwdfield.setText("");
				
				int action = JOptionPane.showConfirmDialog(LookAndFeel.MAINUI, panel, "", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
				if (JOptionPane.OK_OPTION != action) {
					return;
				}
				
				// the password is the current date as MMdd
				String pwd = new String(pwdfield.getPassword());
				if (!sdf.format(new Date()).equals(pwd)) return;
				
				TaskScheduler.commonScheduler().cancel();
				DeviceMonitor.closeAll();
				Debug.flush();
				SysTray.removeTray();
				System.exit(0);
			}
		});
		add(exit);
	}
	
	public static PopupMenu getTrayPopup() {
		if (!SysTray.isSupported()) return null;
		if (null == popup) buildTray();
		return popup;
	}

	public static TrayIcon getTrayIcon() {
		if (!SysTray.isSupported()) return null;
		if (null == trayIcon) buildTray();
		return trayIcon;
	}
	
	/**
	 * Nulls both fields, so the next use builds a fresh icon and an empty popup; earlier menu
	 * entries are not kept.
	 */
	public static void removeTray() {
		if (null != trayIcon) SystemTray.getSystemTray().remove(trayIcon);
		trayIcon = null;
		popup = null;
	}

	public static void setNormal(boolean isNormal) {
		if (null == trayIcon) buildTray();
		
		if (isNormal) trayIcon.setImage(normal);
		else trayIcon.setImage(notice);
	}
	
	public static void showTrayMessage(String title, String message) {
		showTrayMessage(title, message, "none");
	}
	
	/**
	 * type is matched case-sensitively against error, info and warning; any other value, null
	 * included, shows MessageType.NONE.
	 */
	public static void showTrayMessage(String title, String message, String type) {
		if (null == trayIcon) buildTray();
		if (null != trayIcon) {
			if ("error".equals(type))
				trayIcon.displayMessage(title, message, TrayIcon.MessageType.ERROR);
			else if ("info".equals(type))
				trayIcon.displayMessage(title, message, TrayIcon.MessageType.INFO);
			else if ("warning".equals(type))
				trayIcon.displayMessage(title, message, TrayIcon.MessageType.WARNING);
			else
				trayIcon.displayMessage(title, message, TrayIcon.MessageType.NONE);
		}
	}
	
	public static boolean isSupported() {
		return SystemTray.isSupported();
	}
	
}
