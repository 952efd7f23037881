/*
 * Renders receipt commands as HTML inside a PrintableObject and prints it on the first print
 * service whose name starts with "EPSON TM-T88VI Receipt", using a fixed narrow paper. A static
 * Paper holds the default printable area. init copies that Paper and the centre adjustment into
 * instance fields, builds the PrintableObject with the adjustment and opens the starting font tag,
 * so it must precede any text or style call. Text and style methods append HTML, and cut closes
 * the markup and prints it with a page format carrying the copied Paper. Status checks reflect
 * only whether a service is bound.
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

/**
 * EPSON TMT88 收据打印机驱动.
 *
 */
public class EpsonTMT88 implements PrinterDriver {
	/** EPSON TMT88 收据打印机 */
	public static final String driverName = "EPSON TM-T88VI Receipt";
	/** EPSON TMT88 驱动默认纸型 */
	private static final Paper driverPaper = new Paper();
	/** EPSON TMT88 驱动默认居中补偿 */
	private static int driverCenterAdjust = 31;
	
	static {
		/** 可打印区域 */
		driverPaper.setImageableArea(10, 0, 225, 837);
		/** 居中补偿 */
		driverCenterAdjust = 31;

	}
	
	/**
	 * Owning Printer, used only to fire the connection event.
	 */
	private final Printer printer;
	
	/**
	 * Set by reopen on a name-prefix match and cleared by close.
	 */
	private PrintService service;			//目标打印机服务
	private PrintableObject printableobject;	//可打印对象
	/**
	 * Per-document copy of driverPaper; cut installs it, and the shared default stays untouched.
	 */
	private Paper printpaper;			//实际打印设置
	/**
	 * Centre adjustment copied from driverCenterAdjust at init and handed to the PrintableObject.
	 */
	private int printcenter;
	/**
	 * Font letter from selectFont: at size 0, 'A' means 7px and anything else 5px.
	 */
	private char usingChar = 'A';
	/**
	 * Remembered so printLF and printHR can reopen the same size tag.
	 */
	private int usingSize = 0;
	
	public EpsonTMT88(Printer printer) {
		this.printer = printer;
		reopen();
	}
	
	@Override
	public void init() {
		// Reuses any service already bound and looks one up only when none is.
		if (null == this.service) {
			reopen();
		}
		// clone returns Object, hence the cast; copying keeps per-document changes off the static
		// default.
		this.printpaper = (Paper) driverPaper.clone();
		this.printcenter = driverCenterAdjust;
		// Built with the centre adjustment, 31 by default; any earlier content is dropped with the
		// old object.
		this.printableobject = new PrintableObject(this.printcenter);
		// Starting font tag for the current letter.
		setFontSize(0);
	}

	@Override
	public void cut() {
		// Nothing is closed or printed when no service is bound.
		if (null == this.service)
			return;
		try {
			// Closing tags appended just before the job; the object keeps them until init replaces
			// it.
			this.printableobject.append("<br></div></html>");
		    PrinterJob job = PrinterJob.getPrinterJob();
		    // Starts from the job's default page and swaps in the receipt paper, whose printable
		    // area is x 10, y 0, 225 wide and 837 high in Paper's 1/72-inch units.
		    PageFormat printformat = job.defaultPage();
		    printformat.setPaper(this.printpaper);
		    // Passing the format makes the printable lay out against the receipt paper instead of
		    // the default page.
		    job.setPrintable(this.printableobject, printformat);
		    job.setPrintService(this.service);
		    job.print();
		} catch (PrinterException pe) {		    
			// Only logged; callers see no failure.
			Debug.setLog(DebugItem.PRINTER, pe);
		}
	}
	
	@Override
	public void close() {
		// Unbinds the service; a later init or reopen searches again.
		this.service = null;
	}
	
	@Override
	public void reopen() {
		// Null arguments list every installed service.
		PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);
		for (PrintService printService : printServices) {
			// Prefix match, so names that extend the base name with a suffix also qualify; the
			// first match wins, and a failed search leaves the field as it was.
			if (printService.getName().startsWith(driverName)) {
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
		// All error and paper checks reduce to "no service bound".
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
		// Fires a CONNECTION status event through the owning Printer.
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
		// Positive thickness opens underline; zero or below closes it.
		if (thick > 0)
			this.printableobject.append("<u>");
		else
			this.printableobject.append("</u>");
	}

	@Override
	public void setBWReverse(boolean enable) {
		// Enabling opens white-on-black styling; disabling appends a bare </font>.
		if (enable)
			this.printableobject.append("<font style=\"background-color:black; color:white;\">");
		else
			this.printableobject.append("</font>");
	}

	@Override
	public void selectFont(char type) {
		// Stored only; used by the next size change, break or rule.
		this.usingChar = type;
	}

	@Override
	public void setFontSize(int width, int height) {
		// Height is not used.
		setFontSize(width);
	}

	@Override
	public void setFontSize(int size) {
		this.usingSize = size;
		// For size 0, letter 'A' gives 7px and every other letter 5px.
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
		// 0 appends a closing centre tag and 1 an opening one.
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
		// align must be non-null; comparison is case-insensitive, mapping CENTER to 1, RIGHT to 2
		// and all else to 0.
		if ("CENTER".equals(align.toUpperCase()))
			setAlignment(1);
		else if ("RIGHT".equals(align.toUpperCase()))
			setAlignment(2);
		else
			setAlignment(0);
	}
	
	@Override
	public void printLF() {
		// Break, then the current size tag again.
		this.printableobject.append("<br>");
		setFontSize(this.usingSize);
	}

	@Override
	public void printHR() {
		// Horizontal rule, then the current size tag again.
		this.printableobject.append("<hr>");
		setFontSize(this.usingSize);
	}

	@Override
	public void printTab() {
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
		// Spaces become &nbsp; one for one so HTML keeps repeated spaces; "x y" becomes
		// "x&nbsp;y".
		this.printableobject.append(message.replaceAll(" ", "&nbsp;"));
	}

	@Override
	public void println(String message) {
		// Escaped as in print and ended with a break.
		this.printableobject.append(message.replaceAll(" ", "&nbsp;") + "<br>");
	}

	@Override
	public void printChinese(String chineseMessage) throws Exception {
		// Handled exactly like print; no extra encoding step.
		this.printableobject.append(chineseMessage.replaceAll(" ", "&nbsp;"));
	}
	
	@Override
	public void printlnChinese(String chineseMessage) throws Exception {
		// Handled exactly like println.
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
