/*
 * Builds the Swing property form for creating or editing a clock element on a screen panel. The
 * constructor taking a name suffix fills the controls with defaults for a new clock. The one
 * taking an existing ScreenClock copies its name, bounds, format text, action flag, font, colours
 * and alignment. Both assign the inherited control fields first and then call buildPanel, which
 * attaches listeners to those same fields, wraps each in a titled section and arranges the
 * sections in a six-by-two grid.
 */
package dksh.screen.factory;

import dksh.guitool.BorderTool;
import dksh.guitool.JIntegerChooser;
import dksh.guitool.LookAndFeel;
import dksh.screen.ScreenClock;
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

public class ScreenFactoryScreenClockProperties extends ScreenFactoryProperties implements ActionListener, FocusListener {

	/**
	 * Form for a new clock: nextObject is appended to the default title, so "3" gives
	 * "NewClock_3". The target panel combo stays enabled so the user can choose where the clock
	 * goes. The display format starts as a SimpleDateFormat pattern, where HH gives the hour from
	 * 00 to 23, followed by day, month and year.
	 */
	public ScreenFactoryScreenClockProperties( Object[] panels, String nextObject ) {
		super();
		referToPanel = new JComboBox<>( panels );
		titleName = new JTextField("NewClock_" + nextObject);
		width = new JIntegerChooser(200, 1, Integer.MAX_VALUE, 1);
		height = new JIntegerChooser(100, 1, Integer.MAX_VALUE, 1);
		x = new JIntegerChooser(0, 0, Integer.MAX_VALUE, 1);
		y = new JIntegerChooser(0, 0, Integer.MAX_VALUE, 1);
		text = new JTextField("HH:mm:ss dd/MM/yyyy");
		actionEn = new JCheckBox("", false);
		// Passing null makes the background preview start as "None".
		buildPanel(null);
	}

	
	/**
	 * Form for an existing clock. The object must already sit inside a ScreenPanel, because its
	 * parent is cast to one; any other parent throws a ClassCastException.
	 */
	public ScreenFactoryScreenClockProperties( Object[] panels, ScreenClock object ) {
		super();
		referToPanel = new JComboBox<>( panels );
		// Selecting by the parent's title only changes the selection if that title equals one of
		// the entries in panels. Disabling the combo keeps the clock on its current panel.
		referToPanel.setSelectedItem(((ScreenPanel)object.getParent()).getTitle());
		referToPanel.setEnabled(false);
		titleName = new JTextField(object.getObjectName());
		// Bounds are read once and split into size and location, so the choosers start at the
		// clock's current pixel geometry.
		Rectangle rect = object.getBounds();
		width = new JIntegerChooser(rect.getSize().width, 1, Integer.MAX_VALUE, 1);
		height = new JIntegerChooser(rect.getSize().height, 1, Integer.MAX_VALUE, 1);
		x = new JIntegerChooser(rect.getLocation().x, 0, Integer.MAX_VALUE, 1);
		y = new JIntegerChooser(rect.getLocation().y, 0, Integer.MAX_VALUE, 1);
		text = new JTextField(object.text);
		actionEn = new JCheckBox("", object.withAction());
		// Font, foreground and both alignments are copied before buildPanel, so its closing
		// previewFont call can show the clock's own font.
		defaultFont = object.defaultFont;
		fontColor = object.getForeground();
		hor = object.getHorizontalAlignment();
		vert = object.getVerticalAlignment();
		// Only an opaque clock paints its background, so a transparent one is shown as having no
		// background colour.
		if( object.isOpaque() )
			buildPanel( object.getBackground() );
		else
			buildPanel( null );
	}
	
	
	/**
	 * Must run only after the constructor has assigned width, height, x, y, actionEn,
	 * referToPanel, titleName and text, because it registers listeners on those objects and lays
	 * them out. If any is still unset, a NullPointerException is thrown.
	 */
	public void buildPanel( Color backgroundColor )
	{
		LookAndFeel.setDefault();
		
	//Image
		imgwidth = new JIntegerChooser(0, 1, Integer.MAX_VALUE, 1);
		imgheight = new JIntegerChooser(0, 1, Integer.MAX_VALUE, 1);
		imgpath1 = new JTextField("");
		imgpath2 = new JTextField("");
		
	//Change Size Location
		width.addFocusListener( this );
		height.addFocusListener( this );
		x.addFocusListener( this );
		y.addFocusListener( this );
		
	//Font
		fontPreview = new JLabel("");
		selectFont = new JButton( "Select" );
		selectFont.addActionListener( this );
		
	//Enable Action
		actionEn.addActionListener(this);
		// Keeps the checkbox out of keyboard focus traversal; mouse clicks still reach its action
		// listener.
		actionEn.setFocusable(false);

	//Target Panel
		JPanel refer = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
		refer.setBorder(new TitledBorder("Target Panel"));
		refer.add(BorderTool.getFixedSizeItem(referToPanel, 380, 25));
		
	//Title
		JPanel title = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
		title.setBorder(new TitledBorder("Date/Time Title"));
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
		
	//Display Format
		JPanel buttontext = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
		buttontext.setBorder(new TitledBorder("Display Format ( refer to java.text.SimpleDateFormat )"));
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
		// Runs this form's own action handler once with an event whose source is actionEn, the
		// same path a click on the checkbox takes. Whatever the handler does for that checkbox
		// then also applies to its starting state. It comes after the listener and the checkbox's
		// section exist.
		actionPerformed(new ActionEvent(actionEn, 0, null));
		
	//Background Color
		bgcolorview = new JLabel("None");
		bgcolorview.setHorizontalAlignment(JLabel.CENTER);
		// A JLabel paints its background only when opaque. With a colour, the "None" text is
		// cleared, the colour is set and opacity is turned on; with null, the label stays
		// transparent and keeps "None".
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

    // Twelve cells fill row by row, two per row: title and action; format and font; a blank and
    // background colour; target panel and a blank; location and a blank; size and a blank.
    GridLayout border = new GridLayout( 6, 2 , 0, 0 );
	setLayout( border );
	add( title );
	add( actionPanel );
	add( buttontext );
	add( font );
	// Empty labels occupy cells so the next section lands in its intended column. Removing one
	// shifts every later section by a cell.
	add(new JLabel(""));
	add( bgcolor );
	add( refer );
	add(new JLabel(""));
	add( location );
	add(new JLabel(""));
	add( size );
	add(new JLabel(""));
		
	// Runs last because it needs fontPreview, created earlier in this method, along with the font
	// fields set by the constructor.
	previewFont();
	}
	
	
	/**
	 * Stand-alone preview that opens a new-clock form in an OK/Cancel dialog, with one empty panel
	 * entry and suffix "1".
	 */
	public static void main(String[] args)
	{
		LookAndFeel.setDefault();
		
		JOptionPane.showConfirmDialog(null, new ScreenFactoryScreenClockProperties(new String []{""}, "1" ), "ScreenFactoryScreenClockProperties", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		// The dialog's result is ignored, and the program exits whichever button is pressed.
		System.exit(0);
	}
}
