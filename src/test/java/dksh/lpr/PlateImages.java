/*
 * Writes a 320×240 grey JPEG whose COM marker holds "plate=" followed by the given text, so the
 * recognition code under test gets its plates from the file itself. The text follows the format in
 * the class comment. The parent folder is created on the way, and the written file is returned.
 */
package dksh.lpr;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/** Test pictures: a JPEG whose comment carries the plates the engine stand-in reads ("plate=TEXT CONF x1,y1,...;..."). */
public class PlateImages {
	public static File jpeg(File file, String plates) throws IOException {
		BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.GRAY);
		g.fillRect(0, 0, 320, 240);
		g.dispose();
		// Takes the first JPEG writer that ImageIO offers.
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		// Default metadata for this image type gives a tree in the native JPEG format to which a
		// marker can be added.
		IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(img), null);
		String format = "javax_imageio_jpeg_image_1.0";
		IIOMetadataNode root = (IIOMetadataNode)meta.getAsTree(format);
		IIOMetadataNode comment = new IIOMetadataNode("com");
		comment.setAttribute("comment", "plate=" + plates);
		((IIOMetadataNode)root.getElementsByTagName("markerSequence").item(0)).appendChild(comment);
		// The edited tree only takes effect once it is set back on the metadata object.
		meta.setFromTree(format, root);
		file.getParentFile().mkdirs();
		try(ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
			writer.setOutput(out);
			writer.write(new IIOImage(img, null, meta));
		} finally {
			// The writer is disposed even when writing fails.
			writer.dispose();
		}
		return file;
	}
}
