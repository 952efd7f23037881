/*
 * Swing panel for editing WebScreen settings: ports, root path, default page, caption file,
 * character set, screen size and cursor hiding. It can load these from an XML config, write them
 * through WebScreen.createConfig, or start a test WebScreen server. Button clicks go through
 * actionPerformed, which dispatches on the event source, while stateChanged warns when a file
 * field leaves the root path. selectFile is shared by load and save and remembers the last config
 * file between them. ws holds the running test server from a Start toggle until the matching Stop,
 * and its events feed a three-line command history shown in the status area.
 */
package dksh.webscreen.gui;

import dksh.ServicesPortRegister;
import dksh.dataport.DataPort;
import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.guitool.BorderTool;
import dksh.guitool.FileChooserFileFilter;
import dksh.guitool.JFileField;
import dksh.guitool.JIntegerChooser;
import dksh.guitool.LookAndFeel;
import dksh.util.XmlConfig;
import dksh.webscreen.WebScreen;
import dksh.webscreen.WebScreenEvent;
import dksh.webscreen.WebScreenListener;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Serves as listener for three sources: its own buttons (ActionListener), the three file fields
 * (ChangeListener) and the test server (WebScreenListener).
 */
public class WebScreenCreater extends JPanel implements ActionListener, ChangeListener, WebScreenListener
{
	Box vert = Box.createVerticalBox();
	
	JButton load = new JButton("Open");
	JButton save = new JButton("Save");
	JButton app = new JButton("Create");
	
	/**
	 * The upper bound 49151 keeps both ports below 49152–65535, the range IANA reserves for
	 * dynamic and private ports.
	 */
	JIntegerChooser httpPort = new JIntegerChooser(ServicesPortRegister.WEB_SCREEN.getPort(), 1, 49151, 1);
	JIntegerChooser wsPort = new JIntegerChooser(ServicesPortRegister.WEB_SOCKET.getPort(), 1, 49151, 1);
	
	/**
	 * Default paths are relative, so they resolve against the process working directory.
	 */
	JFileField webPath = new JFileField("Select the path contains the WebScreen materials :", new File("webscreen"), true);
	JFileField webPage = new JFileField(new File("webscreen/index.html"), false);
	JFileField caption = new JFileField(new File("webscreen/caption/default.txt"), false);
	JTextField charset = new JTextField("utf-8");
	JIntegerChooser width = new JIntegerChooser(800, 1, 65535, 1);
	JIntegerChooser height = new JIntegerChooser(600, 1, 65535, 1);
	JCheckBox autoHideCursor = new JCheckBox("Hide Cursor", true);
	
	JToggleButton test = new JToggleButton("Start");
	JTextArea status = new JTextArea("");
	/**
	 * Slot 0 holds the oldest line and slot 2 the newest; slots start null until addHistory fills
	 * them.
	 */
	String[] cmdHistory = new String[3];
	
	/**
	 * Null until the first load or save, then the file last picked in either dialog.
	 */
	File selectFile;
	/**
	 * Non-null only while a test server started by the toggle is running.
	 */
	WebScreen ws;
	
	public WebScreenCreater()
	{
		super(new BorderLayout());
		
		JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 5, 5));
		buttonPanel.add(load);
		buttonPanel.add(save);
		load.addActionListener(this);
		save.addActionListener(this);
		
		app.setPreferredSize(new Dimension(150, app.getHeight()));
		JPanel buttonPanel2 = new JPanel(new BorderLayout());
		buttonPanel2.add(BorderTool.addTitledBorder(buttonPanel, "WebScreen Config"), BorderLayout.CENTER);
		buttonPanel2.add(BorderTool.addTitledBorder(app, "Chrome App"), BorderLayout.EAST);
		app.addActionListener(this);
		
		JPanel serverPortPanel = new JPanel(new GridLayout(1, 2, 5, 5));
		serverPortPanel.add(BorderTool.addTitledBorder(httpPort, "Http Server Port"));
		serverPortPanel.add(BorderTool.addTitledBorder(wsPort, "WebSocket Server Port"));
		
		JPanel filePanel = new JPanel(new GridLayout(1 , 2, 5, 5));
		filePanel.add(BorderTool.addTitledBorder(webPath, "Root Path"));
		webPath.addChangeListener(this);
		filePanel.add(BorderTool.addTitledBorder(webPage, "Default Page"));
		webPage.addChangeListener(this);
		webPage.setFileFilter(new FileChooserFileFilter(new String[] {".html", ".htm"}, "HTML Document"));
		
		JPanel miscPanel = new JPanel(new GridLayout(1 , 2, 5, 5));
		miscPanel.add(BorderTool.addTitledBorder(caption, "Caption File"));
		caption.addChangeListener(this);
		miscPanel.add(BorderTool.addTitledBorder(charset, "Character Set"));
		caption.setFileFilter(new FileChooserFileFilter(".txt", "Text File"));
		
		JPanel sizePanel = new JPanel(new GridLayout(1, 2, 5, 5));
		sizePanel.add(BorderTool.addTitledBorder(width, "Screen Width"));
		sizePanel.add(BorderTool.addTitledBorder(height, "Screen Height"));
		
		JPanel autoPanel = new JPanel(new GridLayout(1, 2, 5, 5));
		autoPanel.add(BorderTool.addTitledBorder(autoHideCursor, "Auto Control"));
		autoPanel.add(BorderTool.addTitledBorder(test, "WebScreen Test"));
		test.addActionListener(this);
		test.setFocusable(false);
		
		JPanel testPanel = new JPanel(new GridLayout(1, 2, 5, 5));
		testPanel.add(BorderTool.addTitledBorder(new JScrollPane(status, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED), "Command Received in Echo Test"));
		status.setEditable(false);
		// Turns the null history slots into empty strings so the text area starts with three empty
		// lines.
		addHistory("");
		
		vert.add(buttonPanel2);
		vert.add(serverPortPanel);
		vert.add(filePanel);
		vert.add(miscPanel);
		vert.add(sizePanel);
		vert.add(autoPanel);
		vert.add(testPanel);
		
		vert.setBorder(new EmptyBorder(5,5,5,5));
		add(vert, BorderLayout.NORTH);
		
		load.setToolTipText("Open a WebScreen config file for editing.");
		save.setToolTipText("Save the parameters to a WebScreen config file.");
		// The example address uses the local IP and the port value at construction time; the
		// tooltip is not refreshed when the port is changed later.
		try
		{ httpPort.setToolTipText("<html>Server Port provides HTTP server function.<br>The port you type in the web browser path ( e.g. : "+DataPort.getLocalIP()+":<font style=\"color:red;\">"+httpPort.getValue()+"</font> )</html>"); }
		catch (Exception ex) 
		{ httpPort.setToolTipText("<html>Server Port provides HTTP server function.<br>The port you type in the web browser path. ( e.g. : 203.0.113.100:<font style=\"color:red;\">"+httpPort.getValue()+"</font> )</html>"); }
		// If the local IP lookup throws, the tooltip uses a fixed documentation address instead.
		wsPort.setToolTipText("WebSocket server port for communicating between the server and WebScreen.");
		webPath.setToolTipText("<html>Directory containing the materials used to build the WebScreen.<br>( html document (.html) , cascading style sheet (.css) , javascript (.js) , caption file (.txt) or any images. )</html>");
		webPage.setToolTipText("Any HTTP request without target or with non-available target will be redirected to this page.");
		caption.setToolTipText("Caption file is the file contains the variable text used to show by CAPTION command.");
		charset.setToolTipText("Character set used for the WebScreen. ( Use \"utf-8\" as default )");
		width.setToolTipText("The width of the WebScreen, will used to refer the correct resolution of WebScreen CSS file. ( e.g. <RootPath>/css/ws-800x600.css )");
		height.setToolTipText("The height of the WebScreen, will used to refer the correct resolution of WebScreen CSS file. ( e.g. <RootPath>/css/ws-800x600.css )");
		autoHideCursor.setToolTipText("<html>Hide mouse cursor to the left bottom corner after a WebScreen CLICK event.<br>Useful for preventing any mouse hover event.</html>");
		test.setToolTipText("Start a WebScreen Server with the parameters");
	}
	
	/**
	 * Each event from the running test server becomes the newest history line, formatted as
	 * "action : parameter".
	 */
	@Override public void webScreenActionPerformed(WebScreenEvent wse)
	{ addHistory(wse.getAction().toString() + " : " + wse.getParameter()); }
	
	/**
	 * Registered on webPath, webPage and caption, so any change to one of them re-runs both checks
	 * below. Each failed check shows its own warning, so a single change can raise two dialogs.
	 * The checks only warn; they never reject the edit.
	 */
	@Override public void stateChanged(ChangeEvent e)
	{
		// Dialogs are owned by the enclosing window, or by this panel when it is not yet inside
		// one.
		Container comp = getTopLevelAncestor();
		if (null==comp) comp = this;
		
		// Uses an absolute-path prefix test: with root /x/webscreen, the page
		// /x/webscreen/index.html passes.
		if (!webPage.getSelectedFile().getAbsolutePath().startsWith(webPath.getSelectedFile().getAbsolutePath()))
		{ JOptionPane.showMessageDialog(comp, "Default Page should be in the Root Path folder.", "WebScreen", JOptionPane.WARNING_MESSAGE); }
		
		// The caption file must lie under the "caption" subfolder of the current root path.
		if (!caption.getSelectedFile().getAbsolutePath().startsWith(new File(webPath.getSelectedFile(),"caption").getAbsolutePath()))
		{ JOptionPane.showMessageDialog(comp, "Caption File should be in the \"caption\" folder at Root Path.", "WebScreen", JOptionPane.WARNING_MESSAGE); }
	}
	
	@Override public void actionPerformed(ActionEvent ae)
	{
		Container comp = getTopLevelAncestor();
		if (null==comp) comp = this;
		
		if (load.equals(ae.getSource()))
		{
			// On the first load, the chooser opens at <working dir>/config/webscreen.xml.
			if (null==selectFile)
			{
				selectFile = new File(System.getProperty("user.dir"), "config");
				selectFile = new File(selectFile, "webscreen.xml");
			}
			
			JFileChooser chooser = new JFileChooser();
			chooser.setDialogTitle("Load WebScreen Config");
			chooser.setSelectedFile(selectFile);
			chooser.addChoosableFileFilter(new FileChooserFileFilter(".xml", "WebScreen Config File"));
			// Removing the accept-all filter leaves .xml files as the only choice.
			chooser.setAcceptAllFileFilterUsed(false);
			
			if (JFileChooser.APPROVE_OPTION!=chooser.showOpenDialog(comp)) return;
			if (null==chooser.getSelectedFile()) return;
			
			selectFile = chooser.getSelectedFile();
			try
			{
				// Fields are updated one by one, so an IOException part way through leaves the
				// earlier fields changed. The config stores the page as a name relative to
				// HttpRootPath and the caption as a name relative to HttpRootPath/caption, and
				// both full paths are rebuilt here.
				XmlConfig xmlConfig = new XmlConfig(selectFile, "WebScreen");
				httpPort.setValue(xmlConfig.getInt("HttpServerPort"));
				wsPort.setValue(xmlConfig.getInt("WebSocketServerPort"));
				webPath.setSelectedFile(xmlConfig.getFile("HttpRootPath"));
				webPage.setSelectedFile(new File(xmlConfig.getFile("HttpRootPath"),xmlConfig.getString("HttpDefaultPage")));
				caption.setSelectedFile(new File(new File(xmlConfig.getFile("HttpRootPath"),"caption"),xmlConfig.getString("CaptionFile")));
				charset.setText(xmlConfig.getString("CharacterSet"));
				width.setValue(xmlConfig.getInt("WebScreenWidth"));
				height.setValue(xmlConfig.getInt("WebScreenHeight"));
				autoHideCursor.setSelected(xmlConfig.getBoolean("AutoHideCursor"));
			}
			catch (IOException ioe)
			{
				Debug.setLog(DebugItem.SCREEN, ioe);
				JOptionPane.showMessageDialog(comp, ioe.getMessage(), "WebScreen Config", JOptionPane.ERROR_MESSAGE);
			}
		}
		else if (save.equals(ae.getSource()))
		{
			// Repeats the stateChanged checks, but here a failure aborts the save.
			if (!webPage.getSelectedFile().getAbsolutePath().startsWith(webPath.getSelectedFile().getAbsolutePath()))
			{
				JOptionPane.showMessageDialog(comp, "Default Page should be in the Root Path folder.", "WebScreen", JOptionPane.WARNING_MESSAGE);
				return;
			}
			
			if (!caption.getSelectedFile().getAbsolutePath().startsWith(new File(webPath.getSelectedFile(),"caption").getAbsolutePath()))
			{
				JOptionPane.showMessageDialog(comp, "Caption File should be in the \"caption\" folder at Root Path.", "WebScreen", JOptionPane.WARNING_MESSAGE);
				return;
			}
			
			try
			{
				if (null==selectFile)
				{
					selectFile = new File(System.getProperty("user.dir"), "config");
					selectFile = new File(selectFile, "webscreen.xml");
				}
				
				JFileChooser chooser = new JFileChooser();
				chooser.setDialogTitle("Save WebScreen Config");
				chooser.setSelectedFile(selectFile);
				chooser.addChoosableFileFilter(new FileChooserFileFilter(".xml", "WebScreen Config File"));
				chooser.setAcceptAllFileFilterUsed(false);
				
				if (JFileChooser.APPROVE_OPTION!=chooser.showSaveDialog(comp)) return;
				if (null==chooser.getSelectedFile()) return;
				
				// Only the file name is passed to createConfig below, so the chosen directory is
				// not passed on; this check limits the choice to the config folder under the
				// working directory.
				if (!chooser.getSelectedFile().getParentFile().getAbsolutePath().startsWith(new File("config").getAbsolutePath()))
				{
					JOptionPane.showMessageDialog(comp, "Please save the WebScreen Config file under the \"config\" folder.", "WebScreen", JOptionPane.WARNING_MESSAGE);
					return;
				}
				
				// selectFile is updated before writing, so the next dialog opens here even if
				// createConfig throws.
				selectFile = chooser.getSelectedFile();
				// The root path, page and caption go in as bare names, matching how load rebuilds
				// them relative to the root path.
				WebScreen.createConfig(selectFile.getName(), httpPort.getValue(), wsPort.getValue(),
								 webPath.getSelectedFile().getName(), webPage.getSelectedFile().getName(),
								 caption.getSelectedFile().getName(), charset.getText(),
								 width.getValue(), height.getValue(), autoHideCursor.isSelected());
			}
			catch (Exception e)
			{
				e.printStackTrace();
				JOptionPane.showMessageDialog(comp, "Failed to save WebScreen Config : " + e.getMessage(), "WebScreen Config", JOptionPane.ERROR_MESSAGE);
			}
		}
		else if (test.equals(ae.getSource()))
		{
			// By the time this listener runs, the toggle has already flipped, so selected means
			// the user just pressed Start.
			if (test.isSelected())
			{
				test.setText("Stop");
				load.setEnabled(false);
				save.setEnabled(false);
				
				if (!webPage.getSelectedFile().getAbsolutePath().startsWith(webPath.getSelectedFile().getAbsolutePath()))
				{
					JOptionPane.showMessageDialog(comp, "Default Page should be in the Root Path folder.", "WebScreen", JOptionPane.WARNING_MESSAGE);
					return;
				}
				
				if (!caption.getSelectedFile().getAbsolutePath().startsWith(new File(webPath.getSelectedFile(),"caption").getAbsolutePath()))
				{
					JOptionPane.showMessageDialog(comp, "Caption File should be in the \"caption\" folder at Root Path.", "WebScreen", JOptionPane.WARNING_MESSAGE);
					return;
				}
				
				try
				{
					// The test config uses a fixed name, and WebScreen then reads it from
					// config/_webscreen_test.xml.
					WebScreen.createConfig("_webscreen_test.xml", httpPort.getValue(), wsPort.getValue(),
							 webPath.getSelectedFile().getName(), webPage.getSelectedFile().getName(),
							 caption.getSelectedFile().getName(), charset.getText(),
							 width.getValue(), height.getValue(), autoHideCursor.isSelected());
					(new File("config/_webscreen_test.xml")).deleteOnExit();
					ws = new WebScreen(new File("config/_webscreen_test.xml"));
					// The listener is registered before init, so commands arriving as soon as the
					// server starts already reach the history.
					ws.addWebScreenListener(this);
					ws.init(true);
				}
				catch (Exception e)
				{
					// Restores the Start label and re-enables load and save.
					JOptionPane.showMessageDialog(comp, "Failed to start WebScreen : " + e.getMessage(), "WebScreen", JOptionPane.WARNING_MESSAGE);
					test.setText("Start");
					load.setEnabled(true);
					save.setEnabled(true);
					return;
				}
			}
			else
			{
				test.setText("Start");
				load.setEnabled(true);
				save.setEnabled(true);
				// the server may not have been started if validation or startup failed
				if (null!=ws)
				{
					// The listener is removed before close, so no further events reach the history
					// once shutdown begins.
					ws.removeWebScreenListener(this);
					ws.close();
					ws = null;
				}
				// Three empty entries push every earlier command out of the three-line history.
				addHistory("");
				addHistory("");
				addHistory("");
			}
		}
		else if (app.equals(ae.getSource()))
		{
			ChromeAppCreator chrome = new ChromeAppCreator();
			// The dialog uses YES_NO options; OK_OPTION and YES_OPTION are both 0, so pressing Yes
			// runs createApp.
			if (JOptionPane.OK_OPTION==JOptionPane.showConfirmDialog(this, chrome, "Chrome App Creator", JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE))
			{
				try
				{ chrome.createApp(); }
				catch (Exception e)
				{ e.printStackTrace();
					JOptionPane.showMessageDialog(this, e.getMessage(), "Chrome App Creator", JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}
	
	/**
	 * Shifts the history up by one and appends the new line. Example: slots ["a","b","c"] plus "d"
	 * become ["b","c","d"], shown as "b\r\nc\r\nd". A null slot is read as an empty string before
	 * it moves.
	 */
	private void addHistory(String cmdRece)
	{
		if (null==cmdHistory[1]) cmdHistory[1] = "";
		cmdHistory[0] = cmdHistory[1];
		
		if (null==cmdHistory[2]) cmdHistory[2] = "";
		cmdHistory[1] = cmdHistory[2];
		
		cmdHistory[2] = cmdRece;
		status.setText(cmdHistory[0] + "\r\n" + cmdHistory[1] + "\r\n" + cmdHistory[2]);
	}
	
	/**
	 * The panel is shown as the content of a modal message dialog, and execution continues once
	 * the dialog closes. System.exit then ends the JVM even if a test server is still running.
	 */
	public static void main(String[] args)
	{
		try
		{
			LookAndFeel.setDefault();
			JOptionPane.showMessageDialog(null, new WebScreenCreater(), "Web Screen Creater", JOptionPane.PLAIN_MESSAGE);
		}
		catch (Exception e)
		{ e.printStackTrace(); }
		System.exit(0);
	}
	
}
