/*
 * Stand-in for gx.gxImage of a licence-plate recognition engine's SDK (not served by any registry).
 * Load reads the picture with ImageIO, and with it the plate text the picture carries: a PNG text
 * chunk with the keyword "plate", or a JPEG comment starting with "plate=". Each plate is one
 * entry, entries separated by ';' or new lines:
 *   TEXT [CONFIDENCE [x1,y1,x2,y2,x3,y3,x4,y4 [FONT_RGB BACKGROUND_RGB]]]
 * for example "AB1234 85 10,20,110,20,110,50,10,50 FFFFFF 000000". Missing parts default to
 * confidence 75, the whole picture as frame, white text on black.
 */
package gx;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataFormatImpl;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.NodeList;

public class gxImage {
	/** One plate carried by the loaded picture. */
	public static class Plate {
		public final String text;
		public final int confidence;
		public final gxPG4 frame;
		public final int color;
		public final int bkColor;

		Plate(String text, int confidence, gxPG4 frame, int color, int bkColor) {
			this.text = text;
			this.confidence = confidence;
			this.frame = frame;
			this.color = color;
			this.bkColor = bkColor;
		}
	}

	private BufferedImage image = null;
	private final ArrayList<Plate> plates = new ArrayList<>();

	/** The type names the SDK's image kind; the stand-in reads every kind alike. */
	public gxImage(String type) {
	}

	/** Loads the picture, replacing what was loaded before; throws (with gxSystem's error set) when it cannot be read. */
	public void Load(String filename) {
		image = null;
		plates.clear();
		File file = new File(filename);
		if(!file.isFile()) throw gxSystem.error(gxSystem.GX_ENOENT, "File not found: " + filename);
		try(ImageInputStream in = ImageIO.createImageInputStream(file)) {
			Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
			if(!readers.hasNext()) throw gxSystem.error(gxSystem.GX_ENOENT, "Unknown image format: " + filename);
			ImageReader reader = readers.next();
			try {
				reader.setInput(in);
				image = reader.read(0);
				IIOMetadata meta = reader.getImageMetadata(0);
				if(null != meta && meta.isStandardMetadataFormatSupported()) {
					IIOMetadataNode root = (IIOMetadataNode)meta.getAsTree(IIOMetadataFormatImpl.standardMetadataFormatName);
					NodeList entries = root.getElementsByTagName("TextEntry");
					for(int i = 0; i < entries.getLength(); i++) {
						IIOMetadataNode entry = (IIOMetadataNode)entries.item(i);
						String keyword = entry.getAttribute("keyword");
						String value = entry.getAttribute("value");
						if("plate".equalsIgnoreCase(keyword)) parsePlates(value);
						else if(null != value && value.startsWith("plate=")) parsePlates(value.substring(6));
					}
				}
			} finally {
				reader.dispose();
			}
		} catch(RuntimeException e) {
			throw e;
		} catch(Exception e) {
			throw gxSystem.error(gxSystem.GX_ENOENT, "Cannot read " + filename + ": " + e.getMessage());
		}
		gxSystem.clearError();
	}

	private void parsePlates(String value) {
		for(String entry : value.split("[;\\r\\n]+")) {
			String[] part = entry.trim().split("\\s+");
			if(part.length == 0 || part[0].isEmpty()) continue;
			int confidence = part.length > 1 ? Integer.parseInt(part[1]) : 75;
			gxPG4 frame;
			if(part.length > 2) {
				String[] p = part[2].split(",");
				frame = new gxPG4(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3]),
						Integer.parseInt(p[4]), Integer.parseInt(p[5]), Integer.parseInt(p[6]), Integer.parseInt(p[7]));
			} else {
				int w = image.getWidth() - 1, h = image.getHeight() - 1;
				frame = new gxPG4(0, 0, w, 0, w, h, 0, h);
			}
			int color = part.length > 3 ? Integer.parseInt(part[3], 16) : 0xFFFFFF;
			int bkColor = part.length > 4 ? Integer.parseInt(part[4], 16) : 0x000000;
			plates.add(new Plate(part[0], confidence, frame, color, bkColor));
		}
	}

	/** The plates carried by the loaded picture; throws when nothing is loaded. */
	public ArrayList<Plate> getPlates() {
		if(null == image) throw gxSystem.error(gxSystem.GX_EINVAL, "No image loaded");
		return plates;
	}

	public void delete() {
		image = null;
		plates.clear();
	}
}
