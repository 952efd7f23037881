/*
 * Builds the Swing property form for creating or editing a label or image element on a screen
 * panel. Besides name, bounds, caption text, action flag, font and background, it holds a normal
 * and a pressed image path and an image size. The image controls are created in the constructors,
 * not in buildPanel, because buildPanel attaches focus listeners to them. buildPanel restricts
 * image selection to three file extensions, wires every listener, and fills all twelve cells of a
 * six-by-two grid, with only one blank cell.
 */
package dksh.screen.factory;

import dksh.guitool.BorderTool;
import dksh.guitool.JIntegerChooser;
import dksh.guitool.LookAndFeel;
import dksh.screen.ScreenLabel;
import dksh.screen.ScreenPanel;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

public class ScreenFactoryScreenImageProperties extends ScreenFactoryProperties implements ActionListener, FocusListener {
	/**
	 * Extensions handed to setAcceptImageFormat at the start of buildPanel, before the image
	 * Select buttons are created.
	 */
	private String[] buttonAcceptImgFormat = {".jpg", ".gif", ".png"};

	/**
	 * Form for a new label: the suffix is appended to the default title, so "2" gives
	 * "NewLabel_2". The size starts at 200 by 200 at position 0, 0, the caption and both image
	 * paths start empty, and the image size starts at 0 by 0.
	 */
	public ScreenFactoryScreenImageProperties( Object[] panels, String nextObject ) {
		super();
		referToPanel = new JComboBox<>( panels );
		titleName = new JTextField("NewLabel_" + nextObject);
		width = new JIntegerChooser(200, 1, Integer.MAX_VALUE, 1);
		height = new JIntegerChooser(200, 1, Integer.MAX_VALUE, 1);
		x = new JIntegerChooser(0, 0, Integer.MAX_VALUE, 1);
		y = new JIntegerChooser(0, 0, Integer.MAX_VALUE, 1);
		text = new JTextField("");
		actionEn = new JCheckBox("", false);
		imgwidth = new JIntegerChooser(0, 0, Integer.MAX_VALUE, 1);
		imgheight = new JIntegerChooser(0, 0, Integer.MAX_VALUE, 1);
		imgpath1 = new JTextField("");
		imgpath2 = new JTextField("");
		// A null colour makes the background preview start transparent, reading "None".
		buildPanel(null);
	}

	
	/**
	 * Form for an existing ScreenLabel. Its parent must be a ScreenPanel because of the cast; any
	 * other parent throws a ClassCastException.
	 */
	public ScreenFactoryScreenImageProperties( Object[] panels, ScreenLabel object ) {
		super();
		referToPanel = new JComboBox<>( panels );
		// The selection only changes if the parent's title equals an entry of panels. Disabling
		// the combo keeps the label on its current panel.
		referToPanel.setSelectedItem(((ScreenPanel)object.getParent()).getTitle());
		referToPanel.setEnabled(false);
		titleName = new JTextField(object.getObjectName());
		// Size and location both come from one getBounds call, so the choosers start at the
		// label's current geometry.
		Rectangle rect = object.getBounds();
		width = new JIntegerChooser(rect.getSize().width, 1, Integer.MAX_VALUE, 1);
		height = new JIntegerChooser(rect.getSize().height, 1, Integer.MAX_VALUE, 1);
		x = new JIntegerChooser(rect.getLocation().x, 0, Integer.MAX_VALUE, 1);
		y = new JIntegerChooser(rect.getLocation().y, 0, Integer.MAX_VALUE, 1);
		text = new JTextField(object.text);
		actionEn = new JCheckBox("", object.withAction());
		// Image size and both image paths are copied from the label, so the form reopens with its
		// current images.
		imgwidth = new JIntegerChooser(object.imageW, 0, Integer.MAX_VALUE, 1);
		imgheight = new JIntegerChooser(object.imageH, 0, Integer.MAX_VALUE, 1);
		imgpath1 = new JTextField(object.image1);
		imgpath2 = new JTextField(object.image2);
		// Font, foreground and alignments are set before buildPanel, so its closing previewFont
		// call reflects the label's own font.
		defaultFont = object.defaultFont;
		fontColor = object.getForeground();
		hor = object.getHorizontalAlignment();
		vert = object.getVerticalAlignment();
		// Only an opaque label's background colour is passed on; a transparent label gets "None".
		if( object.isOpaque() )
			buildPanel( object.getBackground() );
		else
			buildPanel( null );
	}
	
	
	/**
	 * Relies on the constructor having created every control it touches, including imgwidth,
	 * imgheight, imgpath1 and imgpath2. Calling it before they exist throws a
	 * NullPointerException.
	 */
	public void buildPanel( Color backgroundColor )
	{
		LookAndFeel.setDefault();
		
	//Image Format
		setAcceptImageFormat( buttonAcceptImgFormat );
		
	//Change Size Location
		width.addFocusListener( this );
		height.addFocusListener( this );
		x.addFocusListener( this );
		y.addFocusListener( this );
		
	//Image
		imgwidth.addFocusListener( this );
		imgheight.addFocusListener( this );
		
		imgpath1.addFocusListener( this );
		selectImage1 = new JButton( "Select" );
		selectImage1.addActionListener( this );
		
		imgpath2.addFocusListener( this );
		selectImage2 = new JButton( "Select" );
		selectImage2.addActionListener( this );
		
	//Font
		fontPreview = new JLabel("");
		selectFont = new JButton( "Select" );
		selectFont.addActionListener( this );
		
	//Enable Action
		actionEn.addActionListener(this);
		// The checkbox is removed from focus traversal, but clicking it still fires the action
		// listener.
		actionEn.setFocusable(false);

	//Target Panel
		JPanel refer = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
		refer.setBorder(new TitledBorder("Target Panel"));
		refer.add(BorderTool.getFixedSizeItem(referToPanel, 380, 25));
		
	//Title
		JPanel title = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
		title.setBorder(new TitledBorder("Label/Image Title"));
		title.add(BorderTool.getFixedSizeItem(titleName, 380, 25));
		
	//Position & Size
		JPanel location = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 0));
		location.setBorder(new TitledBorder("Location"));
		location.add(new JLabel(new ImageIcon("images/screen/tool_set_location.png")));
		location.add(BorderTool.addTitledBorderFixed( x, "X coordinate", 150, 25 ));
		location.add(BorderTool.addTitledBorderFixed( y, "Y coordinate", 150, 25 ));
		
		JPanel size = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 0));
		size.setBorder(new TitledBorder("Size"));
		size.add(new JLabel(new ImageIcon("images/screen/tool_set_size.png")));
		size.add(BorderTool.addTitledBorderFixed( width, "Width", 150, 25 ));
		size.add(BorderTool.addTitledBorderFixed( height, "Height", 150, 25 ));
		
	//Caption Text
		JPanel buttontext = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
		buttontext.setBorder(new TitledBorder("Caption / Text  ( you can use  %VariableName%  or  ^CaptionIndex^ )"));
		buttontext.add(BorderTool.getFixedSizeItem(text, 380, 25));
		
	//Font Preview & Change
		JPanel font = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
		font.setBorder(new TitledBorder("Default Font"));
		font.add(BorderTool.getFixedSizeItem(fontPreview, 300, 25));
		font.add(BorderTool.getFixedSizeItem(selectFont, 70, 25));
		
	//Enable Action
		JPanel actionPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
		actionPanel.setBorder(new TitledBorder("Action Event"));
		actionPanel.add(actionEn);
		// Sends a synthetic event from actionEn through this form's own action handler, the path a
		// real click takes. This lets the handler's checkbox logic run once for the initial state.
		actionPerformed(new ActionEvent(actionEn, 0, null));
		
	//Background Color
		bgcolorview = new JLabel("None");
		bgcolorview.setHorizontalAlignment(JLabel.CENTER);
		// A JLabel draws its background only when opaque. A colour therefore clears the "None"
		// text, sets the background and enables opacity; null keeps the label transparent with
		// "None".
		if( null == backgroundColor )
			bgcolorview.setOpaque( false );
		else {
			bgcolorview.setText("");
			bgcolorview.setBackground( backgroundColor );
			bgcolorview.setOpaque( true );
		}
		bgcolorview.setBorder( new LineBorder( Color.LIGHT_GRAY ) );
		
		selectColor = new JButton("Select");
		selectColor.addActionListener(this);
		
		clearColor = new JButton("Clear");
		clearColor.addActionListener(this);
		
		JPanel bgcolor = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
		bgcolor.setBorder(new TitledBorder("Background Color"));
		bgcolor.add(BorderTool.getFixedSizeItem(bgcolorview, 220, 25));
		bgcolor.add(BorderTool.getFixedSizeItem(selectColor, 70, 25));
		bgcolor.add(BorderTool.getFixedSizeItem(clearColor, 70, 25));

	//Image Select
		JPanel img1 = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
		img1.setBorder(new TitledBorder("Normal Image"));
		img1.add(BorderTool.getFixedSizeItem(imgpath1, 300, 25));
		img1.add(BorderTool.getFixedSizeItem(selectImage1, 70, 25));
		
		JPanel img2 = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
		img2.setBorder(new TitledBorder("Pressed Image"));
		img2.add(BorderTool.getFixedSizeItem(imgpath2, 300, 25));
		img2.add(BorderTool.getFixedSizeItem(selectImage2, 70, 25));
		
	//Image Size
		JPanel imgSize = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
		// The border text states the rule for these choosers: 0 turns off automatic resizing of
		// the image.
		imgSize.setBorder(new TitledBorder("Image Size ( 0 = Disable Auto Resize )"));
		imgSize.add(BorderTool.addTitledBorderFixed( imgwidth, "Width", 150, 25 ));
		imgSize.add(BorderTool.addTitledBorderFixed( imgheight, "Height", 150, 25 ));
		
    // Twelve cells fill row by row: title and action; caption and font; blank and background
    // colour; target panel and normal image; location and pressed image; size and image size.
    GridLayout border = new GridLayout( 6, 2 , 0, 0 );
	setLayout( border );
	add( title );
	add( actionPanel );
	add( buttontext );
	add( font );
	// The single blank label keeps the background colour section in the right column. Removing it
	// shifts every later section by one cell.
	add(new JLabel(""));
	add( bgcolor );
	add( refer );
	add( img1 );
	add( location );
	add( img2 );
	add( size );
	add( imgSize );
		
	// Runs last because it needs fontPreview, which this method creates above.
	previewFont();
	}
	
	
	/**
	 * Shows a new label form in an OK/Cancel dialog with one empty panel entry and suffix "1",
	 * then exits whatever the user picks.
	 */
	public static void main(String[] args)
	{
		LookAndFeel.setDefault();
		
		JOptionPane.showConfirmDialog(null, new ScreenFactoryScreenImageProperties(new String []{""}, "1" ), "ScreenFactoryScreenImageProperties", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		System.exit(0);
	}
}
