/*
 * Stand-in for cpd.exe, the console recognition program of a licence-plate engine (not served by any
 * registry) that dksh.lpr.gx.CPDConsole runs through a shell; the script stubs/cpd/cpd starts it, and
 * CPDConsole is pointed at that script with the settings lpr.cpd.execute and lpr.cpd.folder.
 * It reads the .jpg images of the folder (cpd.folder, default the working directory) in name order,
 * finds the plates they carry through the gx/cm stand-ins (see gx.gxImage), and prints, after its own
 * command line as a console echo would show it, the plate with the highest confidence followed by
 * "[con:..;time:..;x1:..;y1:..;x2:..;y2:..;x3:..;y3:..;x4:..;y4:..]". An optional argument
 * "left,top,right,bottom" keeps only plates with at least three corners inside that frame.
 * An empty line means no plate.
 */
package cpd;

import cm.cmAnpr;
import gx.gxImage;
import gx.gxPG4;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.util.Arrays;

public class CPD {
	public static void main(String[] args) {
		long start = System.currentTimeMillis();
		System.out.println("cpd" + (args.length > 0 ? " " + String.join(" ", args) : ""));
		Rectangle frame = null;
		if(args.length > 0) {
			String[] p = args[0].split(",");
			if(p.length == 4) {
				int l = Integer.parseInt(p[0].trim()), t = Integer.parseInt(p[1].trim());
				frame = new Rectangle(l, t, Integer.parseInt(p[2].trim()) - l, Integer.parseInt(p[3].trim()) - t);
			}
		}
		File folder = new File(System.getProperty("cpd.folder", "."));
		File[] images = folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".jpg"));
		if(null == images) images = new File[0];
		Arrays.sort(images);
		String bestText = null;
		int bestConfidence = -1;
		gxPG4 bestFrame = null;
		for(File file : images) {
			gxImage image = new gxImage("default");
			cmAnpr anpr = new cmAnpr("cpd");
			try {
				image.Load(file.getAbsolutePath());
				for(boolean found = anpr.FindFirst(image); found; found = anpr.FindNext()) {
					gxPG4 pg4 = anpr.GetFrame();
					if(null != frame) {
						int inside = 0;
						for(Point pt : new Point[] { new Point(pg4.getX1(), pg4.getY1()), new Point(pg4.getX2(), pg4.getY2()),
								new Point(pg4.getX3(), pg4.getY3()), new Point(pg4.getX4(), pg4.getY4()) }) {
							if(frame.contains(pt)) inside++;
						}
						if(inside < 3) continue;
					}
					if(anpr.GetConfidence() > bestConfidence) {
						bestText = anpr.GetText();
						bestConfidence = anpr.GetConfidence();
						bestFrame = pg4;
					}
				}
			} catch(RuntimeException e) {
				System.err.println(file.getName() + ": " + e.getMessage());
			} finally {
				anpr.delete();
				image.delete();
			}
		}
		if(null == bestText) {
			System.out.println();
			return;
		}
		System.out.println(bestText + "[con:" + bestConfidence + ";time:" + (System.currentTimeMillis() - start)
				+ ";x1:" + bestFrame.getX1() + ";y1:" + bestFrame.getY1() + ";x2:" + bestFrame.getX2() + ";y2:" + bestFrame.getY2()
				+ ";x3:" + bestFrame.getX3() + ";y3:" + bestFrame.getY3() + ";x4:" + bestFrame.getX4() + ";y4:" + bestFrame.getY4() + "]");
	}
}
