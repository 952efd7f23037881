/*
 * Reads licence plates from image files with native cmAnpr engines and returns the text of the
 * best candidate. Each call builds fresh engines configured from the gxsd.dat sections on Windows,
 * and collects every plate each engine finds. Each candidate's text and confidence go through the
 * optional LPRAdjust before the highest confidence wins. When an LPRTask supplies a four-number
 * frame, only candidates with at least three corners inside that rectangle count, and the task
 * receives the confidence, corners and elapsed time. The public recognize methods set the frame
 * and lastTask fields before the private image method reads them, so they are synchronized on the
 * instance.
 */
package dksh.lpr.freeflow;

import cm.cmAnpr;

import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.fieldnet.FieldNetMessage;
import dksh.guitool.LookAndFeel;
import dksh.lpr.LPRAdjust;
import dksh.lpr.LPREngine;
import dksh.lpr.LPRTask;
import dksh.lpr.adjust.HongKongLpnAdjust;
import dksh.util.OS;
import dksh.util.Watchable;
import dksh.util.Xml;

import gx.gxImage;
import gx.gxPG4;
import gx.gxSystem;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JOptionPane;

public class FreeFlow implements LPREngine, Watchable {

	private static final Debug debug = new Debug(DebugItem.UTIL, "LPR", "FreeFlow");

	/**
	 * Static and never cleared here, so the dongle alert is shown at most once per process.
	 */
	private static boolean showNoKey = false;

	/**
	 * Read only when running on Windows; elsewhere every engine starts with no extra properties.
	 */
	private static final File GXSD_WIN = new File("c:/ProgramData/gx/gxsd.dat");

	/**
	 * Holds -1 until the first getAnprs pass. It is static and shared by all instances, while the
	 * parameters cache is per instance, which is why getAnprs also checks whether its own cache
	 * holds the type.
	 */
	private static long gxsdLastModify = -1;

	/**
	 * Holds "x1,y1,x2,y2" to restrict results to a rectangle, or null to accept candidates
	 * anywhere in the image.
	 */
	String frame = null;
	LPRTask lastTask = null;
	/**
	 * May be null, in which case text and confidence are kept exactly as the engine reports them.
	 */
	final LPRAdjust adjust;

	static {
		// A load failure shows a dialog instead of throwing, so the class still loads and later
		// native calls fail at recognition time.
		try {
			System.out.println(System.getProperty("java.library.path"));
			System.loadLibrary("jgx");
			System.loadLibrary("jcmanpr");
		} catch (UnsatisfiedLinkError e) {
			JOptionPane.showMessageDialog(LookAndFeel.MAINUI,
					"Native code library failed to load.\r\n" + e, "FreeFlow",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	private static void showError() {
		// The flag is set before the thread starts so that further failures do not queue more
		// dialogs. The dialog runs on its own low-priority thread, so recognize returns without
		// waiting for the user to dismiss it.
		showNoKey = true;
		new Thread("FreeFlow Alert") {
			public void run() {
				setPriority(Thread.MIN_PRIORITY);
				debug.log(4, "Dongle not found");
				JOptionPane.showMessageDialog(null, "FreeFlow dongle not found.", "FreeFlow",
						JOptionPane.ERROR_MESSAGE);
			}
		}.start();
	}

	String[] cmAnprTypes = new String[] { "javafreeflow1", "javafreeflow2" };
	String gxImageType = "default";

	public FreeFlow(LPRAdjust adjust) {
		this(2, adjust);
	}

	/**
	 * Engine names run "javafreeflow1" to "javafreeflowN" and are also the gxsd.dat section names.
	 * A count of zero or less leaves the array empty, and recognition then logs "no engine found"
	 * and returns null.
	 */
	public FreeFlow(int numberOfEngines, LPRAdjust adjust) {
		this.adjust = adjust;
		ArrayList<String> engines = new ArrayList<String>();
		for (int i = 1; i <= numberOfEngines; i++) {
			engines.add("javafreeflow" + i);
		}
		this.cmAnprTypes = engines.toArray(new String[engines.size()]);
	}

	/**
	 * Caches the parsed properties per engine type name; an entry is refreshed when getAnprs
	 * decides the file changed.
	 */
	HashMap<String, HashMap<String, String>> parameters = new HashMap<String, HashMap<String, String>>();

	/**
	 * Extracts the section named anpr and parses one property per CRLF-separated line. Any
	 * exception returns whatever pairs were collected so far, possibly none.
	 */
	private static HashMap<String, String> reloadParameters(final String anpr) {
		HashMap<String, String> param = new HashMap<String, String>();
		try {
			String allParam;
			if (OS.isWindows()) {
				allParam = Xml.read(GXSD_WIN, false);
			} else {
				allParam = "";
			}
			allParam = Xml.get(allParam, anpr);
			String[] strs = allParam.split("\r\n");
			for (String str : strs) {

				// Example: <cmanpr.edge_threshold value="80"/>
				int start = str.indexOf("<");
				int end = str.indexOf("\"/>");
				int value = str.indexOf(" value=\"");
				if (start != -1 && end != -1 && value != -1) {
					String para = str.substring(start + 1, value);
					String paraValue = str.substring(value + 8, end);

					// A bare "cmanpr" tag or an empty value is not passed to the engine.
					if ("cmanpr".equals(para) || paraValue.length() < 1) {
						continue;
					}

					param.put(para, paraValue);
				}
			}
		} catch (Exception e) {
		}
		return param;
	}

	/**
	 * Creates a new native engine per configured type on every call. A type whose creation or
	 * property setting throws is logged and left out, so the array can be shorter than cmAnprTypes
	 * or empty.
	 */
	private cmAnpr[] getAnprs() {
		ArrayList<cmAnpr> cmAnprs = new ArrayList<cmAnpr>();
		debug.log(8, "Create ANPR object" + (cmAnprTypes.length > 1 ? "s" : ""));
		for (String cmAnprType : cmAnprTypes) {
			try {
				cmAnpr anpr = new cmAnpr(cmAnprType);
				// Reloads on the first call, when this instance holds none for the type, or when the
				// file changed; the timestamp is only stored
				// after the loop, so every engine type reloads in the same pass.
				if (-1 == gxsdLastModify || !parameters.containsKey(cmAnprType)
						|| (OS.isWindows() && gxsdLastModify != GXSD_WIN.lastModified())) {
					parameters.put(cmAnprType, reloadParameters(cmAnprType));
				}
				HashMap<String, String> parameter = parameters.get(cmAnprType);
				if (null != parameter) {
					for (String key : parameter.keySet()) {
						debug.log(9, "Set ANPR property : " + key + " = " + parameter.get(key));
						anpr.SetProperty(key, parameter.get(key));
					}
				}
				cmAnprs.add(anpr);
			} catch (Exception e) {
				debug.log(e);
			}
		}
		// The timestamp is stored only after all types are processed, so one file change triggers
		// a reload for every type in the same pass.
		if (OS.isWindows()) {
			gxsdLastModify = GXSD_WIN.lastModified();
		}
		return cmAnprs.toArray(new cmAnpr[cmAnprs.size()]);
	}

	/**
	 * Formats the four corners as "[x1,y1],[x2,y2],[x3,y3],[x4,y4]" for logging; a null frame
	 * gives "".
	 */
	private String getPG4String(gxPG4 pg4) {
		if (null == pg4)
			return "";
		return "[" + pg4.getX1() + "," + pg4.getY1() + "]" + ",[" + pg4.getX2() + "," + pg4.getY2() + "]," + "["
				+ pg4.getX3() + "," + pg4.getY3() + "]," + "[" + pg4.getX4() + "," + pg4.getY4() + "]";
	}

	/**
	 * A null frame gives an empty array rather than null, so a candidate without a frame matches
	 * no points in the rectangle test.
	 */
	private Point[] getPG4Points(gxPG4 pg4) {
		if (null == pg4)
			return new Point[] {};
		return new Point[] { new Point(pg4.getX1(), pg4.getY1()), new Point(pg4.getX2(), pg4.getY2()),
				new Point(pg4.getX3(), pg4.getY3()), new Point(pg4.getX4(), pg4.getY4()) };
	}

	/**
	 * Adjusts the text first, then scores confidence on the adjusted text. With the Hong Kong
	 * adjuster, "AB12O4" becomes "AB1204" and so fits the two-letters-four-digits pattern. The
	 * colour ints go to new Color(int), which takes RGB from the low 24 bits.
	 */
	private class FreeFlowResult {
		final String lpn;
		final int type;
		final int confid;
		final Point[] points;
		final gxPG4 pg4;

		FreeFlowResult(String lpn, int confid, gxPG4 pg4, int type, int fontColor, int backgroundColor) {
			if (null != FreeFlow.this.adjust) {
				this.lpn = FreeFlow.this.adjust.adjust(lpn);
			} else {
				this.lpn = lpn;
			}
			this.pg4 = pg4;
			this.points = getPG4Points(pg4);
			this.type = type;
			if (null != FreeFlow.this.adjust) {
				this.confid = FreeFlow.this.adjust.adjustConfidence(this.lpn, confid, new Color(fontColor), new Color(backgroundColor));
			} else {
				this.confid = confid;
			}
		}
	}

	/**
	 * Consumes the image: the finally block deletes it along with every engine, so callers must
	 * not reuse it. Returns null when no engine exists or a runtime error occurs, "" when nothing
	 * is found, otherwise the chosen text.
	 */
	private String recognize(gxImage image) {
		long start = System.nanoTime();
		cmAnpr[] anprs = null;
		try {
			if (null == frame) {
				anprs = getAnprs();
				if (anprs.length == 0) {
					debug.log(6, "no engine found");
					return null;
				}

				ArrayList<FreeFlowResult> results = new ArrayList<FreeFlowResult>();
				for (cmAnpr anpr : anprs) {
					boolean found = anpr.FindFirst(image);
					while (found) {
						FreeFlowResult result = new FreeFlowResult(anpr.GetText(), anpr.GetConfidence(),
								anpr.GetFrame(), anpr.GetType(), anpr.GetColor(), anpr.GetBkColor());
						results.add(result);
						debug.log(6, "LPR found : " + result.lpn + " at " + getPG4String(result.pg4)
								+ " , confidence : " + result.confid + " , font color : " + anpr.GetColor()
								+ " by [" + anpr.GetProperty("datafile") + "]");
						found = anpr.FindNext();
					}
					if (!found) {
						debug.log(6, "no " + (results.size() > 0 ? "more " : "") + "LPR by ["
								+ anpr.GetProperty("datafile") + "]");
					}
				}

				FreeFlowResult result = null;
				// Strict greater-than keeps the earliest candidate on a tie, so the first engine
				// in cmAnprTypes wins equal scores.
				for (FreeFlowResult checkResult : results) {
					debug.log(7, "LPN : " + checkResult.lpn + " (" + checkResult.confid + ")");
					if (null == result) {
						result = checkResult;
					} else if (checkResult.confid > result.confid) {
						debug.log(7, "LPN with higher confidence : " + checkResult.lpn);
						result = checkResult;
					}
				}
				if (null != result) {
					if (null != lastTask) {
						try {
							// Errors while updating the task are swallowed, so a task failure
							// never hides the recognized text.
							lastTask.confidence = result.confid;
							for (Point point : result.points) {
								lastTask.addPoints(point);
							}
							lastTask.timeUsed = (int) ((System.nanoTime() - start) / 1000000);
						} catch (Exception e) {
						}
					}
					return result.lpn;
				} else {
					return "";
				}
			} else {
				anprs = getAnprs();
				if (anprs.length == 0) {
					debug.log(6, "no engine found");
					return null;
				}

				ArrayList<FreeFlowResult> results = new ArrayList<FreeFlowResult>();
				for (cmAnpr anpr : anprs) {
					boolean found = anpr.FindFirst(image);
					while (found) {
						FreeFlowResult result = new FreeFlowResult(anpr.GetText(), anpr.GetConfidence(),
								anpr.GetFrame(), anpr.GetType(), anpr.GetColor(), anpr.GetBkColor());
						results.add(result);
						debug.log(6, "LPR found : " + result.lpn + " at " + getPG4String(result.pg4)
								+ " , confidence : " + result.confid + " , font color : " + anpr.GetColor()
								+ " by [" + anpr.GetProperty("datafile") + "]");
						found = anpr.FindNext();
					}
					if (!found) {
						debug.log(6, "no " + (results.size() > 0 ? "more " : "") + "LPR by ["
								+ anpr.GetProperty("datafile") + "]");
					}
				}

				String groupedLpn = null;
				int totalConfidence = 0;
				int matchCount = 0;
				String lpn = "";
				FreeFlowResult result = null;
				debug.log(8, "Target Frame : " + frame);
				// For "100,200,300,260" the rectangle is x 100, y 200, width 200, height 60.
				// Rectangle.contains includes the left and top edges but not the right and bottom
				// ones.
				String[] points = frame.split(",");
				if (points.length == 4) {
					try {
						Rectangle rect = new Rectangle(Integer.parseInt(points[0]), Integer.parseInt(points[1]),
								Integer.parseInt(points[2]) - Integer.parseInt(points[0]),
								Integer.parseInt(points[3]) - Integer.parseInt(points[1]));

						debug.log(8, "Target Rectangle : " + (int) rect.getX() + "," + (int) rect.getY() + ","
								+ (int) (rect.getX() + rect.getWidth()) + "," + (int) (rect.getY() + rect.getHeight()));

						for (FreeFlowResult checkResult : results) {
							if (null == checkResult.points) {
								continue;
							}
							int matchPoints = 0;
							for (Point pg4Point : checkResult.points) {
								if (rect.contains(pg4Point)) {
									debug.log(8,
											"Point inside Rect : " + (int) pg4Point.getX() + "," + (int) pg4Point.getY());
									matchPoints++;
								} else {
									debug.log(8, "Point outside Rect : " + (int) pg4Point.getX() + ","
											+ (int) pg4Point.getY());
								}
							}
							debug.log(8, "Points inside Rect : " + matchPoints);

							// Three of four corners are enough, so a plate slightly overlapping
							// the frame edge still counts.
							if (matchPoints >= 3) {
								debug.log(7, "LPN inside Rect : " + checkResult.lpn + " (" + checkResult.confid + ")");
								if (null == result) {
									result = checkResult;
								} else if (checkResult.confid > result.confid) {
									debug.log(7, "LPN inside Rect with higher confidence : " + checkResult.lpn);
									result = checkResult;
								}
							}
						}

						if (null != result) {
							if (null != lastTask) {
								for (Point point : result.points) {
									lastTask.addPoints(point);
								}
							}
						}

						// At most one result is taken here, so matchCount ends at 0 or 1 and the
						// task confidence is either that result's score or 0.
						if (null != result) {
							lpn = result.lpn;
							totalConfidence += result.confid;
							matchCount++;
						}
					} catch (Exception e) {

					}
				}
				// groupedLpn is always null at this point, so the returned value is simply lpn.
				if (null == groupedLpn) {
					groupedLpn = lpn;
				} else {
					groupedLpn += FieldNetMessage.FIELD_SEPARATOR + lpn;
				}

				if (null != lastTask) {
					if (matchCount > 0) {
						lastTask.confidence = totalConfidence / matchCount;
					} else {
						lastTask.confidence = 0;
					}
					lastTask.timeUsed = (int) ((System.nanoTime() - start) / 1000000);
				}
				debug.log(7, "LPN Result : " + groupedLpn);
				return groupedLpn;
			}
		} catch (RuntimeException e) {
			debug.log(4, gxSystem.GetErrorString() + "(" + gxSystem.GetErrorCode() + ")");
			// Only the error code tied to the missing-dongle alert opens a dialog; every other
			// runtime error is only logged.
			if (!showNoKey && gxSystem.GetErrorCode() == 0x20003005) {
				showError();
			}
			return null;
		} finally {
			if (null != anprs) {
				for (cmAnpr anpr : anprs) {
					anpr.delete();
				}
			}
			if (null != image) {
				image.delete();
			}
		}
	}

	@Override
	public synchronized String recognize(ArrayList<File> images) {
		try {
			gxImage image = new gxImage(gxImageType);
			frame = null;
			lastTask = null;
			for (File fileimage : images) {
				debug.log(7, "Recognize Image : " + fileimage.getAbsolutePath());
				image.Load(fileimage.getAbsolutePath());
			}
			return recognize(image);
		} catch (RuntimeException e) {
			debug.log(4, gxSystem.GetErrorString() + "(" + gxSystem.GetErrorCode() + ")");
			return null;
		}
	}
	@Override
	public synchronized String recognize(File[] images) {
		try {
			gxImage image = new gxImage(gxImageType);
			frame = null;
			lastTask = null;
			for (File fileimage : images) {
				debug.log(7, "Recognize Image : " + fileimage.getAbsolutePath());
				image.Load(fileimage.getAbsolutePath());
			}
			return recognize(image);
		} catch (RuntimeException e) {
			debug.log(4, gxSystem.GetErrorString() + "(" + gxSystem.GetErrorCode() + ")");
			return null;
		}
	}

	@Override
	public synchronized String recognize(File fileimage) {
		try {
			gxImage image = new gxImage(gxImageType);
			frame = null;
			lastTask = null;
			debug.log(7, "Recognize Image : " + fileimage.getAbsolutePath());
			image.Load(fileimage.getAbsolutePath());
			return recognize(image);
		} catch (RuntimeException e) {
			debug.log(4, gxSystem.GetErrorString() + "(" + gxSystem.GetErrorCode() + ")");
			return null;
		}
	}

	@Override
	public synchronized String recognize(LPRTask task) {
		try {
			gxImage image = new gxImage(gxImageType);
			// The frame is kept only if it is non-empty, contains a comma and splits into exactly
			// four parts. Anything else falls back to the whole-image branch.
			frame = task.getFrame();
			if (null != frame) {
				if ((frame.length() <= 0) || (!frame.contains(",")) || (frame.split(",").length != 4)) {
					frame = null;
				}
			}
			lastTask = task;
			debug.log(7, "Recognize Image : " + task.getPhoto().getAbsolutePath());
			image.Load(task.getPhoto().getAbsolutePath());
			String result = recognize(image);
			debug.log("Task " + task.message.getTaskId() + " LPR result = " + result);
			return result;
		} catch (RuntimeException e) {
			debug.log(4, gxSystem.GetErrorString() + "(" + gxSystem.GetErrorCode() + ")");
			return null;
		}
	}

	public String getGroup() {
		return "LPR";
	}

	public boolean isWatchEnded() {
		return false;
	}

	public int replyRefreshRate() {
		return 1000; // 1 second
	}

	/**
	 * Walks the folder recursively, descending only into subfolders whose names contain '.' or
	 * start with "Profile". Each .jpg is moved into a subfolder named after its result, and files
	 * with a null result stay where they are.
	 */
	public static void test(FreeFlow freeFlow, File folder) {
		File[] files = folder.listFiles();
		for (File file : files) {
			if (file.isDirectory()) {
				if (file.getName().contains(".") || file.getName().startsWith("Profile")) {
					test(freeFlow, file);
				}
			} else {
				if (file.getName().endsWith(".jpg")) {
					System.out.println("Processing : " + file.getName());
					String result = freeFlow.recognize(file);
					if (null != result) {
						File resultFolder = new File(folder, result);
						if (!resultFolder.exists()) {
							resultFolder.mkdirs();
						}
						file.renameTo(new File(resultFolder, file.getName()));
					}
				}
			}
		}
	}

	/**
	 * Runs the batch sort over c:/lpn with the Hong Kong adjuster and the default two engines.
	 */
	public static void main(String[] args) {
		FreeFlow freeFlow = new FreeFlow(new HongKongLpnAdjust());
		test(freeFlow, new File("c:/lpn"));

	}

}
