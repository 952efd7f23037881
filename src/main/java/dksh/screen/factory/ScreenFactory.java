/*
 * Builds the screen editor window: a split pane with the panel list on the left and, on the right,
 * a toolbar over a scrollable desktop. Every toolbar button and menu item reports to the shared
 * ScreenFactoryAction, which also receives window events. Adding a component to the desktop
 * enables the tools and rebuilds the list. Removing the last frame disables them, resets the
 * screen properties and empties the list. The select methods switch edit items on and off by their
 * position in editName.
 */
package dksh.screen.factory;

import dksh.guitool.JDesktopScrollPane;
import dksh.guitool.JMenuBarTool;
import dksh.guitool.LookAndFeel;
import dksh.guitool.ScreenSizeTool;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;

public class ScreenFactory extends JFrame implements MouseWheelListener, ContainerListener
{
	JSplitPane split;
	JScrollPane panelScroll;
	JScrollPane paneScroll;
	JDesktopScrollPane desktop;
	ScreenFactoryList list;
	
	public static void main(String[] args) 
	{
		new ScreenFactory();
	}
	
	public ScreenFactory() 
	{
		super("Screen Factory");
		
		LookAndFeel.setDefault();
		LookAndFeel.MAINUI = ScreenFactory.this;
		
		// action must exist before buildMenu, since every button and menu item registers it as a
		// listener.
		action = new ScreenFactoryAction(ScreenFactory.this);
		
		buildMenu();
		
		desktop = new JDesktopScrollPane();
		desktop.setBackground(Color.LIGHT_GRAY);
		
		list = new ScreenFactoryList(ScreenFactory.this);
		panelScroll = new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		// Built-in wheel scrolling is off; mouseWheelMoved scrolls the list by whole rows instead.
		panelScroll.setWheelScrollingEnabled(false);
		
		paneScroll = new JScrollPane(desktop, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		
		JPanel drawingPanel = new JPanel(new BorderLayout(0, 0));
		drawingPanel.add(paneScroll, BorderLayout.CENTER);
		drawingPanel.add(toolbar, BorderLayout.NORTH);
		
		// The divider starts at 230 pixels, leaving room for the 200-pixel-wide list rows.
		split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, panelScroll, drawingPanel);
		split.setDividerLocation(230);
		
		setLayout(new BorderLayout(5, 5));
		add(split, BorderLayout.CENTER);
		
		// Tools start disabled until a component lands on the desktop.
		setToolButtonEnabled(false);
		
		// Closing is left to action's window listener rather than disposing the frame.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(action);
		
		setSize(1200, 900);
		
		Rectangle screenbounds = ScreenSizeTool.getScreenBounds();
		// The 1200x900 frame is centred only when the screen is larger in both directions;
		// otherwise it is maximised.
		if(screenbounds.width > getBounds().getWidth() && 
		   screenbounds.height > getBounds().getHeight())
		{
			ScreenSizeTool.centerFrame(ScreenFactory.this);
		}
		else
		{
			setExtendedState(Frame.MAXIMIZED_BOTH);
		}
		
		desktop.addContainerListener(ScreenFactory.this);
		panelScroll.addMouseWheelListener(ScreenFactory.this);
		setVisible(true);
	}
	
	public ScreenFactoryAction action;
	
	ScreenFactoryScreenProperties scrProp = new ScreenFactoryScreenProperties();
	
	static final String[] menuName = {"File", "Edit", "Add", null, "Test"};
	static final int[] menuMnem = {KeyEvent.VK_F, KeyEvent.VK_E, KeyEvent.VK_A, KeyEvent.VK_T};
	
	JMenuItem[] fileMenu;
	static final String[] fileName = {"New", "Open", "Save", "Close", null, "Exit"};
	static final int[] fileMnem = {KeyEvent.VK_N, KeyEvent.VK_O, KeyEvent.VK_S, KeyEvent.VK_C, KeyEvent.VK_X};
	
	JMenuItem[] editMenu;
	static final String[] editName = {"Cut", "Copy", "Paste", "Delete", null, "Unselect", null, "Move Forward", "Move Backward", null, "Reset Location"};
	static final int[] editMnem = {KeyEvent.VK_T, KeyEvent.VK_C, KeyEvent.VK_P, KeyEvent.VK_D, KeyEvent.VK_U, KeyEvent.VK_F, KeyEvent.VK_B, KeyEvent.VK_L};
	
	JMenuItem[] addMenu;
	static final String[] addName = {"Panel", null, "Button", "Label", "Image", "Date/Time", "Indicator", "EditorPane", "Modbus Register"};
	static final int[] addMnem = {KeyEvent.VK_P, KeyEvent.VK_B, KeyEvent.VK_L, KeyEvent.VK_I, KeyEvent.VK_T, KeyEvent.VK_D, KeyEvent.VK_E, KeyEvent.VK_M};
	
	JMenuItem[] testMenu;
	static final String[] testName = {"Set Variable", null, "Show Panel", "Popup Panel", "Hide Panel", "Hide All Panels"};
	static final int[] testMnem = {KeyEvent.VK_V, KeyEvent.VK_S, KeyEvent.VK_P, KeyEvent.VK_H, KeyEvent.VK_A};
	
	JToolBar toolbar;
	static final String toolbariconpath = "images/screen/";
	static final String[] toolbarbuttonicon = {"tool_set_screen.png", "tool_new_panel.png", "tool_new_button.png", "tool_new_label.png", "tool_add_image.png", "tool_new_clock.png", "tool_new_indicator.png", "tool_new_editor.png", "tool_add_modbus.png", "tool_object_prop.png", "tool_pull_front.png", "tool_push_back.png"};
	static final String[] toolbarbuttontext = {"Screen Properties", "Add Panel", "Add Button", "Add Label", "Add Image", "Add Date/Time", "Add Indicator", "Add EditorPane", "Add Modbus Register", "Object Properties", "Move Forward", "Move Backward"};
	/**
	 * Field initialisers such as this one and scrProp run before the constructor body, so
	 * buildMenu finds the array ready.
	 */
	JButton[] toolbarbutton = new JButton[toolbarbuttontext.length];
	
	private void buildMenu()
	{
		
		toolbar = new JToolBar();
		toolbar.setFloatable(false);
		
		for(int i=0 ; i<toolbarbutton.length ; i++)
		{
			toolbarbutton[i] = new JButton(new ImageIcon(toolbariconpath + toolbarbuttonicon[i]));
			toolbarbutton[i].setToolTipText(toolbarbuttontext[i]);
			toolbarbutton[i].setFocusable(false);
			toolbarbutton[i].addActionListener(action);
			toolbar.add(toolbarbutton[i]);
			
			// Separators follow Screen Properties, Add Modbus Register and Object Properties,
			// splitting the toolbar into groups.
			if(i == 0 || i == 8 || i == 9)
			{
				toolbar.addSeparator();
			}
		}
		
		fileMenu = JMenuBarTool.getItemArray(fileName, fileMnem, action);
		editMenu = JMenuBarTool.getItemArray(editName, editMnem, action);
		addMenu = JMenuBarTool.getItemArray(addName, addMnem, action);
		testMenu = JMenuBarTool.getItemArray(testName, testMnem, action);
		
		JMenuItem[][] items = new JMenuItem[menuName.length][];
		
		items[0] = fileMenu;
		items[1] = editMenu;
		items[2] = addMenu;
		items[3] = testMenu;
		
		setJMenuBar(JMenuBarTool.build(menuName, menuMnem, items));
	}
	
	public void componentAdded(ContainerEvent ce)
	{
		setToolButtonEnabled(true);
		list.refreshPanels();
	}
	
	public void componentRemoved(ContainerEvent ce)
	{
		// Only when no internal frames remain does the editor drop back to its empty state.
		if(0 == desktop.getAllFrames().length)
		{
			setToolButtonEnabled(false);
			
			scrProp = new ScreenFactoryScreenProperties();
			
			list.close();
		}
	}
	
	public void mouseWheelMoved(MouseWheelEvent mwe)
	{
		if(panelScroll.equals(mwe.getSource()))
		{
			JScrollBar bar = panelScroll.getVerticalScrollBar();
			// Each wheel notch moves one row, e.g. rotation 2 with eachHeight 63 scrolls 126
			// pixels.
			bar.setValue(bar.getValue() + list.eachHeight * mwe.getWheelRotation());
		}
	}
	
	public void setPanelSelected()
	{
		for(int i=0 ; i<editMenu.length ; i++)
		{
			if(null != editMenu[i])
			{
				editMenu[i].setEnabled(true);
			}
		}
		
		// Indexes 0 and 1 hold Cut and Copy in editName, which stay off for a selected panel.
		if(null != editMenu[0])
		{
			editMenu[0].setEnabled(false);
		}
		
		if(null != editMenu[1])
		{
			editMenu[1].setEnabled(false);
		}
	}
	
	public void setObjectSelected()
	{
		for(int i=0 ; i<editMenu.length ; i++)
		{
			if(null != editMenu[i])
			{
				editMenu[i].setEnabled(true);
			}
		}
		
		// Only Paste, index 2 in editName, stays off for a selected object.
		if(null != editMenu[2])
		{
			editMenu[2].setEnabled(false);
		}
	}
	
	public void setNothingSelected()
	{
		for(int i=0 ; i<editMenu.length ; i++)
		{
			if(null != editMenu[i])
			{
				editMenu[i].setEnabled(false);
			}
		}
		
		// Index 10, Reset Location in editName, stays usable with nothing selected.
		editMenu[10].setEnabled(true);
	}
	
	public void setToolButtonEnabled(boolean state)
	{
		for(int i=0 ; i<toolbarbutton.length ; i++)
		{
			toolbarbutton[i].setEnabled(state);
		}
		
		for(int i=0 ; i<addMenu.length ; i++)
		{
			if(null != addMenu[i])
			{
				addMenu[i].setEnabled(state);
			}
		}
		
		// Edit items go off whatever the state is; only the select methods turn them back on.
		for(int i=0 ; i<editMenu.length ; i++)
		{
			if(null != editMenu[i])
			{
				editMenu[i].setEnabled(false);
			}
		}
		
		for(int i=0 ; i<testMenu.length ; i++)
		{
			if(null != testMenu[i])
			{
				testMenu[i].setEnabled(state);
			}
		}
		
		// By fileName position, New is usable only without an open screen, while Save and Close
		// need one; editMenu index 10 follows state.
		fileMenu[0].setEnabled(!state);
		fileMenu[2].setEnabled(state);
		fileMenu[3].setEnabled(state);
		
		editMenu[10].setEnabled(state);
	}
	
}
