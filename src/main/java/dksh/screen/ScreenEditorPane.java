/*
 * Implements an editor pane on a ScreenLayout whose text is first tried as a page URL and
 * otherwise shown as literal text, both at construction and on every refreshText. It supports font
 * and color settings, using an alpha-0 background to mark transparency, and cloning and XML
 * serialization.
 */
package dksh.screen;

import dksh.guitool.AlphaColorChooser;
import dksh.guitool.JFontChooser;
import dksh.util.Xml;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JEditorPane;

@SuppressWarnings("serial")
public class ScreenEditorPane extends JEditorPane implements ScreenObject {

  ScreenLayout layout;
  public String objectName;
  public String text;
  public boolean withAction;
  public Color defaultColor;
  public Font defaultFont;
  public int originalFontSize;

  public ScreenEditorPane(ScreenLayout layout, String objectName, String text,
      ScreenRectangle rect, boolean withAction) {
    super();
    try {
      // A string that setPage cannot load, such as plain prose, lands in the catch and is
      // displayed as text.
      setPage(text);
    } catch (Exception e) {
      setText(text);
    }
    this.layout = layout;
    this.objectName = objectName;
    this.text = text;
    this.withAction = withAction;
    // Captured through the overridden getBackground, so it is the value later restored for null
    // colors.
    this.defaultColor = this.getBackground();
    if (layout instanceof ScreenLayoutEditor) {
      this.defaultFont = this.layout.defaultFont;
    }
    this.setFont(this.layout.defaultFont);

    this.setFocusable(false);

    setBounds(rect);
    // Mouse events reach the layout only when withAction is set.
    if (this.withAction) {
      addMouseListener(this.layout);
    }
  }
  @Override
  public boolean isDoubleBuffered(){return true;}
  /**
   * Alignment arguments are ignored for this component.
   */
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
  }

  @Override
  public void setFontSize(int tempSize) {
    if (tempSize == -1) {
      tempSize = originalFontSize;
    }
    if (this.getFont().getSize() == tempSize) {
      return;
    }

    setFont(new Font(this.getFont().getFamily(), this.getFont().getStyle(), tempSize));
  }

  /**
   * Null makes the pane transparent and restores the default color; any color makes it opaque.
   */
  public void setColor(Color backgroundColor) {
    if (null == backgroundColor) {
      setOpaque(false);
      setBackground(defaultColor);
    } else {
      this.setOpaque(true);
      setBackground(backgroundColor);
    }
    this.repaint(); // for showing background by color
  }

  @Override
public void refreshText() {
	// Unlike ScreenButton, layout.refreshText is not consulted; the stored text is reloaded as-is.
	if (null != layout) {
      try {
		this.setPage(text);
	} catch (Exception e) {
		this.setText(text);
	}
    }
    if (null != getTopLevelAncestor()) {
      getTopLevelAncestor().repaint();
    }
  }

  @Override
  public String getObjectName() {
  return objectName;
  }

  @Override
public Color getBackground() {
	  Color color = super.getBackground();
	  // When not opaque, the same RGB is returned with alpha 0.
	  if (null != color && !isOpaque()) {
		color = new Color(color.getRed(), color.getGreen(), color.getBlue(), 0);
	  }
	  return color;
	}

  @Override
  public boolean withAction() {
    return withAction;
  }

  @Override
  public ScreenEditorPane clone() {
    ScreenEditorPane newobject = new ScreenEditorPane(layout, this.objectName, this.text,
        new ScreenRectangle(this.getBounds()), this.withAction);
    // A transparent source yields a non-null alpha-0 color, which setColor treats as opaque, so
    // the next line restores the real opacity. The font is not copied.
    newobject.setColor(this.getBackground());
    newobject.setOpaque(this.isOpaque());
    return newobject;
  }

  @Override
public String getXmlString() {
    // Writes no alignment elements and ends with the element separator rather than a closing
    // indent.
    String line = "\r\n\t\t\t\t\t";
    String xmlData = line;
    xmlData += Xml.add("EditorPane", "Type") + line;
    xmlData += Xml.add(this.objectName, "Title") + line;
    xmlData += Xml.add(new ScreenRectangle(this.getBounds()).toXmlString(), "PosSize") + line;
    xmlData += Xml.add(this.text, "Text") + line;
    xmlData += Xml.add(this.withAction + "", "Action") + line;
    xmlData += Xml.add(AlphaColorChooser.toXmlString(this.getBackground(), this.isOpaque()), "Color") + line;
    xmlData += Xml.add(JFontChooser.toXmlString(this.defaultFont), "Font") + line;
    xmlData += Xml.add(AlphaColorChooser.toXmlString(this.getForeground()), "FontColor") + line;
    return xmlData;

  }

}
