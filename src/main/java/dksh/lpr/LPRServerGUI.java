/*
 * Shows a small always-on-top window, started minimized, whose list accepts dropped image files
 * for manual recognition. Each drop appends to imageQueue and passes the whole queue to the
 * server's engine. A non-empty result is shown in a dialog and clears the queue, while an empty or
 * null result keeps the files for the next drop. main builds the window, the LPRServer and the
 * tray menu, and connects the server to a FieldNetServer only when config/device_fieldnet.xml
 * exists.
 */
package dksh.lpr;

import dksh.debug.Debug;
import dksh.fieldnet.FieldNetServer;
import dksh.guitool.ChangeCursor;
import dksh.guitool.FileDrop;
import dksh.guitool.LookAndFeel;
import dksh.util.SysTray;
import dksh.util.ThreadTracer;
import dksh.util.Watches;
import dksh.util.win.User32Native;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

public class LPRServerGUI extends JFrame implements FileDrop.Listener {
	public static final String WINDOW_TITLE = "DKSH LPR Server";
	
	/**
	 * Files dropped since the last successful recognition or Clear.
	 */
	ArrayList<File> imageQueue = new ArrayList<File>();
	String license = null;
	JList imageList = new JList();
	JMenuItem imageClear = new JMenuItem("Clear");
	
	LPRServer lprServer;
	
	public LPRServerGUI() throws Exception {
		super(WINDOW_TITLE);
		
		new FileDrop(imageList, this);
		add(imageList);
		imageList.addMouseListener(new MouseListener(){
			public void mouseExited(MouseEvent me) {}
			public void mouseEntered(MouseEvent me) {}
			public void mouseReleased(MouseEvent me) {}
			public void mouseClicked(MouseEvent me) {}
			
			public void mousePressed(MouseEvent me) {
				// Button 3 is MouseEvent.BUTTON3, usually the right button; it opens the Clear
				// menu at the pointer.
				if (me.getButton()==3) {
					JPopupMenu popup = new JPopupMenu();
					popup.add(imageClear);
					popup.show(imageList, me.getX(), me.getY());
				}
			}
		});
		imageClear.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae) {
				clear();
			}
		});

		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setSize(300, 100);
		setAlwaysOnTop(true);
		setExtendedState(JFrame.ICONIFIED);
		setVisible(true);
	}
	
	public void setLprServer(LPRServer lprServer) {
		this.lprServer = lprServer;
	}
	
	public LPRServer getLprServer() {
		return lprServer;
	}
	
	private void clear() {
		imageQueue.clear();
		imageList.setListData(new File[0]);
		validate();
		repaint();
	}
	
	@Override
	public void filesDropped(File[] files) {
		ChangeCursor.busy(this);
		for (File file : files) {
			try {
				imageQueue.add(file);
			} catch (Exception e) {
			}
		}
		imageList.setListData(imageQueue.toArray(new File[imageQueue.size()]));
		validate();
		repaint();
		
		// Recognition runs synchronously inside this callback, so the busy cursor stays until the
		// engine returns; lprServer must already be set.
		String license = lprServer.getEngine().recognize(imageQueue);
		ChangeCursor.normal(this);
		
		if (null != license && !"".equals(license)) {
			JOptionPane.showMessageDialog(this, license,
					WINDOW_TITLE, JOptionPane.INFORMATION_MESSAGE);
		
			clear();
		}
		
		validate();
		repaint();
	}

	public static void main(String[] args) {
		try{
			Debug.setFile("lprserver");
			
			LookAndFeel.setDefault();
			LPRServerGUI ui = new LPRServerGUI();
			
			ui.lprServer = new LPRServer();
			Watches.addWatch(ui.lprServer);

			SysTray.setTitle(WINDOW_TITLE);
			Debug.enableTrayIcon();
			ThreadTracer.enableTrayIcon();
			Watches.commonWatches().enableTrayIcon();
			
			// Without this file no FieldNetServer starts, so the LPRServer receives no network
			// commands and only dropped files are recognized.
			if (new File("config", "device_fieldnet.xml").exists()) {
				FieldNetServer server = new FieldNetServer();
				server.loadConfig();
				server.addFieldNetListener(ui.lprServer);
				SysTray.addSeparator();
				server.enableTrayIcon();
				server.start();
			}
			
			SysTray.addSeparator();
			SysTray.addExit();
		}catch (Exception e){
			// Any startup failure is only logged, and the window may already be showing.
			Debug.setLog(e);
		}
	}
	
	/**
	 * Detects a running instance by looking for a window titled WINDOW_TITLE.
	 */
	public static boolean isStarted() {
		return User32Native.isWindowPresent(LPRServerGUI.WINDOW_TITLE);
	}

	public static boolean close() {
		return User32Native.setWindowsExtendedState(
			LPRServerGUI.WINDOW_TITLE, -1, false);
	}
}
