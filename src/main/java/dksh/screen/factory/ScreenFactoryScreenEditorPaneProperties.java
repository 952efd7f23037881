/*
 * Builds the Swing property form for creating or editing an editor-pane element on a screen panel.
 * One constructor fills the controls with defaults for a new pane. The other copies name, bounds,
 * page or text, action flag, font and foreground from an existing ScreenEditorPane. Both set the
 * inherited control fields before calling buildPanel, which attaches listeners, groups each
 * control under a titled border and places the groups in a six-by-two grid.
 */
package dksh.screen.factory;

import dksh.guitool.BorderTool;
import dksh.guitool.JIntegerChooser;
import dksh.guitool.LookAndFeel;
import dksh.screen.ScreenEditorPane;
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

public class ScreenFactoryScreenEditorPaneProperties extends ScreenFactoryProperties implements ActionListener, FocusListener{

	/**
	 * Form for a new pane: the suffix is appended to the default title, so "7" gives
	 * "NewEditorPane_7". The target panel combo stays selectable, and the size starts at 200 by
	 * 100 at position 0, 0.
	 */
	public ScreenFactoryScreenEditorPaneProperties( Object[] panels, String nextObject ) {
		super();
		referToPanel = new JComboBox<>( panels );
		titleName = new JTextField("NewEditorPane_" + nextObject);
		width = new JIntegerChooser(200, 1, Integer.MAX_VALUE, 1);
		height = new JIntegerChooser(100, 1, Integer.MAX_VALUE, 1);
		x = new JIntegerChooser(0, 0, Integer.MAX_VALUE, 1);
		y = new JIntegerChooser(0, 0, Integer.MAX_VALUE, 1);
		text = new JTextField("http://www.google.com.hk");
		actionEn = new JCheckBox("", false);
		// With null, the background preview starts transparent and reads "None".
		buildPanel(null);
	}

	
	/**
	 * Form for an existing pane. Its parent must be a ScreenPanel because of the cast; any other
	 * parent throws a ClassCastException.
	 */
	public ScreenFactoryScreenEditorPaneProperties( Object[] panels, ScreenEditorPane object ) {
		super();
		referToPanel = new JComboBox<>( panels );
		// setSelectedItem leaves the selection unchanged unless the parent's title equals an entry
		// of panels. The combo is then disabled, so an existing pane cannot be moved to another
		// panel from here.
		referToPanel.setSelectedItem(((ScreenPanel)object.getParent()).getTitle());
		referToPanel.setEnabled(false);
		titleName = new JTextField(object.getObjectName());
		// One getBounds call supplies both the size choosers and the location choosers, so the
		// form opens at the pane's current geometry.
		Rectangle rect = object.getBounds();
		width = new JIntegerChooser(rect.getSize().width, 1, Integer.MAX_VALUE, 1);
		height = new JIntegerChooser(rect.getSize().height, 1, Integer.MAX_VALUE, 1);
		x = new JIntegerChooser(rect.getLocation().x, 0, Integer.MAX_VALUE, 1);
		y = new JIntegerChooser(rect.getLocation().y, 0, Integer.MAX_VALUE, 1);
		text = new JTextField(object.text);
		actionEn = new JCheckBox("", object.withAction());
		// Font and foreground are copied before buildPanel because its final previewFont call
		// shows them. Unlike the clock and label forms, no alignment values are copied.
		defaultFont = object.defaultFont;
		fontColor = object.getForeground();
		// Opacity decides whether the pane's background colour is offered as a preview, or "None"
		// is shown.
		if( object.isOpaque() )
			buildPanel( object.getBackground() );
		else
			buildPanel( null );
	}
	
	
	/**
	 * Expects every control the constructors create to be assigned already, since it adds
	 * listeners to them and lays them out. Running it earlier fails with a NullPointerException.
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
		// Removes the checkbox from focus traversal without affecting its click events.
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
		
	//Page / Text
		JPanel buttontext = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
		buttontext.setBorder(new TitledBorder("Page / Text"));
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
		// Feeds a synthetic event from actionEn into this form's action handler, the same route a
		// click takes, so the handler's checkbox logic also runs for the initial checked state.
		actionPerformed(new ActionEvent(actionEn, 0, null));
		
	//Background Color
		bgcolorview = new JLabel("None");
		bgcolorview.setHorizontalAlignment(JLabel.CENTER);
		// The preview label only shows a background colour when opaque. A null colour keeps it
		// transparent with the text "None"; otherwise the text is cleared so the colour shows
		// alone.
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

    // Filling order is row-major with two columns: title and action; page/text and font; blank and
    // background colour; target panel and blank; location and blank; size and blank.
    GridLayout border = new GridLayout( 6, 2 , 0, 0 );
	setLayout( border );
	add( title );
	add( actionPanel );
	add( buttontext );
	add( font );
	// Blank labels hold grid cells so the following section falls into the intended column.
	// Dropping one moves each later section one cell back.
	add(new JLabel(""));
	add( bgcolor );
	add( refer );
	add(new JLabel(""));
	add( location );
	add(new JLabel(""));
	add( size );
	add(new JLabel(""));
		
	// Must come after fontPreview exists, which is why it is the last step.
	previewFont();
	}
	
	
	/**
	 * Shows a new editor-pane form in an OK/Cancel dialog with a single empty panel entry and
	 * suffix "1", then exits regardless of the choice.
	 */
	public static void main(String[] args)
	{
		LookAndFeel.setDefault();
		
		JOptionPane.showConfirmDialog(null, new ScreenFactoryScreenEditorPaneProperties(new String []{""}, "1" ), "ScreenFactoryScreenEditorPaneProperties", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		System.exit(0);
	}
}
