/*
 * Builds the property form for a screen panel or window: a title field, x/y location and
 * width/height integer choosers, and a background colour swatch with Select and Clear buttons.
 * Each of the three constructors sets the inherited fields to starting values and then calls
 * buildPanel, which wires listeners and lays out the widgets. The starting values come from a
 * given rectangle and colour, from fixed defaults, or from an existing ScreenPanel. This object is
 * registered as focus and action listener on those widgets, so the fields must be set before
 * buildPanel runs.
 */
package dksh.screen.factory;

import dksh.guitool.BorderTool;
import dksh.guitool.JIntegerChooser;
import dksh.guitool.LookAndFeel;
import dksh.screen.ScreenPanel;
import dksh.screen.ScreenRectangle;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

/**
 * Properties dialog - ScreenPanel, ScreenWindow
 * 
 * The selectable screen panel properties: size, location, title, background color
 *
 */
public class ScreenFactoryScreenPanelProperties extends ScreenFactoryProperties 
{	
	/**
	 * Constructor for screen window
	 * 
	 * @param title - name of the screen window
	 * @param rect - size and location of the screen window
	 * @param backgroundColor - background color of the panel
	 */
	public ScreenFactoryScreenPanelProperties(String title, ScreenRectangle rect, Color backgroundColor) 
	{			
		titleName = new JTextField(title);
		width = new JIntegerChooser(rect.getSize().width, 1, Integer.MAX_VALUE, 1); 
		height = new JIntegerChooser(rect.getSize().height, 1, Integer.MAX_VALUE, 1); 
		x = new JIntegerChooser(rect.getLocation().x, 0, Integer.MAX_VALUE, 1);  
		y = new JIntegerChooser(rect.getLocation().y, 0, Integer.MAX_VALUE, 1);  
		buildPanel(backgroundColor);
	}
	
	/**
	 * Constructor for a new screen panel / window for a defined prefix
	 * 
	 * @param panelPrefix - prefix for new panels 
	 */
	public ScreenFactoryScreenPanelProperties(String panelPrefix) 
	{	
		// The default title is NewPanel_ plus the prefix, so prefix 1 gives NewPanel_1. The form
		// starts at 400 by 400, at 0,0, with no background colour.
		titleName = new JTextField("NewPanel_" + panelPrefix); 
		width = new JIntegerChooser(400, 1, Integer.MAX_VALUE, 1); 
		height = new JIntegerChooser(400, 1, Integer.MAX_VALUE, 1); 
		x = new JIntegerChooser(0, 0, Integer.MAX_VALUE, 1);  
		y = new JIntegerChooser(0, 0, Integer.MAX_VALUE, 1);  
		buildPanel(null);
	}
	
	/**
	 * Constructor for existing screen panel / window
	 * 
	 * @param panel - screen panel to read out properties
	 */
	public ScreenFactoryScreenPanelProperties(ScreenPanel panel) 
	{
		titleName = new JTextField(panel.getTitle()); 
		// getBounds gives the panel's current size and its location within its parent.
		Rectangle rect = panel.getBounds();
		width = new JIntegerChooser(rect.getSize().width, 1, Integer.MAX_VALUE, 1); 
		height = new JIntegerChooser(rect.getSize().height, 1, Integer.MAX_VALUE, 1); 
		x = new JIntegerChooser(rect.getLocation().x, 0, Integer.MAX_VALUE, 1);  
		y = new JIntegerChooser(rect.getLocation().y, 0, Integer.MAX_VALUE, 1);
		
		// A non-opaque panel paints no background, so it is shown as having no colour rather than
		// its unused background value.
		if(panel.isOpaque()){
			buildPanel(panel.getBackground());
		}
		else{  
			buildPanel(null);
		}
	}
	
	/**
	 * This is the shared tail of every constructor and expects titleName, width, height, x and y
	 * to be set already, since it registers listeners on them and places them in the layout. A
	 * null colour leaves the swatch transparent with the text None.
	 */
	private void buildPanel(Color backgroundColor) {
		LookAndFeel.setDefault();
		// Makes sure a screenlayout folder exists in the current working directory.
		if(!new File("screenlayout").exists()){        
			new File("screenlayout").mkdir();
		}        
		
		// Focus changes on the number fields are reported to this object.
		width.addFocusListener(this);
		height.addFocusListener(this);
		x.addFocusListener(this);
		y.addFocusListener(this);     
		
		bgcolorview = new JLabel("None"); 
		bgcolorview.setHorizontalAlignment(JLabel.CENTER);
		if(null == backgroundColor){
			bgcolorview.setOpaque(false);  
		}
		else{
			// The text is cleared so the colour alone fills the swatch, and setOpaque(true) is
			// needed because a JLabel does not paint its background otherwise.
			bgcolorview.setText("");
			bgcolorview.setBackground(backgroundColor);
			bgcolorview.setOpaque(true);
		}
		bgcolorview.setBorder(new LineBorder(Color.LIGHT_GRAY));
		
		// Both buttons send their clicks to this object's action handler.
		selectColor = new JButton("Select");
		selectColor.addActionListener(this);
		
		clearColor = new JButton("Clear");
		clearColor.addActionListener(this);
		
		JPanel title = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
			title.setBorder(new TitledBorder("Panel Title"));
			title.add(BorderTool.getFixedSizeItem(titleName, 380, 25));
		
		JPanel location = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 0));
			location.setBorder(new TitledBorder("Location"));
			// The icon path is relative to the working directory, like the screenlayout folder.
			location.add(new JLabel(new ImageIcon("images/screen/tool_set_location.png")));
			location.add(BorderTool.addTitledBorderFixed(x, "X coordinate", 150, 25));
			location.add(BorderTool.addTitledBorderFixed(y, "Y coordinate", 150, 25));
			
		JPanel size = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 0));
			size.setBorder(new TitledBorder("Size"));
			size.add(new JLabel(new ImageIcon("images/screen/tool_set_size.png")));
			size.add(BorderTool.addTitledBorderFixed(width, "Width", 150, 25));
			size.add(BorderTool.addTitledBorderFixed(height, "Height", 150, 25));
			
		JPanel bgcolor = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
			bgcolor.setBorder(new TitledBorder("Background Color"));
			bgcolor.add(BorderTool.getFixedSizeItem(bgcolorview, 220, 25));
			bgcolor.add(BorderTool.getFixedSizeItem(selectColor, 70, 25));
			bgcolor.add(BorderTool.getFixedSizeItem(clearColor, 70, 25));
		
		// Four rows of equal height hold title, location, size and background colour, in the order
		// they are added.
		setLayout(new GridLayout(4, 1, 0, 0));
			add(title);
			add(location);
			add(size);
			add(bgcolor);
	}

	/**
	 * Test method for the panel
	 * 
	 * @param args - handle command line arguments
	 */
	public static void main(String[] args) 
	{
		LookAndFeel.setDefault();
		// Manual check that shows the form in an OK/Cancel dialog with prefix 1; the dialog result
		// is not read and the JVM exits afterwards.
		JOptionPane.showConfirmDialog(null, new ScreenFactoryScreenPanelProperties("1"), "ScreenFactoryScreenPanelProperties", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		System.exit(0);
	}

}
