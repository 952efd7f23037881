/*
 * A Swing label placed on a screen layout at a given rectangle, with font, alignment, background
 * colour and normal/pressed images, that can hand its mouse events to the layout. Font choices are
 * kept in defaultFont only when the layout is a ScreenLayoutEditor, and clone and getXmlString
 * both use that kept font rather than the one on screen. Because getBackground gives a colour with
 * zero alpha while the label is not opaque, transparency carries through copying and XML export.
 */
package dksh.screen;

import dksh.guitool.AlphaColorChooser;
import dksh.guitool.JFontChooser;
import dksh.util.Xml;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;

public class ScreenLabel
    extends JLabel
    implements ScreenObject
{
    ScreenLayout layout;
    public String objectName;
    public String text;
    public boolean withAction;
    public Color defaultColor;
    public Font defaultFont;
    public int originalFontSize;

    public String image1 = "";
    public String image2 = "";
    public int imageW = 0;
    public int imageH = 0;

    public ScreenLabel(ScreenLayout layout,String objectName ,String text, ScreenRectangle rect, boolean withAction)
    {
        super(text);
        this.layout = layout;
        this.objectName = objectName;
        this.text = text;
        this.withAction = withAction;
        // This goes through the overridden getBackground, so if the label is not opaque at this
        // point the stored colour has alpha 0.
        this.defaultColor = getBackground();
        // Outside an editor layout defaultFont stays null, so a clone or XML export passes null
        // on.
        if (this.layout instanceof ScreenLayoutEditor)
        {
          this.defaultFont = this.layout.defaultFont;
        }
        this.setFont(this.layout.defaultFont);
        this.setFocusable(false);
        this.setBounds(rect);
        if(this.withAction)
        {
            // The layout itself receives this label's mouse events, and only when withAction is
            // set.
            this.addMouseListener(this.layout);
        }
    }

    public boolean isDoubleBuffered()
    {
        return true;
    }

    public void setFontFormat(Font font, Color fontColor, int horAlign, int vertAlign)
    {
      if (null == font)
      {
        if (layout instanceof ScreenLayoutEditor)
        {
          defaultFont = layout.defaultFont;
        }
        this.setFont(layout.defaultFont);
      } else
      {
          if (layout instanceof ScreenLayoutEditor)
          {
              defaultFont = font;
          }

          // Kept so that setFontSize(-1) can go back to this size.
          originalFontSize = font.getSize();
        this.setFont(font);
      }
      if (null != fontColor)
      {
        this.setForeground(fontColor);

      }
      this.setHorizontalAlignment(horAlign);
      // The same value also sets where the text sits relative to the icon.
      this.setHorizontalTextPosition(horAlign);
      this.setVerticalAlignment(vertAlign);
      this.setVerticalTextPosition(vertAlign);
    }

    public void setFontSize(int tempSize)
    {
      // For example, with an original size of 12 and a current size of 18, -1 becomes 12 and the
      // font is rebuilt at 12 with the same family and style.
      if (tempSize == -1)
      {
        tempSize = originalFontSize;
      }
      // Skips building a new Font when the size would not change.
      if (this.getFont().getSize() == tempSize)
      {
        return;
      }
      this.setFont(new Font(this.getFont().getFamily(),
                            this.getFont().getStyle(), tempSize));
    }

    public void setColor(Color backgroundColor)
    {
      if (null == backgroundColor)
      {
        // Null means transparent: opacity is turned off and the starting colour is restored.
        setOpaque(false);
        setBackground(defaultColor);
      }
      else
      {
        setOpaque(true);
        setBackground(backgroundColor);
      }
      this.repaint();
    }

    public void setImage(String imageNormal, String imagePressed,
                         int imageWidth, int imageHeight)
    {
        image1 = imageNormal;
        image2 = imagePressed;
        imageW = imageWidth;
        imageH = imageHeight;
        setIcon(ScreenLayout.loadImage(imageNormal, imageWidth, imageHeight));
        // The pressed image is shown as the disabled icon.
        setDisabledIcon(ScreenLayout.loadImage(imagePressed, imageWidth,
                                               imageHeight));
    }

    public void refreshText()
    {
        if(null != layout)
        {
            // The layout gets the stored template text, which stays as it is; only the shown text
            // changes.
            setText(layout.refreshText(this, text));
        }
    }

    public String getObjectName()
    {
        return objectName;
    }

    public Color getBackground()
    {
        Color color = super.getBackground();
        if(null!=color)
        {
            if (isOpaque() == false)
            {
                // For example, (200,200,200) on a label that is not opaque comes back as
                // (200,200,200,0).
                color = new Color(color.getRed(), color.getGreen(), color.getBlue(),0);
            }
        }
        return color;
    }

    public boolean withAction()
    {
        return withAction;
    }

    public ScreenLabel clone()
    {
        ScreenLabel newobject = new ScreenLabel(this.layout,this.objectName,this.text,new ScreenRectangle(this.getBounds()),this.withAction);
        // Passes defaultFont, so a size set with setFontSize is not copied, and a null defaultFont
        // gives the layout's default font.
        newobject.setFontFormat(defaultFont,this.getForeground(),this.getHorizontalAlignment(),this.getVerticalAlignment());
        newobject.setColor(this.getBackground());
        // Needed because setColor turns opacity on for any non-null colour, including the
        // zero-alpha one from getBackground.
        newobject.setOpaque(this.isOpaque());
        newobject.setImage(this.image1,this.image2,this.imageW,this.imageH);
        return newobject;
    }

    public String getXmlString()
    {
      // Each field goes on its own line indented five tabs, and the last one ends at four tabs
      // before the closing tag.
      String line = "\r\n\t\t\t\t\t";
      String xmlData = line;
      xmlData += Xml.add("Label", "Type") + line;
      xmlData += Xml.add(objectName, "Title") + line;
      xmlData += Xml.add(new ScreenRectangle(this.getBounds()).toXmlString(),
                         "PosSize") + line;
      xmlData += Xml.add(text, "Text") + line;
      xmlData += Xml.add("" + withAction, "Action") + line;
      xmlData += Xml.add(AlphaColorChooser.toXmlString(getBackground(),
          isOpaque()), "Color") + line;
      xmlData += Xml.add(JFontChooser.toXmlString(defaultFont), "Font") + line;
      xmlData += Xml.add(AlphaColorChooser.toXmlString(this.getForeground()),
                         "FontColor") + line;
        xmlData += Xml.add(""+getHorizontalAlignment(), "H_Align") +line;
        xmlData += Xml.add(""+getVerticalAlignment(), "V_Align") +line;
        xmlData +=Xml.add(image1,"ImageNormal")+line;
        xmlData +=Xml.add(image2,"ImagePress")+line;
        xmlData +=Xml.add(""+imageW,"ImageWidth")+line;
        xmlData +=Xml.add(""+imageH,"ImageHeight") + "\r\n\t\t\t\t";
        return xmlData;
    }
}
