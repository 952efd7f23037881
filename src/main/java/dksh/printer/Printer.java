package dksh.printer;

import dksh.DeviceType;
import dksh.dataport.DataPort;
import dksh.dataport.DataPortException;
import dksh.dataport.PortSetting;
import dksh.util.SysTray;
import dksh.util.Watchable;

import java.awt.Menu;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.util.ArrayList;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

/**Printer front end: delegates to the driver of its DeviceType
 * and notifies PrinterListeners of status changes.
 */

public class Printer implements PrinterDriver, Watchable {
	/*************************************
	 * SYSTRAY PART
	 *************************************/
	protected static Menu printerMenu;
	/**
	 * The driver is chosen once from the type in each constructor. Types without a case get a null
	 * driver, and then every delegating method throws a NullPointerException.
	 */
	private final DeviceType type;
	private final PrinterDriver driver;
	private final ArrayList<PrinterListener> listeners = new ArrayList<PrinterListener>();
	/* When need known paperlow, please enable */
	boolean reportPaperLow = false;

	public Printer(DeviceType type) throws DataPortException, Exception {
		if (null == type) {
			throw new Exception("null device type");
		}
		PortSetting port = new PortSetting();
		// The port settings are loaded here, but only EPSON_BAT500 takes its data port from them.
		port.loadOnce();
		this.type = type;
		switch (type) {
		case EPSON_BAT500:
			driver = new EpsonBAT500(this, port.getDeviceDataPort(type));
			break;
		case VIRTUAL_PRINTER:
			driver = new VirtualPrinter(this);
			break;
		case BIXOLON_SRP350:
			driver = new BixolonSRP350(this);
			break;
		case BIXOLON_SRP350II:
			driver = new BixolonSRP350II(this);
			break;
		case STAR_TSP100:
			driver = new StarTSP100(this);
			break;
		case BULLZIP_PDF:
			driver = new BullZipPDF(this);
			break;
		case PMS3000_DUMMY:
			driver = new PMS3000Dummy(this);
			break;
		// Only this constructor maps EPSON_TM_T88. The other two give it a null driver.
		case EPSON_TM_T88:
			driver = new EpsonTMT88(this);
			break;
		default:
			driver = null;
			break;
		}
	}

	public Printer(DeviceType type, DataPort port) throws DataPortException, Exception {
		// The port is checked even for types whose driver never uses it.
		if (null == port) {
			throw new DataPortException(new Exception("null dataport"));
		}
		if (null == type) {
			throw new Exception("null device type");
		}
		this.type = type;
		switch (type) {
		case EPSON_BAT500:
			driver = new EpsonBAT500(this, port);
			break;
		case VIRTUAL_PRINTER:
			driver = new VirtualPrinter(this);
			break;
		case BIXOLON_SRP350:
			driver = new BixolonSRP350(this);
			break;
		case BIXOLON_SRP350II:
			driver = new BixolonSRP350II(this);
			break;
		case STAR_TSP100:
			driver = new StarTSP100(this);
			break;
		case BULLZIP_PDF:
			driver = new BullZipPDF(this);
			break;
		case PMS3000_DUMMY:
			driver = new PMS3000Dummy(this);
			break;
		default:
			driver = null;
			break;
		}
	}

	public Printer(DeviceType type, String dataportString) throws DataPortException {
			// A null type fails here with a NullPointerException, before any null check. The port
			// is opened for every type, even those whose driver ignores it.
			DataPort port = new DataPort(type.getTag());
			port.openPort(dataportString);
			this.type = type;
			switch (type) {
			case EPSON_BAT500:
				driver = new EpsonBAT500(this, port);
				break;
			case VIRTUAL_PRINTER:
				driver = new VirtualPrinter(this);
				break;
			case BIXOLON_SRP350:
				driver = new BixolonSRP350(this);
				break;
			case BIXOLON_SRP350II:
				driver = new BixolonSRP350II(this);
				break;
			case STAR_TSP100:
				driver = new StarTSP100(this);
				break;
			case BULLZIP_PDF:
				driver = new BullZipPDF(this);
				break;
			case PMS3000_DUMMY:
				driver = new PMS3000Dummy(this);
				break;
			default:
				driver = null;
				break;
			}
	}

	// for PrintObjectToPrintableObjectConverter
	protected Printer() {
		// This constructor is for subclasses that override every command themselves. Any inherited
		// method that delegates would throw because the driver is null.
		type = null;
		driver = null;
	}

	// Watchable interface implement
	public String getGroup() {
		return "Printer";
	}

	public boolean isWatchEnded() {
		return false;
	}

	public int replyRefreshRate() {
		return 1000;
	}

	public PrinterDriver getDriver() {
		return driver;
	}

	public DeviceType getDeviceType() {
		return type;
	}

	/**
	 * @param listener
	 */
	public void addPrinterListener(PrinterListener listener) {
		listeners.add(listener);
		// Adding a listener resets the driver's init event, so the new listener can get the
		// initial status again.
		driver.resetInitEvent();
	}

	/**
	 * @param listener
	 */
	public void removePrinterListener(PrinterListener listener) {
		if (listeners.contains(listener)) {
			listeners.remove(listener);
			listeners.trimToSize();
		}
	}

	void fireStatusChanged(PrinterEvent e) {
		for (int i = 0; i < listeners.size(); i++) {
			// Each listener is notified on its own thread, so listeners run concurrently and with
			// no set order. The thread reads the listener by index when it runs, so a removal in
			// between can call the wrong listener or fail.
			new ListenerNotifyThread(i, e).start();
		}
	}

	private class ListenerNotifyThread extends Thread {
		private final PrinterEvent event;
		private final int listenerIndex;

		ListenerNotifyThread(int listenerIndex, PrinterEvent event) {
			super("Printer Listener Thread");
			this.listenerIndex = listenerIndex;
			this.event = event;
		}

		public void run() {
			listeners.get(listenerIndex).printerStatusChanged(event);
		}
	}

	public void init() {
		driver.init();
	}

	public void cut() {
		driver.cut();
	}

	public void close() {
		driver.close();
	}

	public void reopen() {
		driver.reopen();
	}

	public boolean isConnectable() {
		return driver.isConnectable();
	}

	public boolean isPaperError() {
		return driver.isPaperError();
	}

	public boolean isPaperLow() {
		// Paper low is reported only after setReportPaperLow(true). Until then it is always false,
		// whatever the driver says.
		return reportPaperLow && driver.isPaperLow();
	}

	public boolean isPrinterError() {
		return driver.isPrinterError();
	}

	/**
	 * Use when need know paper low status
	 * 
	 * @param enable
	 *            enable-> isPaperLow reports the driver's paper low state, else
	 *            always false
	 */
	public void setReportPaperLow(boolean enable) {
		reportPaperLow = enable;
	}

	/**
	 * Use Fire listener event of drivers
	 */
	public void resetInitEvent() {
		driver.resetInitEvent();
	}

	public void setPrintObject(PrintObject object) {
		driver.setPrintObject(object);
	}

	public boolean printLastObject() {
		return driver.printLastObject();
	}

	public void setBold(boolean enable) {
		driver.setBold(enable);
	}

	public void setUnderline(int thick) {
		driver.setUnderline(thick);
	}

	/**
	 * Change to B&W mode
	 */
	public void setBWReverse(boolean enable) {
		driver.setBWReverse(enable);
	}

	/**
	 * Select the font type
	 * 
	 * @param type
	 */
	public void selectFont(char type) {
		driver.selectFont(type);
	}

	/**
	 * Set character size.
	 * 
	 * @param width
	 * @param height
	 */
	public void setFontSize(int width, int height) {
		driver.setFontSize(width, height);
	}

	public void setFontSize(int size) {
		driver.setFontSize(size);
	}

	public void setClockwiseRotation(boolean enable) {
		driver.setClockwiseRotation(enable);
	}

	public void setUpsideDown(boolean enable) {
		driver.setUpsideDown(enable);
	}

	public void lineSpacing(int distance) {
		driver.lineSpacing(distance);
	}

	public void defaultLineSpacing() {
		driver.defaultLineSpacing();
	}

	public void setPrintArea(double left, double width) {
		driver.setPrintArea(left, width);
	}

	/**
	 * 0-left. 1-middle. 2-right.
	 * 
	 * @param align
	 *            0 - 2
	 */
	public void setAlignment(int align) {
		driver.setAlignment(align);
	}

	/**
	 * "left", "center", "right", case insensitive
	 * 
	 * @param align
	 */
	public void setAlignment(String align) {
		driver.setAlignment(align);
	}

	/**
	 * print LF ("\n")
	 */
	public void printLF() {
		driver.printLF();
	}

	/**
	 * 印出橫線
	 */
	public void printHR() {
		driver.printHR();
	}

	/**
	 * print Tab space.
	 */
	public void printTab() {
		driver.printTab();
	}

	/**
	 * ('A','B')
	 * 
	 * @param type
	 *            ("A", "B")
	 */
	public void selectBarcodeFont(char type) {
		driver.selectBarcodeFont(type);
	}

	/**
	 * set barcode HRI position
	 */
	public void setBarcodeHRI(int type) {
		driver.setBarcodeHRI(type);
	}

	/**
	 * set barcode heigth
	 */
	public void setBarcodeHeigth(int height) {
		driver.setBarcodeHeigth(height);
	}

	/**
	 * set barcode width
	 */
	public void setBarcodeWidth(int width) {
		driver.setBarcodeWidth(width);
	}

	/**
	 * set barcode height and width
	 */
	public void setBarcodeSize(int width, int height) {
		driver.setBarcodeSize(width, height);
	}

	/**
	 * set barcode print size default
	 */
	public void setBarcodeDefaultSize() {
		driver.setBarcodeDefaultSize();
	}

	/**
	 * 印出條碼
	 */
	public void printBarcode(int system, String code) {
		driver.printBarcode(system, code);
	}

	/**
	 * 印出文字型 QRCODE
	 */
	public void printQrText(String text, String charset, int size) {
		driver.printQrText(text, charset, size);
	}

	/**
	 * print Ascii string
	 */
	public void print(String message) {
		driver.print(message);
	}

	/**
	 * print Ascii string with LF
	 */
	public void println(String message) {
		driver.println(message);
	}

	/**
	 * 印出中文
	 * 
	 * @param chineseMessage
	 * @throws Exception
	 */
	public void printChinese(String chineseMessage) throws Exception {
		driver.printChinese(chineseMessage);
	}

	/**
	 * 印出中文
	 * 
	 * @param chineseMessage
	 * @throws Exception
	 */
	public void printlnChinese(String chineseMessage) throws Exception {
		driver.printlnChinese(chineseMessage);
	}

	/**
	 * Print line
	 */
	public void printLine(int length, String hexPattern) {
		driver.printLine(length, hexPattern);
	}

	// 印圖片在印表機上
	public void printBMP(String bmpName, int width, int height) throws FileNotFoundException, IOException, InvalidObjectException {
		driver.printBMP(bmpName, width, height);
	}

	/**
	 * Set the character set
	 * 
	 * @param charset
	 */
	public void setCharSet(int charset) {
		driver.setCharSet(charset);
	}

	/**
	 * Set the character code
	 * 
	 * @param charcode
	 */
	public void setCharCode(int charcode) {
		driver.setCharCode(charcode);
	}

	/**
	 * set single Kanji mode
	 */
	public void setKanjiMode(boolean enable) {
		driver.setKanjiMode(enable);
	}

	/**
	 * Set the print density
	 * 
	 * @param density
	 */
	public void setDensity(int density) {
		driver.setDensity(density);
	}

	/**
	 * Set the smooth mode.
	 * 
	 * @param enable
	 *            true, false
	 */
	public void setSmoothMode(boolean enable) {
		driver.setSmoothMode(enable);
	}

	/*
	 * Add a disabled "Printer" menu to the system tray once, if the tray is supported
	 */
	public static void enableTrayIcon() {
		// The check on printerMenu makes this idempotent, so the menu is added at most once.
		if (SysTray.isSupported() && null == printerMenu) {
			printerMenu = new Menu("Printer");
			printerMenu.setEnabled(false);
			SysTray.add(printerMenu);
		}
	}

	/*
	 * Return the DeviceType of the first installed system printer with a known name, or null
	 */
	public static DeviceType anySupportedSystemPrinter() {
		PrintService[] printservices = PrintServiceLookup.lookupPrintServices(null, null);
		// The first matching service in lookup order wins. Names must match exactly, including
		// case.
		for (PrintService printservice : printservices) {
			if ("BIXOLON SRP-350".equals(printservice.getName())) {
				return DeviceType.BIXOLON_SRP350;
			}
			else if ("BIXOLON SRP-350II".equals(printservice.getName())) {
				return DeviceType.BIXOLON_SRP350II;
			}
			else if ("Star TSP100".equals(printservice.getName())) {
				return DeviceType.STAR_TSP100;
			}
		}
		return null;
	}

	/*
	 * Like anySupportedSystemPrinter, but a SAMSUNG SRP350 is taken as the PMS3000 dummy printer
	 */
	public static DeviceType getPMS3000DummyPrinter() {
		PrintService[] printservices = PrintServiceLookup.lookupPrintServices(null, null);
		// SAMSUNG SRP350 will be pms3000
		for (PrintService printservice : printservices) {
			// Since every branch returns, a Bixolon or Star printer listed before a SAMSUNG SRP350
			// is returned instead of the dummy.
			if ("SAMSUNG SRP350".equals(printservice.getName())) {
				return DeviceType.PMS3000_DUMMY;
			}
			else if ("BIXOLON SRP-350".equals(printservice.getName())) {
				return DeviceType.BIXOLON_SRP350;
			}
			else if ("BIXOLON SRP-350II".equals(printservice.getName())) {
				return DeviceType.BIXOLON_SRP350II;
			}
			else if ("Star TSP100".equals(printservice.getName())) {
				return DeviceType.STAR_TSP100;
			}
		}
		return null;
	}

}
