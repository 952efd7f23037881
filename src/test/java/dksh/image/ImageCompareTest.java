package dksh.image;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageCompareTest {

	/**
	 * A 400×300 flat grey picture, with black boxes drawn on top.
	 */
	static BufferedImage picture(int gray, Rectangle... boxes) {
		BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(gray, gray, gray));
		g.fillRect(0, 0, 400, 300);
		g.setColor(Color.BLACK);
		for(Rectangle r : boxes) g.fillRect(r.x, r.y, r.width, r.height);
		g.dispose();
		return img;
	}

	record Rectangle(int x, int y, int width, int height) {}

	/** Two JPEG files of the same scene match; a car-sized dark box in one is found as a changed 2x2 block area. */
	@Test
	void tellsImagesApartFromFiles(@TempDir Path tmp) {
		String empty1 = new File(tmp.toFile(), "empty1.jpg").getPath(), empty2 = new File(tmp.toFile(), "empty2.jpg").getPath();
		String car = new File(tmp.toFile(), "car.jpg").getPath();
		assertTrue(ImageProcessor.saveJPG(picture(200), empty1));
		assertTrue(ImageProcessor.saveJPG(picture(200), empty2));
		// Blocks of 40×30 pixels give 400 / 40 = 10 across and 300 / 30 = 10 down. The box from
		// 120,90 to 200,150 then fills exactly blocks 3 and 4 both ways.
		assertTrue(ImageProcessor.saveJPG(picture(200, new Rectangle(120, 90, 80, 60)), car));

		ImageCompare same = new ImageCompare(empty1, empty2);
		same.compare();
		assertTrue(same.match());
		assertEquals(0, same.getMatchCount());

		ImageCompare diff = new ImageCompare(empty1, car);
		diff.setParameters(10, 10, 10, 10, 2, 2);
		diff.compare();
		assertFalse(diff.match());
		assertTrue(diff.isObjectFound());
		assertTrue(diff.getChangeArray()[3][3] && diff.getChangeArray()[4][4]);
		assertFalse(diff.getChangeArray()[0][0]);
		assertTrue(diff.getObjectPoints().contains(new java.awt.Point(3, 3)));
		// The change indicator has the width of the compared pictures.
		assertEquals(400, diff.getChangeIndicator().getWidth());
		assertNull(ImageProcessor.loadJPG(new File(tmp.toFile(), "missing.jpg").getPath()));
	}

	/** A block counts as changed only when its brightness moves by more than factorA; dead zones are never changed. */
	@Test
	void thresholdAndValidZone() {
		// The measured brightness is used because the grey filter changes the scale from the grey
		// value 60.
		int diff = brightness(60) - brightness(0);
		assertTrue(diff > 1);
		ImageCompare atThreshold = new ImageCompare(picture(0), picture(60));
		atThreshold.setParameters(10, 10, diff, 10);
		atThreshold.compare();
		assertTrue(atThreshold.match(), "difference equal to factorA is no change");

		ImageCompare above = new ImageCompare(picture(0), picture(60));
		above.setParameters(10, 10, diff - 1, 10);
		above.compare();
		assertFalse(above.match());

		ImageCompare zoned = new ImageCompare(picture(0), picture(60));
		zoned.setParameters(10, 10, diff - 1, 10);
		// The zone at 2,3, 4 by 2 blocks, keeps changes only where the first change array index is
		// 3..4 and the second is 2..5.
		assertTrue(zoned.setValidZone(2, 3, 4, 2));
		zoned.compare();
		assertTrue(zoned.getChangeArray()[3][2] && zoned.getChangeArray()[4][5]);
		assertFalse(zoned.getChangeArray()[2][2] || zoned.getChangeArray()[3][6]);
		// A zone starting at block 10 lies outside the 10 blocks.
		assertFalse(zoned.setValidZone(10, 0, 1, 1));
	}

	/** Brightness of one block of a flat grey picture as the comparison measures it (after its grey filter). */
	static int brightness(int gray) {
		ImageCompare c = new ImageCompare(picture(gray), picture(gray));
		c.compare();
		// One 40×30 block area away from the edges.
		return c.getAverageBrightness(c.img1.getSubimage(40, 30, 39, 29));
	}
}
