package dksh.image;

import dksh.debug.Debug;
import dksh.debug.DebugItem;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * Image file and conversion helpers used by the image comparison and the camera tools.
 */
public class ImageProcessor {
	private static final Debug debug = new Debug(DebugItem.CAMERA, "ImageProcessor");

	/** Reads an image file (JPEG, or any format ImageIO knows) as an RGB image; null when it cannot be read. */
	public static BufferedImage loadJPG(String filename) {
		try {
			// ImageIO.read returns null, not an exception, when no reader knows the file's format.
			BufferedImage image = ImageIO.read(new File(filename));
			if(null == image) {
				debug.log(4, "Load", "Not an image: " + filename);
				return null;
			}
			// The copy is TYPE_INT_RGB, so any alpha channel is dropped.
			return imageToBufferedImage(image);
		} catch(Exception e) {
			debug.log(4, "Load", "Cannot read " + filename + " : " + e);
			return null;
		}
	}

	/** Writes the image to filename as a JPEG; false when it cannot be written. */
	public static boolean saveJPG(Image image, String filename) {
		try {
			// ImageIO.write returns false when no JPEG writer takes the image.
			return ImageIO.write(imageToBufferedImage(image), "jpg", new File(filename));
		} catch(Exception e) {
			debug.log(4, "Save", "Cannot write " + filename + " : " + e);
			return false;
		}
	}

	/**
	 * A new RGB copy of the image (always a copy, so drawing on it leaves the source alone). Images
	 * still being produced, such as filtered ones, are loaded fully first. Null gives null.
	 */
	public static BufferedImage imageToBufferedImage(Image image) {
		if(null == image) return null;
		// ImageIcon waits for the image to finish loading, so the width and height below are
		// known.
		if(!(image instanceof BufferedImage)) image = new ImageIcon(image).getImage();
		int width = image.getWidth(null);
		int height = image.getHeight(null);
		// A width or height of -1 means the size is still unknown, and no copy can be made.
		if(width <= 0 || height <= 0) return null;
		BufferedImage buffered = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = buffered.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return buffered;
	}
}
