/*
 * Stands in for a printer by writing receipt text to a timestamped .txt file in a "virtual
 * printer" folder. init creates and opens a new file; print, println, printLF, printHR,
 * printChinese, printBarcode and printQrText write into it; cut or close releases it. Formatting
 * calls do nothing, and the status methods always report a connected printer with no errors. Most
 * methods are synchronized on the instance, so their writes cannot interleave with init or cut
 * from another thread.
 */
package dksh.printer;

import dksh.debug.Debug;
import dksh.debug.DebugItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VirtualPrinter implements PrinterDriver {

	private final Printer printer;
	/**
	 * A relative path, resolved against the process working directory.
	 */
	private static final File printFolder = new File("virtual printer");
	/**
	 * Produces second-resolution names made of the date digits, a space and the time digits.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd HHmmss");
	private File file;
	private RandomAccessFile printingFile;

	public VirtualPrinter(final Printer printer) {
		this.printer = printer;
	}

	@Override
	public synchronized void init() {
		if (!printFolder.exists()) {
			printFolder.mkdirs();
		}
		// Releases any file left open by the previous receipt before choosing a new name.
		close();
		file = new File(printFolder, dateFormat.format(new Date()) + ".txt");
		try {
			// A file is opened only if it did not exist and was just created. Two inits in the
			// same second give the same name, so the second leaves printingFile null, and later
			// writes log a NullPointerException.
			if (!file.exists() && file.createNewFile()) {
				printingFile = new RandomAccessFile(file, "rw");
				// Moves to the end of the file; for a newly created file this is offset 0.
				printingFile.seek(printingFile.length());
			}
		} catch (Exception e) {
			Debug.setLog(DebugItem.PRINTER, e);
		}
	}

	@Override
	public void reopen() {
		// no operation
	}

	@Override
	public void resetInitEvent() {
		printer.fireStatusChanged(new PrinterEvent(false, PrinterEventType.CONNECTION, false));
	}

	@Override
	public void setPrintObject(PrintObject object) {
		// no operation
	}

	@Override
	public boolean printLastObject() {
		// always false
		return false;
	}

	@Override
	public synchronized void close() {
		// With no open file nothing happens, and file keeps its value.
		if (null != printingFile) {
			try {
				printingFile.close();
			} catch (Exception e) {
				Debug.setLog(DebugItem.PRINTER, e);
			}
			printingFile = null;
			file = null;
		}
	}

	@Override
	public synchronized void cut() {
		// Unlike close, this clears file even when nothing was open, and it discards close errors
		// without logging them.
		try {
			if (null != printingFile) {
				printingFile.close();
			}
			printingFile = null;
			file = null;
		} catch (Exception e) {
			// ignore
		}
	}

	@Override
	public boolean isConnectable() {
		return true;
	}

	@Override
	public boolean isPaperError() {
		return false;
	}

	@Override
	public boolean isPaperLow() {
		return false;
	}

	@Override
	public boolean isPrinterError() {
		return false;
	}

	@Override
	public synchronized void setBold(boolean enable) {
		// no opearation
	}

	@Override
	public synchronized void setUnderline(int thick) {
		// no opearation
	}

	@Override
	public synchronized void setBWReverse(boolean enable) {
		// no opearation
	}

	@Override
	public synchronized void selectFont(char type) {
		// no opearation
	}

	@Override
	public synchronized void setFontSize(int width, int height) {
		// no opearation
	}

	@Override
	public synchronized void setFontSize(int size) {
		// no opearation
	}

	@Override
	public synchronized void setClockwiseRotation(boolean enable) {
		// no opearation
	}

	@Override
	public synchronized void setUpsideDown(boolean enable) {
		// no opearation
	}

	@Override
	public synchronized void lineSpacing(int distance) {
		// no opearation
	}

	@Override
	public synchronized void defaultLineSpacing() {
		// no opearation
	}

	@Override
	public synchronized void setPrintArea(double left, double width) {
		// no opearation
	}

	@Override
	public synchronized void setAlignment(int align) {
		// no opearation
	}

	@Override
	public synchronized void setAlignment(String align) {
		// no opearation
	}

	@Override
	public synchronized void printLF() {
		try {
			// Windows-style line ending; with no open file, the NullPointerException is caught and
			// logged.
			printingFile.writeBytes("\r\n");
		} catch (Exception e) {
			Debug.setLog(DebugItem.PRINTER, e);
		}
	}

	@Override
	public synchronized void printHR() {
		try {
			// A rule of 32 dashes, with a line break before and after it.
			printingFile.writeBytes("\r\n--------------------------------\r\n");
		} catch (Exception e) {
			Debug.setLog(DebugItem.PRINTER, e);
		}
	}

	@Override
	public synchronized void printTab() {
		// no opearation
	}

	@Override
	public synchronized void selectBarcodeFont(char type) {
		// no opearation
	}

	@Override
	public synchronized void setBarcodeHRI(int type) {
		// no opearation
	}

	@Override
	public synchronized void setBarcodeHeigth(int height) {
		// no opearation
	}

	@Override
	public synchronized void setBarcodeWidth(int width) {
		// no opearation
	}

	@Override
	public synchronized void setBarcodeSize(int width, int height) {
		// no opearation
	}

	@Override
	public synchronized void setBarcodeDefaultSize() {
		// no opearation
	}

	@Override
	public synchronized void print(String message) {
		try {
			// writeBytes keeps only the low eight bits of each char, so characters above that
			// range are not written unchanged.
			printingFile.writeBytes(message);
		} catch (Exception e) {
			Debug.setLog(DebugItem.PRINTER, e);
		}
	}

	@Override
	public synchronized void println(String message) {
		this.print(message);
		this.printLF();
	}

	@Override
	public synchronized void printChinese(String chineseMessage) throws Exception {
		// Not wrapped in a try block, so a missing file or an unsupported charset reaches the
		// caller as an exception, as the throws clause allows.
		printingFile.writeBytes(new String(chineseMessage.getBytes("Big5"), "cp1252"));
	}

	@Override
	public synchronized void printlnChinese(String chineseMessage) throws Exception {
		this.printChinese(chineseMessage);
		this.printLF();
	}

	@Override
	public synchronized void printBarcode(int system, String code) {
		try {
			// A barcode is written as its text in square brackets followed by a line break; the
			// system argument is unused.
			printingFile.writeBytes("[" + code + "]");
			printLF();
		} catch (Exception e) {
			Debug.setLog(DebugItem.PRINTER, e);
		}
	}

	@Override
	public void printQrText(String text, String charset, int size) {
		try {
			// QR text is written in braces; charset and size are unused, and this method is not
			// synchronized.
			printingFile.writeBytes("{" + text + "}");
			printLF();
		} catch (Exception e) {
			Debug.setLog(DebugItem.PRINTER, e);
		}
	}

	@Override
	public synchronized void printLine(int length, String hexPattern) {
		// no opearation
	}

	@Override
	public synchronized void printBMP(String bmpName, int width, int height) throws FileNotFoundException, IOException, InvalidObjectException {
		// no opearation
	}

	@Override
	public synchronized void setCharSet(int charset) {
		// no opearation
	}

	@Override
	public synchronized void setCharCode(int charcode) {
		// no opearation
	}

	@Override
	public synchronized void setDensity(int density) {
		// no opearation
	}

	@Override
	public synchronized void setSmoothMode(boolean enable) {
		// no opearation
	}

	@Override
	public synchronized void setKanjiMode(boolean enable) {
		// no opearation
	}

}
