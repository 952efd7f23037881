package dksh.guitool;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JScrollPane;

/**
 * The tool to handle the operations related with the image. This include '
 * saving image to the file in a component' and 'rendering image icon to the
 * size'
 */
public class ImageTool {

	/**
	 * get icon from a file
	 * 
	 * @param imagePath
	 *            the path of the image
	 * @param imageWidth
	 *            the width of the icon. 0 represents same width of the image
	 * @param imageHeight
	 *            the height of the icon. 0 represents same height of the image
	 * @return the icon or null if the image does not exist, or image file path
	 *         is empty
	 */
	public static ImageIcon getImageIcon(String imagePath, int imageWidth,
			int imageHeight)
	{
		if (null == imagePath || "".equals(imagePath) || !new File(imagePath).exists())
		{
			return null;
		}
		ImageIcon icon = new ImageIcon(imagePath);

		// Scaling happens only when both sizes are non-zero; with either one 0 the image keeps its
		// own size.
		if (imageWidth != 0 && imageHeight != 0)
		{
			Image img = icon.getImage();
			Image newimg;
			// The extension test is lower-cased, so ".GIF" also takes the SCALE_DEFAULT path.
			if (imagePath.toLowerCase().endsWith(".gif"))
			{
				// use this method, when the image is GIF
				newimg = img.getScaledInstance(imageWidth, imageHeight,
						Image.SCALE_DEFAULT);
			}
			else
			{
				// use this method when the image is JPG,PNG.... 
				newimg = img.getScaledInstance(imageWidth, imageHeight,
						Image.SCALE_SMOOTH);
			}
			// Releases the full-size image's resources once the scaled instance is made.
			img.flush();
			icon = new ImageIcon(newimg);
		}
		return icon;
	}

	/**
	 * get icon from a file
	 * 
	 * @param imagePath
	 *            the path of the image
	 * @param imageWidth
	 *            the width of the icon. 0 represents same width of the image
	 * @param imageHeight
	 *            the height of the icon. 0 represents same height of the image
	 * @return the icon or null if imagePath is null
	 */
	public static ImageIcon getImageIcon(URL imagePath, int imageWidth,
			int imageHeight)
	{
		if (null == imagePath)
		{
			return null;
		}
		ImageIcon icon = new ImageIcon(imagePath);

		if (imageWidth != 0 && imageHeight != 0)
		{
			Image img = icon.getImage();
			Image newimg;
			// Unlike the path overload, the URL text is not lower-cased, so ".GIF" takes the
			// SCALE_SMOOTH path.
			if (imagePath.toString().endsWith(".gif"))
			{
				// use this method, when the image is GIF
				newimg = img.getScaledInstance(imageWidth, imageHeight,
						Image.SCALE_DEFAULT);
			}
			else
			{
				// use this method when the image is JPG,PNG.... 
				newimg = img.getScaledInstance(imageWidth, imageHeight,
						Image.SCALE_SMOOTH);
			}
			img.flush();
			icon = new ImageIcon(newimg);
		}
		return icon;
	}

	/**
	 * save a component and its all children component to JPEG file
	 * 
	 * @param file
	 *            the file that will be saved to
	 * @param jc
	 *            the component that will be saved
	 * @throws Exception
	 *             if some problem occur, e.g. no rights to write into the file
	 */
	public static void saveAsJPEG(File file, JComponent jc) throws Exception
	{
		// Remembered so opacity can be restored at the end; the background stays white after
		// saving.
		boolean oriOpaque = jc.isOpaque();
		if (!oriOpaque)
		{
			jc.setOpaque(true);
			jc.setBackground(Color.WHITE);
		}
		Container oriParent = jc.getParent();
		int oriIndex = (null == oriParent) ? -1 : oriParent.getComponentZOrder(jc);
		Object oriConstraints = (null != oriParent && oriParent.getLayout() instanceof BorderLayout)
				? ((BorderLayout) oriParent.getLayout()).getConstraints(jc) : null;
		JDialog dialog = new JDialog();
		// Wrapping jc in a scroll pane reparents it, so jc is taken out of any container it was in
		// before; it is put back there after saving.
		dialog.add(new JScrollPane(jc, JScrollPane.VERTICAL_SCROLLBAR_NEVER,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
		dialog.setLocation(-100, -100); //move it out to the outter side of the screen
		dialog.setVisible(true); //show the dialog so that the component gets laid out
		// Gives the event thread a chance to lay out the dialog before painting; nothing waits for
		// layout to finish.
		Thread.yield();
		// The image is sized from the preferred size; if either dimension is 0 the BufferedImage
		// constructor throws.
		BufferedImage img = new BufferedImage((int) jc.getPreferredSize().getWidth(),
				(int) jc.getPreferredSize().getHeight(),
				BufferedImage.TYPE_3BYTE_BGR);
		jc.printAll(img.getGraphics());
		if (null != img)
		{
			// JPEG has no alpha channel, so the 3-byte BGR type is used and transparent areas come
			// out white.
			ImageIO.write(img, "jpg", file);
		}
		img.flush();
		// The dialog is hidden but not disposed; jc is returned to its original container.
		dialog.setVisible(false);
		if (null != oriParent)
		{
			oriParent.add(jc, oriConstraints, oriIndex);
			oriParent.validate();
			oriParent.repaint();
		}
		if (!oriOpaque)
		{
			jc.setOpaque(false);
		}
	}

	/**
	 * save a component and its all children component to PNG file
	 * 
	 * @param file
	 *            the file that will be saved to
	 * @param jc
	 *            the component that will be saved
	 * @throws Exception
	 *             if some problem occur, e.g. no rights to write into the file
	 */
	public static void saveAsPNG(File file, JComponent jc) throws Exception
	{
		// Same steps as saveAsJPEG; only the ImageIO format name differs.
		boolean oriOpaque = jc.isOpaque();
		if (!oriOpaque)
		{
			jc.setOpaque(true);
			jc.setBackground(Color.WHITE);
		}
		Container oriParent = jc.getParent();
		int oriIndex = (null == oriParent) ? -1 : oriParent.getComponentZOrder(jc);
		Object oriConstraints = (null != oriParent && oriParent.getLayout() instanceof BorderLayout)
				? ((BorderLayout) oriParent.getLayout()).getConstraints(jc) : null;
		JDialog dialog = new JDialog();
		dialog.add(new JScrollPane(jc, JScrollPane.VERTICAL_SCROLLBAR_NEVER,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
		dialog.setLocation(-100, -100); //move it out to the outter side of the screen
		dialog.setVisible(true); //show the dialog so that the component gets laid out
		Thread.yield();
		BufferedImage img = new BufferedImage((int) jc.getPreferredSize().getWidth(),
				(int) jc.getPreferredSize().getHeight(),
				BufferedImage.TYPE_3BYTE_BGR);
		jc.printAll(img.getGraphics());
		if (null != img)
		{
			ImageIO.write(img, "png", file);
		}
		img.flush();
		dialog.setVisible(false);
		if (null != oriParent)
		{
			oriParent.add(jc, oriConstraints, oriIndex);
			oriParent.validate();
			oriParent.repaint();
		}
		if (!oriOpaque)
		{
			jc.setOpaque(false);
		}
	}
}
