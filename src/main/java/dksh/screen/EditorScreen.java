package dksh.screen;

import dksh.guitool.AlphaColorChooser;
import dksh.util.Xml;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;
import javax.swing.plaf.basic.BasicInternalFrameTitlePane;
import javax.swing.plaf.basic.BasicInternalFrameUI;

public class EditorScreen extends JInternalFrame implements ScreenBackPane {

	JComponent bgPanel;
	ScreenRectangle rect;
	Rectangle frameSize;

	/**
	 * Background in effect at construction, restored whenever setBackgroundColor is given null.
	 */
	Color defaultColor;
	/**
	 * Empty string means no background image; written unchanged into the Image element.
	 */
	String imagePath = "";
	Color backgroundColor = null;

	public EditorScreen(String title, ScreenRectangle locationAndSize) {
	  super(title, false, true, false, false);

	  // Must run before anything reads rect, since newRectangle() and setBackgroundImage both size
	  // from it.
	  newRectangle(locationAndSize);

	  defaultColor = this.getBackground();

	  getContentPane().setLayout(null);
	  ((JPanel) getContentPane()).setBorder(new LineBorder(Color.DARK_GRAY));
	  setFocusCycleRoot(false);
	}
	@Override
public boolean isDoubleBuffered(){return true;}

	@Override
public void setBackgroundColor(Color background) {
	  backgroundColor = background;
	  // Null switches the frame to transparent rather than painting a color.
	  if (null == background) {
		setOpaque(false);
		setBackground(defaultColor);
	  } else {
		setOpaque(true);
		setBackground(background);
	  }
	  repaint();
	}

	@Override
public Color getBackground() {
	  Color color = super.getBackground();
	  // A non-opaque frame reports its color with alpha 0, e.g. (238,238,238) becomes
	  // (238,238,238,0), so the serialized color shows the transparency.
	  if (null != color && !isOpaque()) {
		color = new Color(color.getRed(), color.getGreen(), color.getBlue(), 0);
	  }
	  return color;
	}

	/**
	 * Recomputes the frame size from the rect already stored; a rect changed in place since the
	 * last call is picked up here.
	 */
	public void newRectangle() {
	  getRootPane().setPreferredSize(rect.getSize());
	  setVisible(true);
	  Insets frameinsets = this.getInsets();
	  BasicInternalFrameTitlePane titlePane = (BasicInternalFrameTitlePane) ((BasicInternalFrameUI) this.getUI()).getNorthPane();
	  setVisible(false);

	  frameSize = new Rectangle (rect.getLocation().x, rect.getLocation().y,
			rect.getSize().width + frameinsets.left + frameinsets.right,
			rect.getSize().height + frameinsets.bottom + titlePane.getSize().height);
	  this.setSize(frameSize.getSize());
	}

	public void newRectangle(ScreenRectangle locationAndSize) {
	  rect = locationAndSize;
	  getRootPane().setPreferredSize(rect.getSize());

	  // Insets and the title pane's height are read only between this show and the hide that
	  // follows.
	  setVisible(true);
	  Insets frameinsets = this.getInsets();
	  BasicInternalFrameTitlePane titlePane = (BasicInternalFrameTitlePane) ((BasicInternalFrameUI) this.getUI()).getNorthPane();
	  setVisible(false);

	  // Width adds the left and right insets; height adds the bottom inset plus the title pane's
	  // height in place of the top inset. With rect 800x600, insets 1 on each side and a 20-pixel
	  // title bar, the frame becomes 802x621.
	  frameSize = new Rectangle (rect.getLocation().x, rect.getLocation().y,
			rect.getSize().width + frameinsets.left + frameinsets.right,
			rect.getSize().height + frameinsets.bottom + titlePane.getSize().height);
	  this.setSize(frameSize.getSize());
	}

	@Override
public void setBackgroundImage(String imagePath) {
	  this.imagePath = imagePath;
	  // An empty path has an effect only if an image panel is currently installed.
	  if ("".equals(imagePath)) {
		if (null != bgPanel) {
		  getContentPane().remove(bgPanel);
		  // The image panel is the content pane itself, so a plain pane like the constructor's
		  // takes its place and the panels on it move across.
		  JPanel plainPane = new JPanel(null);
		  plainPane.setBorder(new LineBorder(Color.DARK_GRAY));
		  for (Component c : bgPanel.getComponents()) plainPane.add(c);
		  setContentPane(plainPane);
		  bgPanel = null;
		  repaint();
		}

	  } else {
		if (null != bgPanel) { getContentPane().remove(bgPanel); }

		// The image is loaded at the rectangle's size, so it fills the content area without
		// further scaling.
		final Image background =
			dksh.screen.ScreenLayout.loadImage(imagePath, rect.getSize().width, rect.getSize().height).getImage();
		bgPanel = new JComponent() { // anonymous inner class
			@Override
			public void paintComponent(Graphics g) {
			  // Drawn at the panel's own location, which the setLocation below fixes at the
			  // origin.
			  g.drawImage(background, getLocation().x, getLocation().y, null);
			}
		  };
		setContentPane(bgPanel);
		bgPanel.setLocation(0, 0);

	  }
	}

	/**
	 * Each element ends with CRLF plus one tab. The color is written with the opacity flag, so
	 * null and explicit colors stay distinct.
	 */
	public String getXmlString() {
	  String line = "\r\n\t";
	  String xmlData = "";
	  xmlData += Xml.add(this.getTitle(), "Title") + line;
	  xmlData += Xml.add(rect.toXmlString(), "PosSize") + line;
	  xmlData += Xml.add(AlphaColorChooser.toXmlString(this.getBackground(), this.isOpaque()), "Color") + line;
	  xmlData += Xml.add(imagePath, "Image") + line;
	  return xmlData;
	}

  }
