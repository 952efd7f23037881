/*
 * Shared base panel for the editor's object property dialogs. It holds the input widgets and the
 * current font, color and alignment settings, and exposes them through getters that are read after
 * the dialog closes. Widgets are left null here: a subclass builds only the ones its object type
 * needs, and each getter and listener branch relies on its matching widget existing. The panel
 * handles button clicks itself, opening file, color or font choosers and writing the result back
 * into a path field, a preview label or the font settings. Text components it listens to get their
 * whole content selected on focus.
 */
package dksh.screen.factory;

import dksh.guitool.AlphaColorChooser;
import dksh.guitool.FileChooserFileFilter;
import dksh.guitool.JFontChooser;
import dksh.guitool.JIntegerChooser;
import dksh.screen.ScreenRectangle;
import dksh.util.StringTool;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

public abstract class ScreenFactoryProperties extends JPanel implements ActionListener, FocusListener{
	/**
	 * Extensions offered by the image file choosers; a subclass may replace the list through
	 * setAcceptImageFormat before a chooser opens.
	 */
	String [] acceptImgFormat = { ".jpg", ".png" };

	// field
	JIntegerChooser width, height;	// size
	JIntegerChooser x, y;		// location
	JIntegerChooser imgwidth, imgheight;	// image size
	JTextField titleName;		// title or text
	JTextField bgimgpath, captionpath;	// background image path, caption file path
	JTextField imgpath1, imgpath2; // normal, pressed image path
	JTextField text;	// text
	JButton selectImage, selectImage1, selectImage2;
	JButton selectFont, selectFontNoAC, selectColor, clearColor, selectCaption;	// font, color and caption selectors
	JLabel bgcolorview;		// preview color
	JLabel fontPreview;			// preview selected font
	JComboBox referToPanel;	// for ScreenPanel, which panel used this object as child
	JCheckBox actionEn;	    // for ScreenButton, which is used for disable action.

	// default properties
	Font defaultFont = new Font("SansSerif", Font.PLAIN, 24);
	Color fontColor = Color.BLACK;
	int hor = 0;	// Horizontal Alignment : CENTER
	int vert = 0;	// Vertical Alignment : CENTER

	/*-----------------------------------------------------*/
	public String getPanel(){
		return (String)referToPanel.getSelectedItem();
	}

	public ScreenRectangle getRectangle(){
		// Joins the four chooser values into one comma-separated string, e.g. x=10, y=20,
		// width=200, height=100 gives "10,20,200,100", and ScreenRectangle is built from that
		// string.
		return new ScreenRectangle( x.getValue()+","+y.getValue()+","+width.getValue()+","+height.getValue());
	}

	public String getTitle(){
		return titleName.getText();
	}

	public String getText(){
		return text.getText();
	}

	public boolean withAction(){
		return actionEn.isSelected();
	}

	public String getImagePath(){
		return bgimgpath.getText();
	}

	public String getPressedImage(){
		return imgpath2.getText();
	}

	public String getNormalImage(){
		return imgpath1.getText();
	}

	public int getImageWidth(){
		return imgwidth.getValue();
	}

	public int getImageHeight(){
		return imgheight.getValue();
	}

	public Color getBackgroundColor(){
		// previewColor leaves the label text empty only when a color was chosen and writes "None"
		// for transparent, so the text decides whether the label background is a real choice or
		// null is returned.
		if("".equals( bgcolorview.getText() ))
			return bgcolorview.getBackground();
		return null;
	}

	public void setDefaultFont(Font font){
		defaultFont = font;
	}

	public Font getFont(){
		return defaultFont;
	}

	public Color getFontColor(){
		return fontColor;
	}

	public int getHorizontalAlignment(){
		return hor;
	}

	public int getVerticalAlignment(){
		return vert;
	}

	public String getCaptionPath(){
		return captionpath.getText();
	}

	public void setAcceptImageFormat( String [] formats ){
		acceptImgFormat = formats;
	}

	public void previewFont(){
		// Shows the font's own name rendered in that font, color and alignment, so the label works
		// as a live sample of the settings.
		fontPreview.setText(defaultFont.getName());
		fontPreview.setFont(defaultFont);
		fontPreview.setForeground(fontColor);
		fontPreview.setHorizontalAlignment(hor);
		fontPreview.setVerticalAlignment(vert);
	}

	// color is null : transparent
	public void previewColor(Color color){
		if(null == color){
			bgcolorview.setText("None");
			// A non-opaque label does not paint its background, so the transparent choice shows no
			// fill.
			bgcolorview.setOpaque(false);
			bgcolorview.setBackground(null);
		} else {
			bgcolorview.setText("");
			bgcolorview.setOpaque(true);
			bgcolorview.setBackground(color);
		}

		// Repaints the whole panel so the changed label background and text show at once.
		repaint();
	}


	/* FocusListener */
	public void focusGained(FocusEvent fe){
		if(fe.getSource() instanceof JTextComponent){
			final JTextComponent jtc = (JTextComponent)fe.getSource();
			// Selection is deferred with invokeLater so it runs after the focus event and any
			// mouse-click caret placement have been processed; selecting at once could be undone
			// by that handling.
			SwingUtilities.invokeLater(new Runnable(){
				public void run(){ jtc.selectAll(); }
			});
		}
	}

	public void focusLost(FocusEvent fe){}

	// get short path name relative to screenlayout folder
	// ex. php/phpthumb/test.png ==> screenlayout/php/phpthumb/test.png
	// php/image/test.png ==> screenlayout/php/image/test.png
	private String getShortPath(File file){
		String absolutePath = file.getAbsolutePath();
		// Backslashes become slashes first, so Windows paths and the search below use one
		// separator.
		absolutePath = StringTool.replaceAll(absolutePath, "\\", "/");
		// Everything before the first "screenlayout" is dropped, e.g.
		// C:\work\screenlayout\php\a.png becomes screenlayout/php/a.png; a file outside that
		// folder keeps its full absolute path.
		if(absolutePath.contains("screenlayout")){
			absolutePath = absolutePath.substring( absolutePath.indexOf("screenlayout"));
		}
		return absolutePath;
	}

	/* ActionListener */
	public void actionPerformed(ActionEvent ae){
		// Each branch checks its button for null because a subclass creates only some of the
		// buttons, then compares it with the event source; only the first match runs.
		if(      null != selectImage
		      && selectImage.equals(ae.getSource()) ){	//select image
			// The chooser opens at screenlayout relative to the working directory and offers only
			// the accepted image extensions, with the all-files filter removed.
			JFileChooser chooser = new JFileChooser(new File("screenlayout"));
			chooser.setDialogTitle("Select Background Image");
			chooser.setAcceptAllFileFilterUsed(false);
			chooser.addChoosableFileFilter( new FileChooserFileFilter( acceptImgFormat , "Images" ) );

			// 0 is JFileChooser.APPROVE_OPTION; cancel, close or error leaves the path field
			// unchanged.
			if( 0 != chooser.showDialog(this,"Select") )
				return;
			if( null == chooser.getSelectedFile() )
				return;

			bgimgpath.setText( getShortPath(chooser.getSelectedFile()) );

		} else if( null != selectCaption
		           && selectCaption.equals(ae.getSource())){
			JFileChooser chooser = new JFileChooser( new File("screenlayout") );
			chooser.setDialogTitle("Select Caption File");
			chooser.setAcceptAllFileFilterUsed(false);
			chooser.addChoosableFileFilter( new FileChooserFileFilter( ".txt", "Text File in UTF-8 format" ) );

			if( 0 != chooser.showDialog(this,"Select") )
				return;
			if( null == chooser.getSelectedFile() )
				return;

			captionpath.setText( getShortPath(chooser.getSelectedFile()) );

		} else if(    null != selectColor
		           && selectColor.equals(ae.getSource()) ){
			// The chooser starts from the label's current background, which is null after a clear.
			AlphaColorChooser chooser = new AlphaColorChooser(bgcolorview.getBackground());
			int action = JOptionPane.showConfirmDialog(this, chooser, "Select Background Color", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

			// 0 is JOptionPane.OK_OPTION; any other result keeps the previous color.
			if(0 != action)
				return;

			previewColor(chooser.getColor());

		} else if(    null != clearColor
		           && clearColor.equals(ae.getSource()) ) {
			previewColor(null);

		} else if(     null != selectFontNoAC
				    && selectFontNoAC.equals(ae.getSource()) ){
			// Only the font is read back from this chooser, so fontColor, hor and vert stay as
			// they were.
			JFontChooser chooser = new JFontChooser(defaultFont, null, 0, 0, false, false);

			int action = JOptionPane.showConfirmDialog(this, chooser, "Select Font", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

			if(0 != action)
				return;

			defaultFont = chooser.getSelectedFont();
			previewFont();

		} else if(     null != selectFont
				    && selectFont.equals(ae.getSource()) ){
			JFontChooser chooser = new JFontChooser(defaultFont, fontPreview.getForeground(),
			                           fontPreview.getHorizontalAlignment(), fontPreview.getVerticalAlignment(), true, true);

			int action = JOptionPane.showConfirmDialog(this, chooser, "Select Font", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

			if(0 != action)
				return;

			// All four settings are copied from the chooser only on OK, and the preview label is
			// then refreshed to match.
			defaultFont = chooser.getSelectedFont();
			fontColor = chooser.getSelectedColor();
			hor = chooser.getHorizontalAlignment();
			vert = chooser.getVerticalAlignment();

			previewFont();

		} else if(    null != selectImage1
		           && selectImage1.equals(ae.getSource()) ){
			JFileChooser chooser = new JFileChooser(new File("screenlayout"));
			chooser.setDialogTitle("Select Normal Image");
			chooser.setAcceptAllFileFilterUsed(false);
			chooser.addChoosableFileFilter( new FileChooserFileFilter( acceptImgFormat , "Images" ) );

			if( 0 != chooser.showDialog(this,"Select") )
				return;
			if( null == chooser.getSelectedFile() )
				return;

			imgpath1.setText( getShortPath(chooser.getSelectedFile()) );

		} else if(    null != selectImage2
		           && selectImage2.equals(ae.getSource()) ){
			JFileChooser chooser = new JFileChooser(new File("screenlayout"));
			chooser.setDialogTitle("Select Pressed Image");
			chooser.setAcceptAllFileFilterUsed(false);
			chooser.addChoosableFileFilter( new FileChooserFileFilter( acceptImgFormat , "Images" ) );

			if( 0 != chooser.showDialog(this,"Select") )
				return;
			if( null == chooser.getSelectedFile() )
				return;

			imgpath2.setText( getShortPath(chooser.getSelectedFile()) );

		} else if(    null != actionEn
		           && actionEn.equals(ae.getSource()) ){
			// The checkbox label mirrors its own state; subclasses also send a synthetic event
			// here to set the initial text.
			if(actionEn.isSelected())
				actionEn.setText("Enabled");
			else actionEn.setText("Disabled");
		}
	}
}
