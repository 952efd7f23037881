/*
 * Property dialog panel for a screen button, built either for a new button with default values or
 * from an existing button whose settings are copied into the widgets. Both constructors create the
 * subset of inherited widgets a button uses and then call buildPanel. buildPanel registers
 * listeners, adds the button's own select controls and lays everything out, after which the
 * inherited actionPerformed and getters serve the widgets. Image choosers here also accept .gif.
 */
package dksh.screen.factory;

import dksh.guitool.BorderTool;
import dksh.guitool.JIntegerChooser;
import dksh.guitool.LookAndFeel;
import dksh.screen.ScreenButton;
import dksh.screen.ScreenPanel;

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
import javax.swing.border.TitledBorder;

public class ScreenFactoryScreenButtonProperties extends ScreenFactoryProperties implements ActionListener, FocusListener{
	private String [] buttonAcceptImgFormat = { ".jpg", ".gif", ".png" };

	public ScreenFactoryScreenButtonProperties( Object [] panels , String nextObject ){
		referToPanel = new JComboBox(panels);
		// A new button's title comes from the given suffix, e.g. "1" gives NewButton_1.
		titleName = new JTextField("NewButton_"+nextObject);
		width = new JIntegerChooser(200,1,Integer.MAX_VALUE,1);
		height = new JIntegerChooser(100,1,Integer.MAX_VALUE,1);
		imgwidth = new JIntegerChooser(0,0,Integer.MAX_VALUE,1);
		imgheight = new JIntegerChooser(0,0,Integer.MAX_VALUE,1);
		x = new JIntegerChooser(0,0,Integer.MAX_VALUE,1);
		y = new JIntegerChooser(0,0,Integer.MAX_VALUE,1);
		imgpath1 = new JTextField("");
		imgpath2 = new JTextField("");
		text = new JTextField("");

		buildPanel();
	}

	public ScreenFactoryScreenButtonProperties( Object [] panels ,ScreenButton object ){
		referToPanel = new JComboBox( panels );
		// The button's parent must be a ScreenPanel; its title selects the owning panel, and the
		// combo is then disabled so an existing button cannot be moved to another panel here.
		referToPanel.setSelectedItem( ((ScreenPanel)object.getParent()).getTitle() );
		referToPanel.setEnabled(false);
		titleName = new JTextField(object.getObjectName());
		Rectangle rect = object.getBounds();
		width = new JIntegerChooser(rect.getSize().width,1,Integer.MAX_VALUE,1);
		height = new JIntegerChooser(rect.getSize().height,1,Integer.MAX_VALUE,1);
		x = new JIntegerChooser(rect.getLocation().x,0,Integer.MAX_VALUE,1);
		y = new JIntegerChooser(rect.getLocation().y,0,Integer.MAX_VALUE,1);
		// Text, action flag, image sizes, image paths, font, color and alignments are copied from
		// the button, so pressing OK without changes keeps them.
		text = new JTextField(object.text);
		actionEn = new JCheckBox( "" , object.withAction() );

		imgwidth = new JIntegerChooser(object.imageW,0,Integer.MAX_VALUE,1);
		imgheight = new JIntegerChooser(object.imageH,0,Integer.MAX_VALUE,1);
		imgpath1 = new JTextField(object.image1);
		imgpath2 = new JTextField(object.image2);

		defaultFont = object.defaultFont;
		fontColor = object.getForeground();
		hor = object.getHorizontalAlignment();
		vert = object.getVerticalAlignment();

		buildPanel();
	}

	public void buildPanel(){
		LookAndFeel.setDefault();		// for same look with other part of system

		// Replaces the base list so the image choosers also accept .gif.
		setAcceptImageFormat(buttonAcceptImgFormat);

		// Registering this panel as focus listener lets the inherited focusGained select the whole
		// value when the source is a text component.
		width.addFocusListener(this);
		height.addFocusListener(this);
		x.addFocusListener(this);
		y.addFocusListener(this);

		imgwidth.addFocusListener(this);
		imgheight.addFocusListener(this);
		imgpath1.addFocusListener(this);
		selectImage1 = new JButton("Select");
		selectImage1.addActionListener(this);
		imgpath2.addFocusListener(this);
		selectImage2 = new JButton("Select");
		selectImage2.addActionListener(this);

		fontPreview = new JLabel("");
		selectFont = new JButton("Select");
		selectFont.addActionListener(this);

		// keep the state of an edited button, new buttons start enabled
		if( null == actionEn )
			actionEn = new JCheckBox( "" , true);
		actionEn.setFocusable(false);

		// Target Panel part
		JPanel refer = new JPanel(new FlowLayout(FlowLayout.CENTER, 10,10));
		refer.setBorder( new TitledBorder("Target Panel") );
		refer.add(BorderTool.getFixedSizeItem(referToPanel,380,25));

		// Title part
		JPanel title = new JPanel(new FlowLayout(FlowLayout.CENTER,10,10));
		title.setBorder( new TitledBorder("Button Title") );
		title.add(BorderTool.getFixedSizeItem(titleName,380,25));

		// Location part
		JPanel location = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 0));
		location.setBorder( new TitledBorder( "Location" ) );
		location.add(new JLabel(new ImageIcon("images/screen/tool_set_location.png")));
		location.add(BorderTool.addTitledBorderFixed(x,"X coordinate",150,25));
		location.add(BorderTool.addTitledBorderFixed(y,"Y coordinate",150,25));

		// Size part
		JPanel size = new JPanel(new FlowLayout(FlowLayout.CENTER,10,0));
		size.setBorder( new TitledBorder( "Size" ) );
		size.add(new JLabel(new ImageIcon("images/screen/tool_set_size.png")));
		size.add(BorderTool.addTitledBorderFixed(width,"Width",150,25));
		size.add(BorderTool.addTitledBorderFixed(height,"Height",150,25));

		// Text Part
		JPanel buttontext = new JPanel(new FlowLayout(FlowLayout.CENTER,10,10));
		buttontext.setBorder(new TitledBorder("Caption / Text  ( you can use  %VariableName%  or  ^CaptionIndex^ )"));
		buttontext.add(BorderTool.getFixedSizeItem(text,380,25));

		// Font part
		JPanel font = new JPanel(new FlowLayout(FlowLayout.CENTER,10,10));
		font.setBorder(new TitledBorder("Default Font"));
		font.add(BorderTool.getFixedSizeItem(fontPreview,300,25));
		font.add(BorderTool.getFixedSizeItem(selectFont,70,25));

		// Action part
		JPanel actionPanel = new JPanel(new FlowLayout(FlowLayout.CENTER,10,10));
		actionPanel.setBorder(new TitledBorder("Action Event"));
		actionPanel.add(actionEn);
		// The checkbox is shown disabled, so the user cannot toggle it in this dialog.
		actionEn.setEnabled(false);
		// A synthetic event with actionEn as source runs the inherited checkbox branch, which sets
		// the label to Enabled or Disabled for the initial state.
		actionPerformed( new ActionEvent(actionEn, 0, null) );	// change text

		// Image Part
		JPanel img1 = new JPanel(new FlowLayout(FlowLayout.CENTER, 10,10));
		img1.setBorder(new TitledBorder("Normal Image"));
		img1.add(BorderTool.getFixedSizeItem(imgpath1,300,25));
		img1.add(BorderTool.getFixedSizeItem(selectImage1,70,25));

		JPanel img2 = new JPanel(new FlowLayout(FlowLayout.CENTER, 10,10));
		img2.setBorder(new TitledBorder("Pressed Image"));
		img2.add(BorderTool.getFixedSizeItem(imgpath2,300,25));
		img2.add(BorderTool.getFixedSizeItem(selectImage2,70,25));

		// Image Size Part
		JPanel imgSize = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
		imgSize.setBorder(new TitledBorder("Image Size ( 0 = Disable Auto Resize )"));
		imgSize.add(BorderTool.addTitledBorderFixed(imgwidth,"Width",150,25));
		imgSize.add(BorderTool.addTitledBorderFixed(imgheight,"Height",150,25));

		// add to panel
		setLayout(new GridLayout(5, 2, 0, 0));
		add(title);
		add(actionPanel);
		add(buttontext);
		add(font);
		add(refer);
		add(img1);
		add(location);
		add(img2);
		add(size);
		add(imgSize);

		// Fills the font label from defaultFont, fontColor and the alignments, which hold either
		// the defaults or the copied button values.
		previewFont();	// refresh font for selectFont
	}

	public static void main(String args[]){
		LookAndFeel.setDefault();

		// Shows the new-button form with a single empty panel name.
		JOptionPane.showConfirmDialog(null,
		                              new ScreenFactoryScreenButtonProperties( new String[]{""}, "1" ),
		                              "ScreenFactoryScreenButtonProperties",
		                              JOptionPane.OK_CANCEL_OPTION,
		                              JOptionPane.PLAIN_MESSAGE);

		System.exit(0);
	}
}
