package dksh.printer;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.Encoder;

import dksh.dataport.DataPort;
import dksh.debug.Debug;
import dksh.debug.DebugItem;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/**
 * EPSON BA-T500 ticket / receipt printer on a DataPort, driven with ESC/POS commands. Status comes
 * from the real-time status requests (DLE EOT), so a printer that does not answer counts as
 * disconnected.
 *
 * @see PrinterDriver
 */
public class EpsonBAT500 implements PrinterDriver {
	/** Time to wait for a status answer, in ms */
	private static final int STATUS_TIMEOUT = 500;
	/** Dots per mm of the 203 dpi head */
	private static final double DOTS_PER_MM = 8.0;
	/** Text encoding of printChinese */
	private static final String CHINESE_CHARSET = "Big5";

	private final Printer printer;
	private final DataPort port;
	private PrintObject lastObject = null;

	public EpsonBAT500(Printer printer, DataPort port) {
		this.printer = printer;
		this.port = port;
	}

	/**
	 * Checks that an ESC/POS printer answers on the port and reads its paper layout setting.
	 *
	 * @param dp an opened port
	 * @return true when the printer is set for black mark paper (ticket), false for receipt paper
	 * @throws IOException when the printer does not answer
	 */
	public static boolean checkDeviceAndBM(DataPort dp) throws IOException {
		int status = requestStatus(dp, 1);
		if (-1 == status) {
			throw new IOException("No printer status answer on " + dp.getPortName());
		}
		// FS ( L <fn=34> m=64 : transmit the paper layout setting values
		byte[] reply = request(dp, new byte[] { 0x1C, 0x28, 0x4C, 0x02, 0x00, 0x22, 0x40 }, 0x00);
		// A valid answer begins with two header bytes and has at least one data byte. The NUL
		// terminator is not included.
		if (null == reply || reply.length < 3 || reply[0] != 0x37 || reply[1] != 0x39) {
			throw new IOException("No paper layout answer on " + dp.getPortName());
		}
		// The first field is the layout reference: 0 receipt, 1 die-cut label, 2 black mark
		String layout = new String(reply, 2, reply.length - 2, StandardCharsets.US_ASCII);
		// Fields are separated by 0x1F. Only the first one is used.
		if (layout.indexOf(0x1F) != -1) {
			layout = layout.substring(0, layout.indexOf(0x1F));
		}
		// For example, a reply of the header, "2", 0x1F and more fields gives true.
		return "2".equals(layout.trim());
	}

	/**
	 * Sends DLE EOT n and returns the status byte, or -1 when no valid status byte came back.
	 */
	private static int requestStatus(DataPort dp, int n) {
		// A terminator of -1 means the status answer is exactly one byte.
		byte[] reply = request(dp, new byte[] { 0x10, 0x04, (byte) n }, -1);
		if (null == reply || reply.length != 1) {
			return -1;
		}
		// Masked to 0..255 so that the byte does not read as negative.
		int status = reply[0] & 0xff;
		// Every real-time status byte has bit 1 and 4 set, bit 0 and 7 cleared
		return ((status & 0x93) == 0x12) ? status : -1;
	}

	/**
	 * Sends a request and reads the answer: one byte when terminator is -1, else up to and
	 * without the terminator byte. Returns null when nothing (complete) came back in time.
	 */
	private static byte[] request(DataPort dp, byte[] command, int terminator) {
		// Holding the port lock keeps another thread's command or reply from interleaving with
		// this request. send locks the same object.
		synchronized (dp) {
			try {
				// Bytes left over from before would otherwise be read as this answer.
				dp.clearRx();
				if (!(dp.txData(command) && dp.flush())) {
					return null;
				}
				ByteArrayOutputStream reply = new ByteArrayOutputStream();
				// The whole answer must arrive within STATUS_TIMEOUT (500 ms), counted from after
				// the send.
				long end = System.currentTimeMillis() + STATUS_TIMEOUT;
				while (System.currentTimeMillis() < end) {
					if (dp.length() > 0) {
						int data = dp.rxData();
						if (-1 == terminator) {
							return new byte[] { (byte) data };
						}
						if (data == terminator) {
							return reply.toByteArray();
						}
						reply.write(data);
					} else {
						// Polls every 10 ms instead of spinning.
						Thread.sleep(10);
					}
				}
			} catch (Exception e) {
				// Any failure, including an interrupted sleep, ends in null just like a timeout.
				Debug.setLog(DebugItem.PRINTER, e);
			}
			return null;
		}
	}

	private void send(int... data) {
		synchronized (port) {
			port.txData(data);
			port.flush();
		}
	}

	private void send(byte[] data) {
		synchronized (port) {
			port.txData(data);
			port.flush();
		}
	}

	@Override
	public void init() {
		// ESC @
		send(0x1B, 0x40);
	}

	@Override
	public void cut() {
		// GS V 66 0 : feed to the cutting position and cut
		send(0x1D, 0x56, 66, 0);
	}

	@Override
	public void close() {
		port.closePort();
	}

	@Override
	public void reopen() {
		try {
			port.reOpenPort();
		} catch (Exception e) {
			Debug.setLog(DebugItem.PRINTER, e);
		}
	}

	@Override
	public boolean isConnectable() {
		// Any valid status byte counts as connected.
		return -1 != requestStatus(port, 1);
	}

	@Override
	public boolean isPaperError() {
		int status = requestStatus(port, 4);
		// roll paper end sensor (bit 5, 6)
		return (-1 == status) || (status & 0x60) != 0;
	}

	@Override
	public boolean isPaperLow() {
		int status = requestStatus(port, 4);
		// roll paper near end sensor (bit 2, 3)
		return (-1 == status) || (status & 0x0C) != 0;
	}

	@Override
	public boolean isPrinterError() {
		int status = requestStatus(port, 3);
		// auto cutter, unrecoverable and auto recoverable errors (bit 3, 5, 6)
		return (-1 == status) || (status & 0x68) != 0;
	}

	/**
	 * Fires the connection state and, when the printer answers, its paper, cover and error
	 * states.
	 */
	@Override
	public void resetInitEvent() {
		int paper = requestStatus(port, 4);
		if (-1 == paper) {
			// Without a paper answer, the other requests are skipped and only the lost connection
			// is fired.
			printer.fireStatusChanged(new PrinterEvent(true, PrinterEventType.CONNECTION, true));
			return;
		}
		printer.fireStatusChanged(new PrinterEvent(false, PrinterEventType.CONNECTION, false));
		if ((paper & 0x60) != 0) {
			printer.fireStatusChanged(new PrinterEvent(true, PrinterEventType.PAPER_END, true));
		} else {
			// Near end is only reported when the paper has not run out. Its event carries the
			// sensor state either way.
			printer.fireStatusChanged(new PrinterEvent(false, PrinterEventType.PAPER_NEAREND, (paper & 0x0C) != 0));
		}
		// offline causes: cover open (bit 2), paper fed by the feed button (bit 3)
		int offline = requestStatus(port, 2);
		// A failed request fires nothing, rather than an error.
		if (-1 != offline && (offline & 0x04) != 0) {
			printer.fireStatusChanged(new PrinterEvent(true, PrinterEventType.PLATEN, true));
		}
		if (-1 != offline && (offline & 0x08) != 0) {
			printer.fireStatusChanged(new PrinterEvent(true, PrinterEventType.FEED_PAPER, true));
		}
		// error causes: auto cutter (bit 3), unrecoverable (bit 5), auto recoverable such as head
		// temperature (bit 6)
		int error = requestStatus(port, 3);
		if (-1 != error && (error & 0x08) != 0) {
			printer.fireStatusChanged(new PrinterEvent(true, PrinterEventType.AUTOCUTTER, true));
		}
		if (-1 != error && (error & 0x20) != 0) {
			printer.fireStatusChanged(new PrinterEvent(true, PrinterEventType.MECHANICAL, true));
		}
		if (-1 != error && (error & 0x40) != 0) {
			printer.fireStatusChanged(new PrinterEvent(true, PrinterEventType.PRINTER_HEAD, true));
		}
	}

	@Override
	public void setPrintObject(PrintObject object) {
		// Kept so that printLastObject can send it again.
		lastObject = object;
	}

	@Override
	public boolean printLastObject() {
		if (null == lastObject) {
			return false;
		}
		try {
			lastObject.sendToPrinter(printer);
			return true;
		} catch (Exception e) {
			Debug.setLog(DebugItem.PRINTER, e);
			return false;
		}
	}

	@Override
	public void setBold(boolean enable) {
		// ESC E n
		send(0x1B, 0x45, enable ? 1 : 0);
	}

	@Override
	public void setUnderline(int thick) {
		// ESC - n (0 off, 1 or 2 dots)
		send(0x1B, 0x2D, Math.max(0, Math.min(2, thick)));
	}

	@Override
	public void setBWReverse(boolean enable) {
		// GS B n
		send(0x1D, 0x42, enable ? 1 : 0);
	}

	@Override
	public void selectFont(char type) {
		// ESC M n
		send(0x1B, 0x4D, ('B' == type || 'b' == type) ? 1 : 0);
	}

	@Override
	public void setFontSize(int width, int height) {
		// GS ! n : width magnification in the high nibble, height in the low nibble
		send(0x1D, 0x21, (Math.max(0, Math.min(7, width)) << 4) | Math.max(0, Math.min(7, height)));
	}

	@Override
	public void setFontSize(int size) {
		setFontSize(size, size);
	}

	@Override
	public void setClockwiseRotation(boolean enable) {
		// ESC V n
		send(0x1B, 0x56, enable ? 1 : 0);
	}

	@Override
	public void setUpsideDown(boolean enable) {
		// ESC { n
		send(0x1B, 0x7B, enable ? 1 : 0);
	}

	@Override
	public void lineSpacing(int distance) {
		// ESC 3 n
		send(0x1B, 0x33, distance & 0xff);
	}

	@Override
	public void defaultLineSpacing() {
		// ESC 2
		send(0x1B, 0x32);
	}

	/**
	 * Left margin and width in mm, sent in dots (GS L, GS W).
	 */
	@Override
	public void setPrintArea(double left, double width) {
		// At 8 dots per mm, 72 mm gives 576 dots. Each value is sent low byte first.
		int leftDots = (int) Math.round(left * DOTS_PER_MM);
		int widthDots = (int) Math.round(width * DOTS_PER_MM);
		send(0x1D, 0x4C, leftDots & 0xff, (leftDots >> 8) & 0xff);
		send(0x1D, 0x57, widthDots & 0xff, (widthDots >> 8) & 0xff);
	}

	@Override
	public void setAlignment(int align) {
		// ESC a n
		send(0x1B, 0x61, Math.max(0, Math.min(2, align)));
	}

	@Override
	public void setAlignment(String align) {
		// Anything other than CENTER or RIGHT, in any letter case, aligns left.
		if ("CENTER".equals(align.toUpperCase()))
			setAlignment(1);
		else if ("RIGHT".equals(align.toUpperCase()))
			setAlignment(2);
		else
			setAlignment(0);
	}

	@Override
	public void printLF() {
		send(0x0A);
	}

	@Override
	public void printHR() {
		// 32 dashes followed by a line feed.
		println("--------------------------------");
	}

	@Override
	public void printTab() {
		send(0x09);
	}

	@Override
	public void selectBarcodeFont(char type) {
		// GS f n
		send(0x1D, 0x66, ('B' == type || 'b' == type) ? 1 : 0);
	}

	@Override
	public void setBarcodeHRI(int type) {
		// GS H n : 0 none, 1 above, 2 below, 3 both
		send(0x1D, 0x48, Math.max(0, Math.min(3, type)));
	}

	@Override
	public void setBarcodeHeigth(int height) {
		// GS h n
		send(0x1D, 0x68, Math.max(1, Math.min(255, height)));
	}

	@Override
	public void setBarcodeWidth(int width) {
		// GS w n
		send(0x1D, 0x77, Math.max(2, Math.min(6, width)));
	}

	@Override
	public void setBarcodeSize(int width, int height) {
		setBarcodeWidth(width);
		setBarcodeHeigth(height);
	}

	@Override
	public void setBarcodeDefaultSize() {
		// Module width 3 and a height of 162 dots.
		setBarcodeSize(3, 162);
	}

	/**
	 * GS k m n d1...dn. A system of 0 to 8 (UPC-A, UPC-E, EAN13, EAN8, CODE39, ITF, CODABAR,
	 * CODE93, CODE128) is sent as m = 65 + system; larger values are taken as m itself.
	 */
	@Override
	public void printBarcode(int system, String code) {
		// For example, system 8 gives m = 73, which is CODE128.
		int m = (system >= 0 && system <= 8) ? 65 + system : system;
		// CODE128 data starts with a code set selection
		if (73 == m && !code.startsWith("{")) {
			// Code set B is added, so "123" is sent as "{B123". Data that already starts with "{"
			// is left unchanged.
			code = "{B" + code;
		}
		byte[] data = code.getBytes(StandardCharsets.US_ASCII);
		byte[] cmd = new byte[4 + data.length];
		cmd[0] = 0x1D;
		cmd[1] = 0x6B;
		cmd[2] = (byte) m;
		// The data length is sent in a single byte.
		cmd[3] = (byte) data.length;
		System.arraycopy(data, 0, cmd, 4, data.length);
		send(cmd);
		// A line feed follows every barcode.
		printLF();
	}

	/**
	 * Prints a QR code (GS ( k) of about size dots; the module size is size divided by the
	 * symbol's module count, 1 to 16.
	 */
	@Override
	public void printQrText(String text, String charset, int size) {
		try {
			byte[] data = (null == charset) ? text.getBytes(StandardCharsets.UTF_8) : text.getBytes(charset);
			// Module count of the symbol zxing builds at level M. For example, size 200 with 25
			// modules gives a module size of 8.
			int modules = Encoder.encode(text, ErrorCorrectionLevel.M).getVersion().getDimensionForVersion();
			int moduleSize = Math.max(1, Math.min(16, size / modules));
			Debug.setLog(DebugItem.PRINTER, 8, "QR Modules : " + modules + " , Module Size : " + moduleSize);
			// model 2
			send(0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00);
			// module size
			send(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, moduleSize);
			// error correction level M
			send(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, 0x31);
			// store the data
			int length = data.length + 3;
			byte[] store = new byte[8 + data.length];
			store[0] = 0x1D;
			store[1] = 0x28;
			store[2] = 0x6B;
			store[3] = (byte) (length & 0xff);
			store[4] = (byte) ((length >> 8) & 0xff);
			store[5] = 0x31;
			store[6] = 0x50;
			store[7] = 0x30;
			System.arraycopy(data, 0, store, 8, data.length);
			send(store);
			// print the stored symbol
			send(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30);
		} catch (Exception e) {
			// like the other drivers, an encoding error is printed as text
			println(e.getMessage());
		}
	}

	@Override
	public void print(String message) {
		// Each char below 256 becomes one byte. Any other char becomes '?'.
		send(message.getBytes(StandardCharsets.ISO_8859_1));
	}

	@Override
	public void println(String message) {
		print(message);
		printLF();
	}

	@Override
	public void printChinese(String chineseMessage) throws Exception {
		send(chineseMessage.getBytes(CHINESE_CHARSET));
	}

	@Override
	public void printlnChinese(String chineseMessage) throws Exception {
		printChinese(chineseMessage);
		printLF();
	}

	/**
	 * Prints a one dot high raster line of length dots, filled with the repeated hex pattern
	 * (e.g. "FF" solid, "F0" dashed).
	 */
	@Override
	public void printLine(int length, String hexPattern) {
		// Rounded up to whole bytes. For example, 100 dots gives 13 bytes.
		int bytes = (length + 7) / 8;
		// Two hex digits make one byte, and an odd last digit is ignored. For example, "F0F" gives
		// the single byte 0xF0.
		byte[] pattern = new byte[Math.max(1, hexPattern.length() / 2)];
		for (int i = 0; i < pattern.length; i++) {
			pattern[i] = (byte) Integer.parseInt(hexPattern.substring(i * 2, i * 2 + 2), 16);
		}
		byte[] raster = new byte[bytes];
		for (int i = 0; i < bytes; i++) {
			raster[i] = pattern[i % pattern.length];
		}
		sendRaster(raster, bytes, 1);
	}

	/**
	 * Prints a BMP of PrintObject.LAYOUT_FOLDER (name without ".bmp") as raster image, scaled to
	 * width x height dots when both are given.
	 */
	@Override
	public void printBMP(String bmpName, int width, int height) throws FileNotFoundException, IOException, InvalidObjectException {
		File file = new File(PrintObject.LAYOUT_FOLDER, bmpName + ".bmp");
		if (!file.exists()) {
			throw new FileNotFoundException(file.getPath() + " not found");
		}
		BufferedImage image = ImageIO.read(file);
		if (null == image) {
			throw new InvalidObjectException(file.getPath() + " is not an image");
		}
		// A size of 0 or less keeps the image's own size on that side.
		int w = (width > 0) ? width : image.getWidth();
		int h = (height > 0) ? height : image.getHeight();
		BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = scaled.createGraphics();
		g.drawImage(image, 0, 0, w, h, null);
		g.dispose();
		int bytesPerRow = (w + 7) / 8;
		byte[] raster = new byte[bytesPerRow * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int rgb = scaled.getRGB(x, y);
				// Plain average of red, green and blue.
				int grey = (((rgb >> 16) & 0xff) + ((rgb >> 8) & 0xff) + (rgb & 0xff)) / 3;
				// dark pixels are printed
				if (grey < 128) {
					// The high bit is the leftmost pixel. For example, x = 9 sets 0x40 in the
					// row's second byte.
					raster[y * bytesPerRow + x / 8] |= (byte) (0x80 >> (x % 8));
				}
			}
		}
		sendRaster(raster, bytesPerRow, h);
	}

	/**
	 * GS v 0 : raster bit image of bytesPerRow x rows.
	 */
	private void sendRaster(byte[] raster, int bytesPerRow, int rows) {
		// Eight header bytes: GS v 0, mode 0 (normal size), then the width in bytes and the row
		// count, each low byte first.
		byte[] cmd = new byte[8 + raster.length];
		cmd[0] = 0x1D;
		cmd[1] = 0x76;
		cmd[2] = 0x30;
		cmd[3] = 0x00;
		cmd[4] = (byte) (bytesPerRow & 0xff);
		cmd[5] = (byte) ((bytesPerRow >> 8) & 0xff);
		cmd[6] = (byte) (rows & 0xff);
		cmd[7] = (byte) ((rows >> 8) & 0xff);
		System.arraycopy(raster, 0, cmd, 8, raster.length);
		send(cmd);
	}

	@Override
	public void setCharSet(int charset) {
		// ESC R n : international character set
		send(0x1B, 0x52, charset & 0xff);
	}

	@Override
	public void setCharCode(int charcode) {
		// ESC t n : character code table
		send(0x1B, 0x74, charcode & 0xff);
	}

	@Override
	public void setKanjiMode(boolean enable) {
		// FS & on, FS . off
		if (enable)
			send(0x1C, 0x26);
		else
			send(0x1C, 0x2E);
	}

	/**
	 * GS ( K <fn=49> : print density; 0 keeps the printer's setting.
	 */
	@Override
	public void setDensity(int density) {
		if (0 != density) {
			// Only the low byte of density is sent.
			send(0x1D, 0x28, 0x4B, 0x02, 0x00, 0x31, density & 0xff);
		}
	}

	@Override
	public void setSmoothMode(boolean enable) {
		// GS b n
		send(0x1D, 0x62, enable ? 1 : 0);
	}
}
