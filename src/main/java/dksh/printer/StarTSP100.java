/*
 * Builds a receipt as an HTML string inside a PrintableObject and sends it through the Java print
 * API to the first print service whose name starts with "Star TSP100". init copies the paper,
 * creates a new buffer and opens a font tag; the style methods append matching HTML tags; cut
 * closes the markup and submits one print job. The service field is shared state: reopen fills it
 * from a lookup, close clears it, and all four status methods answer from whether it is null. init
 * must run before any append, because the buffer is created there.
 */
package dksh.printer;

import dksh.debug.Debug;
import dksh.debug.DebugItem;

import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InvalidObjectException;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

public class StarTSP100 implements PrinterDriver {

	public static final String driverName = "Star TSP100";
	/**
	 * Template shared by all instances; init clones it, so each job gets its own Paper, 225 points
	 * wide (about 79 mm at 72 points per inch).
	 */
	private static final Paper driverPaper = new Paper();
	/**
	 * Passed to each new PrintableObject through printcenter on every init.
	 */
	private static int driverCenterAdjust = 31;

	static {
		// 8cm receipt
		driverPaper.setImageableArea(0, 0, 225, 837);
	}

	private final Printer printer;
	protected PrintService service;
	private PrintableObject printableobject;
	private Paper printpaper;
	private int printcenter;

	/**
	 * Font letter from selectFont and last size from setFontSize; printLF and printHR replay
	 * usingSize so the font tag is opened again after each break.
	 */
	private char usingChar = 'A';
	private int usingSize = 0;

	public StarTSP100(final Printer printer) {
		this.printer = printer;
		// Looks the service up at construction, so isConnectable can answer before init runs.
		reopen();
	}

	// implements method
	@Override
	public void init() {
		// Retries the lookup only when no service is held, for example after close.
		if (null == service) {
			reopen();
		}
		printpaper = (Paper) driverPaper.clone();
		printcenter = driverCenterAdjust;
		printableobject = new PrintableObject(printcenter);
		// Opens the first size tag: 7px if the letter is 'A', 5px for any other letter, since
		// usingChar is not reset here.
		setFontSize(0);
	}

	@Override
	public void cut() {
		// Without a service the job is dropped with no error, and the buffer stays as it is until
		// the next init replaces it.
		if (null != service) {
			try {
				printableobject.append("<br></div></html>");

				PrinterJob job = PrinterJob.getPrinterJob();
				// Starts from the job's default page and swaps in the paper cloned in init.
				PageFormat printformat = job.defaultPage();
				printformat.setPaper(printpaper);
				job.setPrintable(printableobject, printformat);
				job.setPrintService(service);

				// A failed print is only logged, so the caller gets no signal.
				job.print();
			} catch (PrinterException pe) {
				Debug.setLog(DebugItem.PRINTER, pe);
			}
		}
	}

	@Override
	public void close() {
		// Only drops the reference; the next init or reopen looks the service up again.
		service = null;
	}

	@Override
	public void reopen() {
		// Null flavor and attributes ask for every installed service; the first name match wins,
		// and if none matches, service keeps its previous value.
		PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);
		for (PrintService printService : printServices) {
			if (printService.getName().startsWith(driverName)) {
				service = printService;
				break;
			}
		}
	}

	@Override
	public boolean isConnectable() {
		return (null != service);
	}

	@Override
	public boolean isPaperError() {
		// Paper state is not sensed; like the other status methods, this reports an error whenever
		// no service is held.
		return null == service;
	}

	@Override
	public boolean isPaperLow() {
		return null == service;
	}

	@Override
	public boolean isPrinterError() {
		return (null == service);
	}

	@Override
	public void resetInitEvent() {
		printer.fireStatusChanged(new PrinterEvent(false, PrinterEventType.CONNECTION, false));
	}

	@Override
	public void setPrintObject(PrintObject object) {
		// no opearation
	}

	@Override
	public boolean printLastObject() {
		return false;
	}

	// implements printer method
	@Override
	public void setBold(boolean enable) {
		// Each call appends one tag, so callers must pair enable and disable calls to keep the
		// markup balanced.
		if (enable) {
			printableobject.append("<b>");
		} else {
			printableobject.append("</b>");
		}
	}

	@Override
	public void setUnderline(int thick) {
		// Any positive thickness opens an underline; zero or a negative value closes it.
		if (thick > 0) {
			printableobject.append("<u>");
		} else {
			printableobject.append("</u>");
		}
	}

	@Override
	public void setBWReverse(boolean enable) {
		if (enable) {
			printableobject.append("<font style=\"background-color:black; color:white;\">");
		} else {
			printableobject.append("</font>");
		}
	}

	@Override
	public void selectFont(char type) {
		// Only stored; the letter takes effect at the next setFontSize call.
		usingChar = type;
	}

	@Override
	public void setFontSize(int width, int height) {
		// Height is ignored, and width is used as the single size.
		setFontSize(width);
	}

	@Override
	public void setFontSize(int size) {
		usingSize = size;
		// Only size 0 appends a tag; other sizes are recorded in usingSize but emit nothing.
		if (usingChar == 'A') {
			switch (size) {
			case 0:
				printableobject.append("<font style=\"font-size:7px\">");
				break;
			}
		} else {
			switch (size) {
			case 0:
				printableobject.append("<font style=\"font-size:5px\">");
				break;
			}
		}
	}

	@Override
	public void setClockwiseRotation(boolean enable) {
		// no operation
	}

	@Override
	public void setUpsideDown(boolean enable) {
		// no operation
	}

	@Override
	public void lineSpacing(int distance) {
		// no operation
	}

	@Override
	public void defaultLineSpacing() {
		// no operation
	}

	@Override
	public void setPrintArea(double left, double width) {
		// no operation
	}

	@Override
	public void setAlignment(int align) {
		// 0 closes and 1 opens a center block; any other value appends nothing.
		switch (align) {
		case 0:
			printableobject.append("</center>");
			break;
		case 1:
			printableobject.append("<center>");
			break;
		}
	}

	@Override
	public void setAlignment(String align) {
		// Matched case-insensitively, so align must not be null; "right" maps to 2, and anything
		// else, including "left", maps to 0.
		if ("CENTER".equals(align.toUpperCase())) {
			this.setAlignment(1);
		} else if ("RIGHT".equals(align.toUpperCase())) {
			this.setAlignment(2);
		} else { // default use left
			this.setAlignment(0);
		}
	}

	@Override
	public void printLF() {
		// After the break the size tag is emitted again, so every line opens another font tag.
		printableobject.append("<br>");
		setFontSize(usingSize);
	}

	@Override
	public void printHR() {
		printableobject.append("<hr>");
		setFontSize(usingSize);
	}

	@Override
	public void printTab() {
		printableobject.append("&#9;");
	}

	@Override
	public void selectBarcodeFont(char type) {
		// no operation
	}

	@Override
	public void setBarcodeHRI(int type) {
		// no operation
	}

	@Override
	public void setBarcodeHeigth(int height) {
		// no operation
	}

	@Override
	public void setBarcodeWidth(int width) {
		// no operation
	}

	@Override
	public void setBarcodeSize(int width, int height) {
		// no operation
	}

	@Override
	public void setBarcodeDefaultSize() {
		// no operation
	}

	@Override
	public void printQrText(String text, String charset, int size) {
		// no operation
	}

	@Override
	public void print(String message) {
		// Spaces become non-breaking entities so runs of spaces keep their width; other
		// characters, including < and &, pass through as markup.
		printableobject.append(message.replaceAll(" ", "&nbsp;"));
	}

	@Override
	public void println(String message) {
		// Appends a break but, unlike printLF, does not emit the size tag again.
		printableobject.append(message.replaceAll(" ", "&nbsp;") + "<br>");
	}

	@Override
	public void printChinese(String chineseMessage) throws Exception {
		// Handled exactly like print, with no charset conversion.
		printableobject.append(chineseMessage.replaceAll(" ", "&nbsp;"));
	}

	@Override
	public void printlnChinese(String chineseMessage) throws Exception {
		printableobject.append(chineseMessage.replaceAll(" ", "&nbsp;") + "<br>");
	}

	@Override
	public void printBarcode(int system, String code) {
		// no operation
	}

	@Override
	public void printLine(int length, String hexPattern) {
		// no operation
	}

	@Override
	public void printBMP(String bmpName, int width, int height) throws FileNotFoundException, IOException, InvalidObjectException {
		// no operation
	}

	@Override
	public void setCharSet(int charset) {
		// no operation
	}

	@Override
	public void setCharCode(int charcode) {
		// no operation
	}

	@Override
	public void setKanjiMode(boolean enable) {
		// no operation
	}

	@Override
	public void setDensity(int density) {
		// no operation
	}

	@Override
	public void setSmoothMode(boolean enable) {
		// no operation
	}

}
