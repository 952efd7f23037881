package dksh.printer;

import dksh.debug.Debug;
import dksh.debug.DebugItem;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InvalidObjectException;

/**Printer that writes the print commands as HTML into a PrintableObject
 * and prints it through the Java Printing API.
  */

public class PrintObjectToPrintableObjectConverter extends Printer {

	private PrintableObject	printableobject;
	private char	usingChar	= 'A';
	private int		usingSize	= 0;

	/**
	 * The constructor runs reopen, which does nothing here. init must be called before any other
	 * command, because printableobject stays null until then.
	 */
	public PrintObjectToPrintableObjectConverter() {
		reopen();
	}

	/**
	 * PrintableObject -> Printer Init
	 */
	@Override
	public void init() {
		// Every init starts a fresh document and drops anything appended before. The 10 is passed
		// on as centerAdjustment, which takes 10 off the HTML width used when rendering.
		printableobject = new PrintableObject(10);
		setFontSize(0);
	}

	/**
	 * Close the HTML and print it through the print dialog
	 */
	@Override
	public void cut() {
		try {
			// The closing tags have no matching opening html and div in this class;
			// PrintableObject adds those itself when it wraps the content.
			printableobject.append("<br></div></html>");
			PrinterJob job = PrinterJob.getPrinterJob();
			job.setPrintable(printableobject);
			// Printing only happens if the user confirms the dialog. If the dialog is cancelled,
			// the content is dropped silently.
			if (job.printDialog()) {
				job.print();
			}
		} catch (PrinterException pe) {
			Debug.setLog(DebugItem.PRINTER, pe);
		}
	}

	/**
	 * PrintableObject do nothing
	 */
	@Override
	public void close() {
	}

	/**
	 * PrintableObject do nothing
	 */
	@Override
	public void reopen() {
	}

	/**
	 * Printable object 'connectable'
	 */
	@Override
	public boolean isConnectable() {
		return true;
	}

	/**
	 * 'paper out' never happen
	 */
	@Override
	public boolean isPaperError() {
		return false;
	}

	/**
	 * 'paper low' never happen
	 */
	@Override
	public boolean isPaperLow() {
		return false;
	}

	/**
	 * 'printer error' never happen
	 */
	@Override
	public boolean isPrinterError() {
		return false;
	}

	/**
	 * PrintableObject do nothing
	 */
	@Override
	public void resetInitEvent() {
	}

	/**
	 * bold html
	 */
	@Override
	public void setBold(boolean enable) {
		if (enable) {
			printableobject.append("<b>");
		}
		else {
			printableobject.append("</b>");
		}
	}

	/**
	 * underline html
	 */
	@Override
	public void setUnderline(int thick) {
		// Any positive thickness opens an underline. Zero or a negative value closes it, so the
		// thickness itself is not kept.
		if (thick > 0) {
			printableobject.append("<u>");
		}
		else {
			printableobject.append("</u>");
		}
	}

	/**
	 * Change to B&W html
	 */
	@Override
	public void setBWReverse(boolean enable) {
		if (enable) {
			printableobject.append("<font style=\"background-color:black; color:white;\">");
		}
		else {
			// This closes only the most recent font tag. Size changes also open font tags, so
			// mixing the two closes whichever tag came last.
			printableobject.append("</font>");
		}
	}

	/**
	 * Select the font type.
	 */
	@Override
	public void selectFont(char type) {
		// The font type only takes effect on the next setFontSize call. It changes nothing that is
		// already open.
		usingChar = type;
	}

	/**
	 * Set the font size, only the width is used
	 */
	@Override
	public void setFontSize(int width, int height) {
		this.setFontSize(width);
	}

	/**
	 * Set the font size
	 */
	@Override
	public void setFontSize(int size) {
		// The size is stored even when it has no case below, so printLF and printHR can reapply
		// it. Only size 0 emits a tag: 7px for font 'A', 5px for any other font. Font tags are
		// never closed, so they nest.
		usingSize = size;
		if (usingChar == 'A') {
			switch (size) {
			case (0):
				printableobject.append("<font style=\"font-size:7px\">");
				break;
			}
		}
		else {
			switch (size) {
			case (0):
				printableobject.append("<font style=\"font-size:5px\">");
				break;
			}
		}
	}

	/**
	 * PrintableObject do nothing
	 */
	@Override
	public void setClockwiseRotation(boolean enable) {
	}

	/**
	 * PrintableObject do nothing
	 */
	@Override
	public void setUpsideDown(boolean enable) {
	}

	/**
	 * PrintableObject do nothing
	 */
	@Override
	public void lineSpacing(int distance) {
	}

	/**
	 * PrintableObject do nothing
	 */
	@Override
	public void defaultLineSpacing() {
	}

	/**
	 * PrintableObject do nothing
	 */
	@Override
	public void setPrintArea(double left, double width) {
	}

	/**
	 * Align the print result (0 = end center, 1 = center, other = nothing)
	 */
	@Override
	public void setAlignment(int align) {
		switch (align) {
		case (0):
			// 0 closes a center block rather than opening a left one. Any other value, including 2
			// for right, appends nothing.
			printableobject.append("</center>");
			break;
		case (1):
			printableobject.append("<center>");
			break;
		}
	}

	/**
	 * Align the print result ("center" = 1, "right" = 2, other = 0, case insensitive)
	 */
	@Override
	public void setAlignment(String align) {
		// A null align throws a NullPointerException here. "RIGHT" maps to 2, which the int
		// version ignores, and "LEFT" or anything else maps to 0, which emits a closing center
		// tag.
		if ("CENTER".equals(align.toUpperCase())) {
			setAlignment(1);
		}
		else if ("RIGHT".equals(align.toUpperCase())) {
			setAlignment(2);
		}
		else {
			setAlignment(0);
		}
	}

	/**
	 * Just a '< br>'
	 */
	@Override
	public void printLF() {
		printableobject.append("<br>");
		// The size is reapplied after the break by opening a new font tag, so every line adds
		// another tag.
		setFontSize(usingSize);
	}

	/**
	 * '< hr>'
	 */
	@Override
	public void printHR() {
		printableobject.append("<hr>");
		setFontSize(usingSize);
	}

	/**
	 * Move to tab
	 */
	@Override
	public void printTab() {
		printableobject.append("&#9;");
	}

	/**
	 * PrintableObject do nothing
	 */
	@Override
	public void selectBarcodeFont(char type) {
	}

	/**
	 * PrintableObject do nothing
	 */
	@Override
	public void setBarcodeHRI(int type) {
	}

	/**
	 * PrintableObject do nothing
	 */
	@Override
	public void setBarcodeHeigth(int height) {
	}

	/**
	 * PrintableObject do nothing
	 */
	@Override
	public void setBarcodeWidth(int width) {
	}

	/**
	 * PrintableObject do nothing
	 */
	@Override
	public void setBarcodeSize(int width, int height) {
	}

	/**
	 * PrintableObject do nothing
	 */
	@Override
	public void setBarcodeDefaultSize() {
	}

	/**
	 * NO single space
	 */
	@Override
	public void print(String message) {
		// Each space becomes a non-breaking space plus a space, so runs of spaces are not
		// collapsed by HTML. The message is not HTML-escaped, so any markup in it passes straight
		// through.
		printableobject.append(message.replaceAll(" ", "&nbsp; "));
	}

	/**
	 * NO single space
	 */
	@Override
	public void println(String message) {
		printableobject.append(message.replaceAll(" ", "&nbsp; ") + "<br>");
	}

	/**
	 * NO single space
	 */
	@Override
	public void printChinese(String chineseMessage) throws Exception {
		printableobject.append(chineseMessage.replaceAll(" ", "&nbsp; "));
	}

	/**
	 * NO single space
	 */
	@Override
	public void printlnChinese(String chineseMessage) throws Exception {
		printableobject.append(chineseMessage.replaceAll(" ", "&nbsp; ") + "<br>");
	}

	/**
	 * PrintableObject do nothing
	 */
	@Override
	public void printBarcode(int system, String code) {
	}


	/**
	 * PrintableObject do nothing
	 */
	@Override
	public void printLine(int length, String hexPattern) {
	}

	/**
	 * PrintableObject do nothing
	 */
	public void printBMP(String bmpName) throws FileNotFoundException, IOException, InvalidObjectException {
	}

	/**
	 * PrintableObject do nothing
	 */
	@Override
	public void setCharSet(int charset) {
	}

	/**
	 * PrintableObject do nothing
	 */
	@Override
	public void setCharCode(int charcode) {
	}

	/**
	 * PrintableObject do nothing
	 */
	@Override
	public void setKanjiMode(boolean enable) {
	}

	/**
	 * PrintableObject do nothing
	 */
	@Override
	public void setDensity(int density) {
	}

	/**
	 * PrintableObject do nothing
	 */
	@Override
	public void setSmoothMode(boolean enable) {
	}
}
