/*
 * Builds the property form for a whole screen: title, location, size, caption file, background
 * image, background colour and default font. The constructor picks a title that no existing layout
 * file uses and fills the inherited fields with defaults. It registers this object as focus and
 * action listener on the editable widgets and lays out seven titled groups in a two-column grid.
 * It ends by calling the inherited previewFont once the font label exists.
 */
package dksh.screen.factory;

import dksh.guitool.BorderTool;
import dksh.guitool.JIntegerChooser;
import dksh.guitool.LookAndFeel;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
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
 * Properties dialog - Screen
 * 
 * The properties of a screen: size, title, caption, etc 
 *
 */
public class ScreenFactoryScreenProperties extends ScreenFactoryProperties
{
	/**
	 * Constructor for a new screen file 
	 */
	public ScreenFactoryScreenProperties() 
	{		
		LookAndFeel.setDefault();
		if(!new File("screenlayout").exists()){    // create screen directory if not exists    
			new File("screenlayout").mkdir();
		}
			     
		// Finds the lowest free number: with NewScreen_1.xml and NewScreen_2.xml in screenlayout,
		// the counter stops at 3 and the title becomes NewScreen_3. Gaps are reused, so if only
		// NewScreen_2.xml exists, the result is NewScreen_1.
		int screencounter = 1;		
		while(new File("screenlayout/NewScreen_" + screencounter + ".xml").exists()){    
			screencounter++;
		}
		
		titleName = new JTextField("NewScreen_" + screencounter); 
		// A new screen starts at 800 by 600, placed at 0,0.
		width = new JIntegerChooser(800, 1, Integer.MAX_VALUE, 1); 
		width.addFocusListener(this);
		height = new JIntegerChooser(600, 1, Integer.MAX_VALUE, 1); 
		height.addFocusListener(this);
		x = new JIntegerChooser(0, 0, Integer.MAX_VALUE, 1);  
		x.addFocusListener(this);
		y = new JIntegerChooser(0, 0, Integer.MAX_VALUE, 1);  
		y.addFocusListener(this);
		// The caption and background image paths start empty; the text fields report focus changes
		// to this object and the Select buttons report clicks to it.
		captionpath = new JTextField("");  
		captionpath.addFocusListener(this);
		selectCaption = new JButton("Select");  
		selectCaption.addActionListener(this); 
		bgimgpath = new JTextField("");  
		bgimgpath.addFocusListener(this);
		selectImage = new JButton("Select"); 
		selectImage.addActionListener(this);
		// Starts with no background colour, shown as a transparent swatch labelled None.
		bgcolorview = new JLabel("None"); 
		bgcolorview.setHorizontalAlignment(JLabel.CENTER);
		bgcolorview.setOpaque(false);
		bgcolorview.setBorder(new LineBorder(Color.LIGHT_GRAY));
		selectColor = new JButton("Select");
		selectColor.addActionListener(this);
		clearColor = new JButton("Clear");
		clearColor.addActionListener(this);
		// The font preview starts empty, and previewFont runs on it at the end of the constructor.
		fontPreview = new JLabel("");
		fontPreview.setHorizontalAlignment(JLabel.CENTER);
		selectFontNoAC = new JButton("Select");
		selectFontNoAC.addActionListener(this);
		
		JPanel title = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
			title.setBorder(new TitledBorder("Screen Title"));
			title.add(BorderTool.getFixedSizeItem(titleName, 380, 25));
			
		JPanel location = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 0));
			location.setBorder(new TitledBorder("Location"));
			location.add(new JLabel(new ImageIcon("images/screen/tool_set_location.png")));
			location.add(BorderTool.addTitledBorderFixed(x, "X coordinate", 150, 25));
			location.add(BorderTool.addTitledBorderFixed(y, "Y coordinate", 150, 25));
			
		JPanel size = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 0));
			size.setBorder(new TitledBorder("Size"));
			size.add(new JLabel(new ImageIcon("images/screen/tool_set_size.png")));
			size.add(BorderTool.addTitledBorderFixed(width, "Width", 150, 25));
			size.add(BorderTool.addTitledBorderFixed(height, "Height", 150, 25));
		
		JPanel caption = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
			caption.setBorder(new TitledBorder("Caption File"));
			caption.add(BorderTool.getFixedSizeItem(captionpath, 300, 25));
			caption.add(BorderTool.getFixedSizeItem(selectCaption, 70, 25));
			
		JPanel bgimg = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
			bgimg.setBorder(new TitledBorder("Background Image"));
			bgimg.add(BorderTool.getFixedSizeItem(bgimgpath, 300, 25));
			bgimg.add(BorderTool.getFixedSizeItem(selectImage, 70, 25));
			
		JPanel bgcolor = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
			bgcolor.setBorder(new TitledBorder("Background Color"));
			bgcolor.add(BorderTool.getFixedSizeItem(bgcolorview, 220, 25));
			bgcolor.add(BorderTool.getFixedSizeItem(selectColor, 70, 25));
			bgcolor.add(BorderTool.getFixedSizeItem(clearColor, 70, 25));
			
		JPanel font = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
			font.setBorder(new TitledBorder("Default Font"));
			font.add(BorderTool.getFixedSizeItem(fontPreview, 300, 25));
			font.add(BorderTool.getFixedSizeItem(selectFontNoAC, 70, 25));
		
		// Cells fill left to right, row by row, so the adds below pair the title with an empty
		// filler, location with caption, size with background image, and font with background
		// colour.
		setLayout(new GridLayout(4, 2, 0, 0));
			add(title);
			add(new JPanel()); // filler
			add(location);
			add(caption);
			add(size);
			add(bgimg);
			add(font);
			add(bgcolor);
				
		// Runs last, once fontPreview and the rest of the form have been created.
		previewFont();
		
	}
	
	/**
	 * Test method for the panel
	 * 
	 * @param args - handle command line arguments
	 */
	public static void main(String[] args) 
	{
		LookAndFeel.setDefault();
		// Manual check that shows the form in an OK/Cancel dialog and exits the JVM when it
		// closes.
		JOptionPane.showConfirmDialog(null, new ScreenFactoryScreenProperties(), "ScreenFactoryScreenProperties", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		System.exit(0);
	}
}
