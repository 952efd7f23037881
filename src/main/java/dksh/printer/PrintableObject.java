/*
 * Collects HTML text through append and prints it as a Printable. On the first print call it
 * builds one JEditorPane from the collected content, with a width of the page's imageable width
 * minus centerAdjustment. It puts the images given to cacheImage into the document's image cache
 * and shows the editor in a dialog. Each page then shifts the graphics up by one page height per
 * page and paints the whole editor. Content appended after that first call is not drawn, because
 * the editor is never rebuilt.
 */
package dksh.printer;

import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.guitool.ImageTool;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.net.URL;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

/**Collects HTML through append and prints it with a JEditorPane
 * through the Java Printing API, page by page.
 */

public class PrintableObject implements Printable {

	String				content			= "";
	JEditorPane			editor			= null;
	Dictionary			cache;
	HashMap<String, Dimension>	imageCache		= new HashMap<String, Dimension>();
	int					centerAdjustment	= 0;

	public PrintableObject(int centerAdjustment) {
		this.centerAdjustment = centerAdjustment;
	}

	void append(String html) {
		if (null != html) {
			// A null argument is skipped, so it never adds the text "null".
			content += html;
		}
	}

	void cacheImage(String img, int width, int height) {
		imageCache.put(img, new Dimension(width, height));
	}

	/**
	 * Show the collected content in a dialog
	 */
	void preview() {
		JDialog dialog = new JDialog();
		dialog.add(new JScrollPane(new JEditorPane("text/html", "<html><div style=\"font-family:monospace;\">" + content), 21, 31));
		dialog.setVisible(true);
	}

	/**
	 * Render the given page of the collected content
	 */
	public int print(Graphics gx, PageFormat pf, int page) throws PrinterException {
		if (page < 0) {
			return Printable.NO_SUCH_PAGE;
		}

		Graphics2D g = (Graphics2D) gx;
		JDialog dialog = null;
		if (null == editor) {
			editor = new JEditorPane("text/html", "<html><div style=\"width:" + (pf.getImageableWidth() - centerAdjustment) + "; font-family:monospace;\">" + content);

			// put the cached images into the document's image cache
			cache = (Dictionary) editor.getDocument().getProperty("imageCache");
			if (cache == null) {
				cache = new Hashtable();
				editor.getDocument().putProperty("imageCache", cache);
			}
			for (String img : imageCache.keySet()) {
				try {
					URL u = new URL("file://" + img);
					Dimension di = imageCache.get(img);
					cache.put(u, ImageTool.getImageIcon(img, (int) di.getWidth(), (int) di.getHeight()).getImage());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			dialog = new JDialog();
			dialog.add(new JScrollPane(editor, 21, 31));
			((JPanel) dialog.getContentPane()).setBorder(new EmptyBorder(10, 10, 10, 10));
			dialog.setLocation(-100, -50);
			// Showing the dialog lays out the editor, which gives it the height used by the page
			// check below.
			dialog.setVisible(true);
		}
		// With an imageable height of 700 and an editor height of 1500, pages 0 to 2 start at 0,
		// 700 and 1400 and are printed, while page 3 starts at 2100 and ends the job.
		if (page * pf.getImageableHeight() >= editor.getHeight()) {
			// the editor does not stop by pages, so stop past its height
			return Printable.NO_SUCH_PAGE;
		}
		g.translate(pf.getImageableX(), pf.getImageableY() - page * pf.getImageableHeight());
		editor.printAll(g);
		// Only the call that built the editor has a dialog. At PRINTER debug level 9 that dialog
		// stays visible at the screen origin and the HTML is logged; otherwise it is hidden.
		if (null != dialog) {
			if (DebugItem.PRINTER.accept(9)) {
				dialog.setLocation(0, 0);
				Debug.setLog(DebugItem.PRINTER, "<html><div style=\"width:" + (pf.getImageableWidth() - centerAdjustment) + "; font-family:monospace;\">" + content);
			} else {
				dialog.setVisible(false);
			}
		}

		return Printable.PAGE_EXISTS;
	}

}
