package dksh.printer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InvalidObjectException;

/**
 * Commands and status queries that every printer driver provides.
 */

public interface PrinterDriver {

	/**
	 * Init printer
	 */
	public void init();

	/**
	 * Print the waiting data and cut
	 */
	public void cut();

	/**
	 * Make printer close/pause, wouldn't work during this state. <BR>
	 * You must reopen it to print again.
	 */
	public void close();

	/**
	 * Recover to open/working state if printer closed.
	 */
	public void reopen();

	/**
	 * Check our printer is connectable
	 */
	public boolean isConnectable();

	/**
	 * Check printer paperout
	 * 
	 * @return
	 */
	public boolean isPaperError();

	/**
	 * Check printer paperlow
	 * 
	 * @return
	 */
	public boolean isPaperLow();

	/**
	 * Check printer error, ex: overheated.
	 */
	public boolean isPrinterError();

	/**
	 * Usually do not use
	 */
	public void resetInitEvent();

	/**
	 * put an object to printer
	 */
	public void setPrintObject(PrintObject object);

	/**
	 * Print the last object again
	 * 
	 * @return
	 */
	public boolean printLastObject();

	/**
	 * Set bold font.
	 * 
	 * @param enable
	 */
	public void setBold(boolean enable);

	/**
	 * Set underline font. <P>
	 * NOTE: Not all printer support this
	 * 
	 * @param thick
	 */
	public void setUnderline(int thick);

	/**
	 * Set B&W Reverse. <BR>
	 * NOTE: Not all printer support this
	 * 
	 * @param enable
	 */
	public void setBWReverse(boolean enable);

	/**
	 * Select using Font Type.<BR>
	 * NOTE: Not all printer support this
	 * 
	 * @param type
	 */
	public void selectFont(char type);

	/**
	 * Set character size.
	 * 
	 * @param width
	 * @param height
	 */
	public void setFontSize(int width, int height);

	/**
	 * A single size value. The HTML converter emits markup only for size 0.
	 */
	public void setFontSize(int size);

	/**
	 * Rotation 90
	 * 
	 * @param enable
	 */
	public void setClockwiseRotation(boolean enable);

	/**
	 * Line invert
	 * 
	 * @param enable
	 */
	public void setUpsideDown(boolean enable);

	/**
	 * 送出行距指令
	 * 
	 * @param distance
	 */
	public void lineSpacing(int distance);

	/**
	 * 恢復預設行距
	 */
	public void defaultLineSpacing();

	/**
	 * Setting printer area
	 * 
	 * @param left
	 * @param width
	 */
	public void setPrintArea(double left, double width);

	/**
	 * 0-left. 1-middle. 2-right.
	 * 
	 * @param align
	 *            0 - 2
	 */
	public void setAlignment(int align);

	/**
	 * "left", "center", "right", case insensitive
	 * 
	 * @param align
	 */
	public void setAlignment(String align);

	/**
	 * print LF ("\n")
	 */
	public void printLF();

	/**
	 * 印出橫線
	 */
	public void printHR();

	/**
	 * Print Tab space.
	 */
	public void printTab();

	/**
	 * Font Selector
	 */
	public void selectBarcodeFont(char type);

	/** Set barcode HRI position */
	public void setBarcodeHRI(int type);

	/** Set barcode height */
	public void setBarcodeHeigth(int height);

	/** Set barcode width */
	public void setBarcodeWidth(int width);

	/** Set barcode height and width */
	public void setBarcodeSize(int width, int height);

	/** Set barcode print size default */
	public void setBarcodeDefaultSize();

	/**
	 * 印出條碼
	 */
	public void printBarcode(int system, String code);

	/**
	 * 印出文字型 QRCODE
	 * 
	 */
	public void printQrText(String text, String charset, int size);

	/**
	 * print Ascii string
	 */
	public void print(String message);

	/**
	 * print Ascii string with LF
	 */
	public void println(String message);

	/**
	 * 印出中文
	 * 
	 * @param chineseMessage
	 * @throws Exception
	 */
	public void printChinese(String chineseMessage) throws Exception;

	/**
	 * 印出中文
	 * 
	 * @param chineseMessage
	 * @throws Exception
	 */
	public void printlnChinese(String chineseMessage) throws Exception;

	/***
	 * Print line
	 */
	public void printLine(int length, String hexPattern);

	// 印圖片在印表機上
	public void printBMP(String bmpName, int width, int height) throws FileNotFoundException, IOException, InvalidObjectException;

	/**
	 * Set the character set
	 * 
	 * @param charset
	 */
	public void setCharSet(int charset);

	/**
	 * Set the character code
	 * 
	 * @param charcode
	 */
	public void setCharCode(int charcode);

	/**
	 * set single Kanji mode
	 */
	public void setKanjiMode(boolean enable);

	/**
	 * Set the print density
	 * 
	 * @param density
	 */
	public void setDensity(int density);

	/**
	 * Set the smooth mode.
	 * 
	 * @param enable
	 *            true, false
	 */
	public void setSmoothMode(boolean enable);

}
