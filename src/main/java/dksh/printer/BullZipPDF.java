/*
 * Turns receipt commands into HTML held in a PrintableObject and prints it through the Java print
 * service named exactly "Bullzip PDF Printer". The constructor and reopen look that service up.
 * init must run before any style or text call, because it creates the PrintableObject and opens
 * the starting font tag. Style and text calls then append tags and spaced-out text to that object,
 * and cut closes the markup and sends it to a PrinterJob. The status queries depend only on
 * whether a service is bound.
 */
package dksh.printer;

import dksh.debug.Debug;
import dksh.debug.DebugItem;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InvalidObjectException;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

/**
 * Bullzip PDF 虚拟打印机驱动, 将打印内容转换成 PDF 虚拟文档.
 */
public class BullZipPDF implements PrinterDriver {
	/** Bullzip PDF 虚拟打印机 */
	public static final String driverName = "Bullzip PDF Printer";

	/**
	 * Owning Printer; only resetInitEvent uses it, to fire a status event.
	 */
	private final Printer printer;
	/**
	 * Null until reopen finds a matching service, and null again after close; cut and the status
	 * checks read it.
	 */
	private PrintService service;			//目标打印机服务
	/**
	 * Stays null until init, so every append-based method needs init first; each init replaces it
	 * with an empty one.
	 */
	private PrintableObject printableobject;	//可打印对象
	/**
	 * Font letter set by selectFont; at size 0, setFontSize emits 7px for 'A' and 5px for any
	 * other letter.
	 */
	private char usingChar = 'A';
	/**
	 * Last size passed to setFontSize, reapplied after each line break and rule.
	 */
	private int usingSize = 0;
	
	public BullZipPDF(Printer printer) {
		this.printer = printer;
		reopen();
	}

	@Override
	public void init() {
		// Searches again only when nothing is bound, so a service already found is kept across
		// documents.
		if (null == this.service) {
			reopen();
		}
		// A fresh object per document, so nothing from the previous job is printed again.
		this.printableobject = new PrintableObject(0);
		// Opens the starting font tag so the first text already has a size.
		setFontSize(0);
	}

	@Override
	public void cut() {
		// With no service, the buffered markup is neither closed nor printed.
		if (null == this.service)
			return;
		try {
			// Closing tags go in just before printing; the object is not reset here, so the next
			// document needs init.
			this.printableobject.append("<br></div></html>");
		    PrinterJob job = PrinterJob.getPrinterJob();
		    // No PageFormat is passed, so the job lays out on its default page.
		    job.setPrintable(this.printableobject);
		    job.setPrintService(this.service);
		    job.print();
		} catch (PrinterException pe) {
			// The failure is only logged; the caller is not told that the job failed.
			Debug.setLog(DebugItem.PRINTER, pe);
		}
	}
	
	@Override
	public void close() {
		// Only unbinds the service; reopen or init can bind it again.
		this.service = null;
	}
	
	@Override
	public void reopen() {
		// Null flavor and attributes return every installed print service.
		PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);
		for (PrintService printService : printServices) {
			// Exact, case-sensitive name match with the first hit kept; if none matches, the field
			// keeps its earlier value.
			if (driverName.equals(printService.getName())) {
				this.service = printService;
				break;
			}
		}
	}

	@Override
	public boolean isConnectable() {
		return null != this.service;
	}
	
	@Override
	public boolean isPaperError() {
		// Every error or paper check here means only that no service is bound.
		return null == this.service;
	}

	@Override
	public boolean isPaperLow() {
		return null == this.service;
	}

	@Override
	public boolean isPrinterError() {
		return null == this.service;
	}

	@Override
	public void resetInitEvent() {
		// Sends a CONNECTION status event through the owning Printer.
		this.printer.fireStatusChanged(new PrinterEvent(false, PrinterEventType.CONNECTION, false));
	}

	@Override
	public void setPrintObject(PrintObject object) {
	}

	@Override
	public boolean printLastObject() {
		return false;
	}

	@Override
	public void setBold(boolean enable) {
		if (enable)
			this.printableobject.append("<b>");
		else
			this.printableobject.append("</b>");
	}

	@Override
	public void setUnderline(int thick) {
		// Any positive thickness opens underline; zero or negative closes it, and the thickness
		// itself is not kept.
		if (thick > 0)
			this.printableobject.append("<u>");
		else
			this.printableobject.append("</u>");
	}

	@Override
	public void setBWReverse(boolean enable) {
		if (enable)
			this.printableobject.append("<font style=\"background-color:black; color:white;\">");
		else
			this.printableobject.append("</font>");
	}

	@Override
	public void selectFont(char type) {
		// Only stored; it takes effect at the next setFontSize, printLF or printHR.
		this.usingChar = type;
	}

	@Override
	public void setFontSize(int width, int height) {
		// Height is ignored, so width alone chooses the size.
		setFontSize(width);
	}

	@Override
	public void setFontSize(int size) {
		this.usingSize = size;
		// With size 0, letter 'A' gives a 7px font tag and any other letter a 5px one.
		if (this.usingChar == 'A') {
			switch (size) {
			case 0:
				this.printableobject.append("<font style=\"font-size:7px\">");
				break;
			}
		} else {
			switch (size) {
			case 0:
				this.printableobject.append("<font style=\"font-size:5px\">");
				break;
			}
		}
		
	}

	@Override
	public void setClockwiseRotation(boolean enable) {
	}

	@Override
	public void setUpsideDown(boolean enable) {
	}

	@Override
	public void lineSpacing(int distance) {
	}

	@Override
	public void defaultLineSpacing() {
	}

	@Override
	public void setPrintArea(double left, double width) {
	}

	@Override
	public void setAlignment(int align) {
		// 0 closes a centre block and 1 opens one.
		switch (align) { 
		case 0:
			this.printableobject.append("</center>");
			break;
		case 1:
			this.printableobject.append("<center>");
			break;
		}
	}

	@Override
	public void setAlignment(String align) {
		// align must be non-null; case is ignored, so "center" maps to 1, "Right" to 2 and
		// anything else to 0.
		if ("CENTER".equals(align.toUpperCase()))
			setAlignment(1);
		else if ("RIGHT".equals(align.toUpperCase()))
			setAlignment(2);
		else
			setAlignment(0);
	}
	
	@Override
	public void printLF() {
		this.printableobject.append("<br>");
		// The current size tag is appended again after the break.
		setFontSize(this.usingSize);
	}

	@Override
	public void printHR() {
		this.printableobject.append("<hr>");
		setFontSize(this.usingSize);
	}

	@Override
	public void printTab() {
		// Tab written as HTML character reference 9.
		this.printableobject.append("&#9;");
	}

	@Override
	public void selectBarcodeFont(char type) {
	}

	@Override
	public void setBarcodeHRI(int type) {
	}

	@Override
	public void setBarcodeHeigth(int height) {
	}

	@Override
	public void setBarcodeWidth(int width) {
	}

	@Override
	public void setBarcodeSize(int width, int height) {
	}

	@Override
	public void setBarcodeDefaultSize() {
	}

	@Override
	public void printQrText(String text, String charset, int size) {
	}

	@Override
	public void print(String message) {
		// Each single space becomes &nbsp; so runs of spaces keep their width in HTML; for example
		// "A  1" becomes "A&nbsp;&nbsp;1".
		this.printableobject.append(message.replaceAll(" ", "&nbsp;"));
	}

	@Override
	public void println(String message) {
		// Same escaping as print, followed by a break.
		this.printableobject.append(message.replaceAll(" ", "&nbsp;") + "<br>");
	}

	@Override
	public void printChinese(String chineseMessage) throws Exception {
		this.printableobject.append(chineseMessage.replaceAll(" ", "&nbsp;"));
	}
	
	@Override
	public void printlnChinese(String chineseMessage) throws Exception {
		this.printableobject.append(chineseMessage.replaceAll(" ", "&nbsp;") + "<br>");
	}
	
	@Override
	public void printBarcode(int system, String code) {
		
	}

	@Override
	public void printLine(int length, String hexPattern) {
		
	}

	@Override
	public void printBMP(String bmpName, int width, int height) throws FileNotFoundException, IOException, InvalidObjectException {
	}

	@Override
	public void setCharSet(int charset) {
	}

	@Override
	public void setCharCode(int charcode) {
	}

	@Override
	public void setKanjiMode(boolean enable) {
	}

	@Override
	public void setDensity(int density) {
	}

	@Override
	public void setSmoothMode(boolean enable) {
	}
	
}
