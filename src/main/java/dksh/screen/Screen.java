/*
 * Provides the full-screen runtime window: an undecorated, always-on-top, non-resizable frame
 * placed at the given rectangle, which exits the application when closed and installs a blank
 * cursor. The background is set through ScreenBackPane either as a frame color or as an image
 * painted by a replacement content pane.
 */
package dksh.screen;

import dksh.guitool.ChangeCursor;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

@SuppressWarnings("serial")
class Screen extends JFrame implements ScreenBackPane {

	/**
	 * Read at paint time by the image panel, so it always reflects the latest setBackgroundImage
	 * call.
	 */
	private Image background;

	private final ScreenRectangle rect;
	private final Color defaultColor;

	public Screen(String title, ScreenRectangle locationAndSize) {

		  super(title);
		  rect = locationAndSize;
		  defaultColor = this.getBackground();
		  getContentPane().setLayout(null);
		  setAlwaysOnTop(true);
		  setFocusCycleRoot(false);

		  setResizable(false);
		  // setUndecorated is only allowed while the frame is not displayable, so it has to stay
		  // in the constructor before the frame is shown.
		  setUndecorated(true);
		  setBounds(rect);
		  setDefaultCloseOperation(EXIT_ON_CLOSE); // Exit after close
		  ChangeCursor.blank(this);
		}
	@Override
	public boolean isDoubleBuffered(){return true;}
	@Override
public void setBackgroundColor(Color background) {
	  // Both branches leave the content pane non-opaque; only the color set on the frame differs.
	  if (null == background) {
		((JComponent) getContentPane()).setOpaque(false);
		setBackground(defaultColor);
	  } else {
		((JComponent) getContentPane()).setOpaque(false);
		setBackground(background);
	  }
	  repaint();
	}
	@Override
public void setBackgroundImage(String imagePath) {
	  // A null or empty path leaves the current content pane and image untouched.
	  if (null != imagePath && !"".equals(imagePath)) {
		background =
			dksh.screen.ScreenLayout.loadImage(imagePath, rect.getSize().width, rect.getSize().height).getImage();
		JComponent bgPanel =
		  new JComponent() { // anonymous inner class
			@Override
			public void paintComponent(Graphics g) {
			  g.drawImage(Screen.this.background, getLocation().x, getLocation().y, null);
			}
		  };
		setContentPane(bgPanel);
		bgPanel.setLocation(0, 0);
	  }
	}

  }
