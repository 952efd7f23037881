/*
 * Main window of the device tool. Its menu bar holds Port, Device, Config, Sound and Peripheral
 * menus, and all built items share one DeviceToolAction. The Device menu has two leading slots,
 * the first being Search, followed by one TestDevice catalogue menu per filtered DeviceCatalogue
 * entry. Under Config, the Barrier item is replaced by a submenu listing barrier types that have a
 * config panel. main sets up logging and tray icons before building the frame, and the constructor
 * ends by showing it.
 */
package dksh.devtool;

import dksh.DeviceCatalogue;
import dksh.card.CardReader;
import dksh.dataport.DataPort;
import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.guitool.JMenuBarTool;
import dksh.guitool.LookAndFeel;
import dksh.guitool.ScreenSizeTool;
import dksh.io.BarrierType;
import dksh.util.SysTray;
import dksh.util.ThreadTracer;
import dksh.util.Version;
import dksh.util.Watches;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class DeviceTool extends JFrame {

	private final DeviceToolAction action = new DeviceToolAction(this);
	final JLabel versionLabel = new JLabel(getVersion()+" Morgan  ", JLabel.RIGHT);
	
	/**
	 * Each title array is passed to JMenuBarTool together with the key array that follows it.
	 */
	static final String[] menuTitle = new String[] {"Port","Device", "Config", "Sound", "Peripheral"};
	static final int[] menuKey = new int[] {KeyEvent.VK_P,KeyEvent.VK_D, KeyEvent.VK_C, KeyEvent.VK_S, KeyEvent.VK_L};
	
	static final String[] portTitle = new String[] {"Loop Check", "Simulate Text LCD", "General Purpose IO"};
	static final int[] portKey = new int[] {KeyEvent.VK_L, KeyEvent.VK_S, KeyEvent.VK_G};
	static String[] deviceCataTitle;
	static int[] deviceCataKey;
	/**
	 * Static shared state: each construction replaces devices and both device-menu arrays.
	 */
	static TestDevice devices;
	static final String[] configTitle = new String[] {"IO Board", "Barrier", "Card Reader Manager", "FieldNet", "Web Screen", "License Plate Recognize"};
	static final int[] configKey = new int[] {KeyEvent.VK_I, KeyEvent.VK_B, KeyEvent.VK_C, KeyEvent.VK_F, KeyEvent.VK_W, KeyEvent.VK_L};
	static final String[] soundTitle = new String[] {"Octopus Success Tone", "Octopus Failure Tone", null, "System Beep", "System Beep - Double", "System Beep - OK", "System Beep - Fail"};
	static final int[] soundKey = new int[] {KeyEvent.VK_S, KeyEvent.VK_F, KeyEvent.VK_B, KeyEvent.VK_D, KeyEvent.VK_O, KeyEvent.VK_L};
	static final String[] periTitle = new String[] {"DannyStyle7188", "ZM Camera", "Keytop T-Series"};
	static final int[] periKey = new int[] {KeyEvent.VK_7, KeyEvent.VK_Z, KeyEvent.VK_T};
	
	JMenuItem[][] menuItem;
	
	public DeviceTool() {
		super("Device Tool");
		
		devices = new TestDevice(action);
		
		// Two slots come before the catalogue entries: index 0 is Search and index 1 keeps a null
		// title. For example, 3 filtered entries give arrays of length 5.
		deviceCataTitle = new String[2 + DeviceCatalogue.getFilteredEnum().length];
		deviceCataKey = new int[2 + DeviceCatalogue.getFilteredEnum().length];
		deviceCataTitle[0] = "Search";
		deviceCataKey[0] = KeyEvent.VK_S;
		
		menuItem = new JMenuItem[5][];
		menuItem[0] = JMenuBarTool.getItemArray(portTitle, portKey, action);
		// Loop Check is disabled when no serial port is listed.
		if(DataPort.getSerialPortList().length == 0) menuItem[0][0].setEnabled(false);
		menuItem[1] = JMenuBarTool.getItemArray(deviceCataTitle, deviceCataKey, action);
		for(int i = 0; i < DeviceCatalogue.getFilteredEnum().length; i++) {
			// Catalogue entry i goes to menu slot i+2, past the two leading slots.
			menuItem[1][i+2] = devices.catas[i];
		}
		menuItem[2] = JMenuBarTool.getItemArray(configTitle, configKey, action);
		// The item built for slot 1 from configTitle is replaced by this submenu and never reaches
		// the menu bar.
		menuItem[2][1] = new JMenu("Barrier");
		for(BarrierType type : BarrierType.values()) {
			// Barrier types without a config panel get no entry.
			if(null != type.getConfigPanel()) {
				JMenuItem item = new JMenuItem(type.getTag());
				menuItem[2][1].add(item);
				item.addActionListener(action);
			}
		}
		menuItem[3] = JMenuBarTool.getItemArray(soundTitle, soundKey, action);
		menuItem[4] = JMenuBarTool.getItemArray(periTitle, periKey, action);
		setJMenuBar(JMenuBarTool.build(menuTitle, menuKey, menuItem));
		setLayout(new BorderLayout(5,5));
		
		versionLabel.setForeground(Color.GRAY);
		add(versionLabel, BorderLayout.SOUTH);
		
		action.enableDeviceByPortSetting();
		
		addWindowListener(new WindowListener() {
			public void windowActivated(WindowEvent e) {}
			public void windowClosed(WindowEvent e) {
				SysTray.removeTray();
			}
			public void windowClosing(WindowEvent e) {}
			public void windowDeactivated(WindowEvent e) {}
			public void windowDeiconified(WindowEvent e) {}
			public void windowIconified(WindowEvent e) {}
			public void windowOpened(WindowEvent e) {}
		});
		
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setResizable(false);
		// Size and position are set before setVisible, so the frame first appears where it stays;
		// the user cannot resize it.
		setSize(640, 480); 
		dksh.guitool.ScreenSizeTool.maximumFrameIfLarger(this);
		dksh.guitool.ScreenSizeTool.centerFrame(this);
		setVisible(true);
	}

	public static String getVersion() {
		return Version.getVersion("dksh/devtool");
	}

	public static void main(String[] args) {
		LookAndFeel.setDefault();
		
		// Logging goes to the devicetool log with GENERAL at level 9, set before any tray icon or
		// frame is created.
		dksh.debug.Debug.setLogFile("devicetool");
		dksh.debug.DebugItem.GENERAL.setLevel(9);
		
		dksh.card.CardReader.enableTrayIcon();
		dksh.util.SysTray.addSeparator();
		dksh.debug.Debug.enableTrayIcon();
		dksh.util.ThreadTracer.enableTrayIcon();
		dksh.util.Watches.commonWatches().enableTrayIcon();
		
		DeviceTool dt = new DeviceTool(); 
		// The frame is registered as the main UI only after its constructor has already made it
		// visible.
		LookAndFeel.MAINUI = dt;
	}

}
