/*
 * Implements a button placed on a ScreenLayout, which receives its mouse events and supplies its
 * default font and current text. It supports font and alignment formatting, normal and pressed
 * image icons, cloning and XML serialization of its settings. The template text is kept separately
 * from the displayed text, so refreshes always start from the template.
 */
package dksh.screen;

import dksh.guitool.AlphaColorChooser;
import dksh.guitool.JFontChooser;
import dksh.util.Xml;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JButton;

public class ScreenButton extends JButton implements ScreenObject {
	/**
	 * Source of the default font and refreshed text; it is also registered as this button's mouse
	 * listener.
	 */
	ScreenLayout layout;
	public String objectName;
	public String text;
	public String image1 = "";
	public String image2 = "";
	public int imageW = 0;
	public int imageH = 0;
	/**
	 * Set only when the layout is a ScreenLayoutEditor; otherwise it stays null.
	 */
	public Font defaultFont;
	/**
	 * Updated only when an explicit font is given and 0 until then, so setFontSize(-1) before that
	 * asks for size 0.
	 */
	public int originalFontSize;


	public ScreenButton(ScreenLayout layout, String objectName, String text,
			ScreenRectangle rect) {
		super(text);
		this.layout = layout;
		this.objectName = objectName;
		this.text = text;
		if (layout instanceof ScreenLayoutEditor) {
			this.defaultFont = this.layout.defaultFont;
		}
		this.setFont(this.layout.defaultFont);
		this.setFocusable(false);

		this.setOpaque(false);
		setBounds(rect);
		// Registered unconditionally, matching withAction always returning true.
		addMouseListener(this.layout);
	}
	@Override
public boolean isDoubleBuffered(){return true;}

	@Override
	public void setFontFormat(Font font, Color fontColor,int horAlign, int vertAlign) {
		if (null == font) {
			if (layout instanceof ScreenLayoutEditor) {
				defaultFont = layout.defaultFont;
			}
			setFont(layout.defaultFont);
		} else {
			if (layout instanceof ScreenLayoutEditor) {
				defaultFont = font;
			}
			originalFontSize = font.getSize();
			setFont(font);
		}
		if (null != fontColor) {
			setForeground(fontColor);
		}
		
		// The same value sets both the content alignment and the text position relative to the
		// icon.
		setHorizontalAlignment(horAlign);
		setHorizontalTextPosition(horAlign);
		setVerticalAlignment(vertAlign);
		setVerticalTextPosition(vertAlign);
	}

	@Override
	public void setFontSize(int tempSize) {
		// -1 means restore: with an original size of 14 and a current size of 20, the font returns
		// to 14. An equal size returns early without building a new Font.
		if (tempSize == -1) {
			tempSize = originalFontSize;
		}
		if (this.getFont().getSize() == tempSize) {
			return;
		}
		setFont(new Font(this.getFont().getFamily(), this.getFont().getStyle(), tempSize));
	}

	public void setImage(String imageNormal, String imagePressed, int imageWidth, int imageHeight) {
		image1 = imageNormal;
		image2 = imagePressed;
		imageW = imageWidth;
		imageH = imageHeight;
		setIcon(ScreenLayout.loadImage(imageNormal, imageWidth, imageHeight));
		// The rollover icon reuses the normal image, so hovering shows no change; only pressing
		// shows the second image.
		setRolloverIcon(ScreenLayout.loadImage(imageNormal, imageWidth, imageHeight));
		setPressedIcon(ScreenLayout.loadImage(imagePressed, imageWidth, imageHeight));
	}

	@Override
public void refreshText() {
		  if (null != layout) {
			  // Passes the stored template, not the displayed text, so every refresh resolves from
			  // the same source string.
			  this.setText(layout.refreshText(this, this.text));
		    }
		}

	@Override
	public String getObjectName() {
		return objectName;
	}

	@Override
	public boolean withAction() {
		return true;
	}

	@Override
public ScreenButton clone() {
		ScreenButton newobject = new ScreenButton(layout, this.objectName, this.text,
				new ScreenRectangle(this.getBounds()));
		// Passes defaultFont, which is null outside an editor layout, so the clone then falls back
		// to the layout's default font.
		newobject.setFontFormat(this.defaultFont, this.getForeground(), this.getHorizontalAlignment(), this.getVerticalAlignment());
		newobject.setImage(this.image1, this.image2, this.imageW, this.imageH);
		return newobject;
	}

	@Override
public String getXmlString() {
		// Indented five tabs for nesting inside a layout element; the last element closes with
		// four tabs.
		String line = "\r\n\t\t\t\t\t";
		String xmlData = line;
		xmlData += Xml.add("Button", "Type") + line;
		xmlData += Xml.add(this.objectName, "Title") + line;
		xmlData += Xml.add(new ScreenRectangle(this.getBounds()).toXmlString(), "PosSize") + line;
		xmlData += Xml.add(this.text, "Text") + line;
		xmlData += Xml.add(JFontChooser.toXmlString(this.defaultFont), "Font") + line;
		xmlData += Xml.add(AlphaColorChooser.toXmlString(this.getForeground()), "FontColor") + line;
		xmlData += Xml.add(this.getHorizontalAlignment() +"", "H_Align") + line;
		xmlData += Xml.add(this.getVerticalAlignment() +"", "V_Align") + line;
		xmlData += Xml.add(this.image1, "ImageNormal") + line;
		xmlData += Xml.add(this.image2, "ImagePress") + line;
		xmlData += Xml.add(this.imageW +"", "ImageWidth") + line;
		xmlData += Xml.add(this.imageH +"", "ImageHeight") + "\r\n\t\t\t\t";
		return xmlData;
	}

}
