/*
 * Builds each receipt as HTML in a PrintableObject and prints it on the service named exactly
 * "SAMSUNG SRP350", with a fixed paper layout plus QR codes and PNG images. init copies the
 * default Paper and centre adjustment, creates the PrintableObject, opens the starting font tag,
 * fires a connection event and deletes the last QR file; it must run before any text call. Text
 * and style methods append HTML. printQrText renders a PNG with ZXing and printBMP points at a PNG
 * under printerlayout; both add an img tag and register the image in the PrintableObject's cache.
 * cut closes the markup, prints with the copied Paper and always empties that cache.
 */
package dksh.printer;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import dksh.debug.Debug;
import dksh.debug.DebugItem;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.EnumMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;

/**
 * SAMSUNG PMS3000 ESC/POS协议打印机驱动.
 *
 * @see PrinterDriver
 */
public class PMS3000Dummy implements PrinterDriver {
	/** SAMSUNG SRP350 收据打印机 */
	public static final String driverName = "SAMSUNG SRP350";
	/** PMS3000 驱动默认纸型 */
	private static final Paper driverPaper = new Paper();
	/** PMS3000 驱动默认居中补偿 */
	private static int driverCenterAdjust = 31;
	
	static {
		// Printable area at the origin, 225 wide and 837 high in Paper's 1/72-inch units.
		driverPaper.setImageableArea(0, 0, 225, 837);
		/** 居中补偿 */
		driverCenterAdjust = 31;

	}
	
	/** 绑定打印组件 */
	private final Printer printer;
	
	/**
	 * Bound by reopen on an exact name match and cleared by close.
	 */
	private PrintService service;			//目标打印机服务
	/**
	 * Created by init; all text, style and image methods append to it.
	 */
	private PrintableObject printableobject;	//可打印对象
	/**
	 * Copy of driverPaper made at init and installed by cut.
	 */
	private Paper printpaper;			//实际打印设置
	private int printcenter;		//单独记录居中补偿
	/**
	 * Font letter: at size 0, 'A' gives 7px and any other letter 5px.
	 */
	private char usingChar = 'A';
	/**
	 * Reapplied by printLF and printHR after their tags.
	 */
	private int usingSize = 0;
	/**
	 * Most recent PNG written by printQrText; clearLastQR deletes it at init and close.
	 */
	private File lastQr = null;
	
	/**
	 * PMS3000 打印机驱动.
	 * 
	 * @param printer
	 */
	public PMS3000Dummy(Printer printer) {
		this.printer = printer;
		// Binding here lets the status queries answer before init runs.
		reopen();
	}
	
	/**
	 * 初始化打印机.
	 */
	@Override
	public void init() {
		// Searches only when no service is bound.
		if (null == this.service) {
			reopen();
		}
		// clone returns Object; the copy keeps per-job changes off the static default.
		this.printpaper = (Paper) driverPaper.clone();
		this.printcenter = driverCenterAdjust;
		// Previous content is discarded with the old object.
		this.printableobject = new PrintableObject(this.printcenter);
		setFontSize(0);
		// Announces the connection through the owning Printer each time a document starts.
		this.printer.fireStatusChanged(new PrinterEvent(true, PrinterEventType.CONNECTION, true));
		// The previous QR file is deleted, since its img tag belonged to the discarded object.
		clearLastQR();
	}

	/**
	 * 打印已写数据.
	 */
	@Override
	public void cut() {
		// Without a service nothing is printed, and the image cache is not cleared either.
		if (null == this.service)
			return;
		
		try {
			// Closing tags are added just before printing.
			this.printableobject.append("<br></div></html>");
		    PrinterJob job = PrinterJob.getPrinterJob();
		    PageFormat printformat = job.defaultPage();
		    printformat.setPaper(this.printpaper);
		    // The format carries the receipt paper, so layout uses its printable area.
		    job.setPrintable(this.printableobject, printformat);
		    job.setPrintService(this.service);
		    job.print();
		} catch (PrinterException pe) {		    
			// Printing errors are only logged.
			Debug.setLog(DebugItem.PRINTER, pe);
		} finally {
			// Runs even when printing fails, so cached images never reach the next document; the
			// markup stays until init replaces it.
			this.printableobject.imageCache.clear();
		}
	}
	
	private void clearLastQR() {
		// Nothing to delete before the first QR is made.
		if (null != lastQr)
			lastQr.delete();
	}
	
	/** 
     * 关闭打印机.
     */
	@Override
	public void close() {
		// The QR file is deleted before the service is dropped.
		clearLastQR();
		this.service = null;
	}
	
	/**
	 * 重新连接打印机.
	 */
	@Override
	public void reopen() {
		// Null flavor and attributes list all installed services.
		PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);
		for (PrintService printService : printServices) {
			// Exact name match; the first hit wins, and no hit leaves the field unchanged.
			if (driverName.equals(printService.getName())) {
				this.service = printService;
				break;
			}
		}
	}

	/**
	 * 判定打印机是否可连接.
	 * 
	 * @return
	 */
	@Override
	public boolean isConnectable() {
		return null != this.service;
	}
	
	/**
	 * 判定是否缺纸.
	 * 
	 * @return
	 */
	@Override
	public boolean isPaperError() {
		// All error and paper checks reduce to "no service bound".
		return null == this.service;
	}

	/**
	 * 判定是否存纸不足.
	 * 
	 * @return
	 */
	@Override
	public boolean isPaperLow() {
		return null == this.service;
	}

	/**
	 * 判定打印机是否出错.
	 * 
	 * @return
	 */
	@Override
	public boolean isPrinterError() {
		return null == this.service;
	}

	/**
	 * 触发连接状态的 PrinterEvent.
	 */
	@Override
	public void resetInitEvent() {
		// Fires a CONNECTION event through the owning Printer.
		this.printer.fireStatusChanged(new PrinterEvent(true, PrinterEventType.CONNECTION, true));
	}

	/**
	 * 打印实现了 PrintObject 接口的图象.
	 * 
	 * @param object PrintObject
	 */
	@Override
	public void setPrintObject(PrintObject object) {
	}

	/**
	 * 打印最后写入的 PrintObject.
	 * 
	 * @return
	 */
	@Override
	public boolean printLastObject() {
		return false;
	}

	/**
	 * 设定加粗模式.
	 * 
	 * @param enable
	 */
	@Override
	public void setBold(boolean enable) {
		// true opens bold and false closes it.
		if (enable)
			this.printableobject.append("<b>");
		else
			this.printableobject.append("</b>");
	}

	/**
	 * 设定下划线模式.
	 * 
	 * @param thick
	 */
	@Override
	public void setUnderline(int thick) {
		// Positive thickness opens underline; zero or negative closes it.
		if (thick > 0)
			this.printableobject.append("<u>");
		else
			this.printableobject.append("</u>");
	}

	/**
	 * 设定底色反转模式.
	 * 
	 * @param enable
	 */
	@Override
	public void setBWReverse(boolean enable) {
		// Opens white-on-black styling, or appends a bare </font> when disabled.
		if (enable)
			this.printableobject.append("<font style=\"background-color:black; color:white;\">");
		else
			this.printableobject.append("</font>");
	}

	/**
	 * 设定标准字体.
	 * 
	 * @param type
	 */
	@Override
	public void selectFont(char type) {
		// Only stored; the next size change, break or rule uses it.
		this.usingChar = type;
	}

	/**
	 * 字号放大.
	 * 
	 * @param width 
	 * @param height
	 */
	@Override
	public void setFontSize(int width, int height) {
		// Height is ignored.
		setFontSize(width);
	}

	/**
	 * 字号放大.
	 * 
	 * @param size
	 */
	@Override
	public void setFontSize(int size) {
		this.usingSize = size;
		// At size 0, 'A' gives a 7px font tag and any other letter 5px.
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

	/**
	 * 设定顺时针 90 度旋转.
	 * @param enable
	 */
	@Override
	public void setClockwiseRotation(boolean enable) {
	}

	/**
	 * 180度旋转,逻辑上的行反转.
	 * 
	 * @param enable
	 */
	@Override
	public void setUpsideDown(boolean enable) {
	}

	/**
	 * 将当前行距设置成指定单位.
	 * 
	 * @param distance
	 */
	@Override
	public void lineSpacing(int distance) {
	}

	/**
	 * 将当前行距设置成默认.
	 */
	@Override
	public void defaultLineSpacing() {
	}

	/**
	 * 设定打印区域.
	 * 
	 * @param left
	 * @param width
	 */
	@Override
	public void setPrintArea(double left, double width) {
	}

	/**
	 * 设定对齐方式.
	 * 
	 * @param align
	 */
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

	/**
	 * 设定对齐方式.
	 * 
	 * @param align
	 */
	@Override
	public void setAlignment(String align) {
		// align must be non-null; case-insensitive, so CENTER maps to 1, RIGHT to 2 and anything
		// else to 0.
		if ("CENTER".equals(align.toUpperCase()))
			setAlignment(1);
		else if ("RIGHT".equals(align.toUpperCase()))
			setAlignment(2);
		else
			setAlignment(0);
	}
	
	/**
	 * 换行.
	 */
	@Override
	public void printLF() {
		// Break, then the current size tag again.
		this.printableobject.append("<br>");
		setFontSize(this.usingSize);
	}

	/**
	 * 画水平线.
	 */
	@Override
	public void printHR() {
		// Rule, then the current size tag again.
		this.printableobject.append("<hr>");
		setFontSize(this.usingSize);
	}

	/**
	 * 横向跳格.
	 */
	@Override
	public void printTab() {
		// Tab as HTML character reference 9.
		this.printableobject.append("&#9;");
	}

	/**
	 * 选定 (A,B) 字体输出 HRI.
	 * 
	 * @param type
	 */
	@Override
	public void selectBarcodeFont(char type) {
	}

	/**
	 * 设定(0,1)字体大小输出 HRI 到条码上下.
	 * 
	 * @param type
	 */
	@Override
	public void setBarcodeHRI(int type) {
	}

	/**
	 * 设定条码高度.
	 * 
	 * @param height
	 */
	@Override
	public void setBarcodeHeigth(int height) {
	}

	/**
	 * 设定条码宽度.
	 * 
	 * @param width
	 */
	@Override
	public void setBarcodeWidth(int width) {
	}

	/**
	 * 设定条码大小.
	 * 
	 * @param width
	 * @param height
	 */
	@Override
	public void setBarcodeSize(int width, int height) {
	}

	/**
	 * 设定条码默认大小.
	 */
	@Override
	public void setBarcodeDefaultSize() {
	}

	/**
	 * 生成 QR-Code 图片并插入打印内容.
	 * 
	 * @param text
	 * @param charset
	 * @param size 像素
	 */
	@Override
	public void printQrText(String text, String charset, int size) {
		// Encoder hints: no quiet zone around the code, and a character set only when one is
		// given; otherwise ZXing's default applies.
		Map<EncodeHintType, Object> hintMap = new EnumMap<EncodeHintType, Object>(
				EncodeHintType.class);
		hintMap.put(EncodeHintType.MARGIN, 0);                            //margin
		if (null != charset)
			hintMap.put(EncodeHintType.CHARACTER_SET, charset);     //character set
		// The requested size is halved before encoding; for example, 192 asks for a 96 by 96
		// matrix.
		size /= 2;
		try {
			QRCodeWriter qrCodeWriter = new QRCodeWriter();
			// Encoding errors throw and are caught below.
			BitMatrix byteMatrix = qrCodeWriter.encode(text, BarcodeFormat.QR_CODE, size, size,	hintMap);
			// Width is read back from the matrix instead of reusing size, and it serves as both
			// sides because the request is square.
			int width = byteMatrix.getWidth();  //实际宽度
			Debug.setLog(DebugItem.PRINTER,  8, "QR Size : " + width + " x " + width);
			// One RGB pixel per matrix cell.
			BufferedImage image = new BufferedImage(width, width, BufferedImage.TYPE_INT_RGB);
			image.createGraphics();  
			Graphics2D graphics = (Graphics2D) image.getGraphics();  
			graphics.setColor(Color.WHITE);  
			// Painting the whole image white first leaves unset cells white.
			graphics.fillRect(0, 0, width, width);  
			graphics.setColor(Color.BLACK);  
			for (int i = 0; i < width; i++) {
				for (int j = 0; j < width; j++) {
					// get takes (x, y), so i is the column and j the row; each set cell becomes
					// one black pixel.
					if (byteMatrix.get(i, j))  
						graphics.fillRect(i, j, 1, 1);
				}
			}
			// The millisecond timestamp keeps successive files apart; the printerlayout directory
			// must exist, or the write fails into the catch below.
			File imgFile = new File("printerlayout", "_lastGeneratedQR_" + System.currentTimeMillis() + ".png");
			// Any leftover file with the same name is removed first.
			if (imgFile.exists())
				imgFile.delete();
			ImageIO.write(image, "png", imgFile);
			// Also removed when the JVM exits, if init or close has not already deleted it.
			imgFile.deleteOnExit();
			this.lastQr = imgFile;
			// The img tag refers to the file by absolute path.
			this.printableobject.append("<img src='file://" + imgFile.getAbsolutePath() + "'/>");
			// Cached with width and height 0; cut clears the cache after printing.
			this.printableobject.cacheImage(imgFile.getAbsolutePath(), 0, 0);
			
		} catch (Exception e) {
			// Any failure in encoding or writing puts the exception message into the receipt as a
			// text line instead of the code.
			println(e.getMessage());
		}
	}

	/**
	 * 打印单行文本(不换行).
	 * 
	 * @param message
	 */
	@Override
	public void print(String message) {
		// Each space becomes &nbsp; so HTML keeps repeated spaces; "A  1" becomes
		// "A&nbsp;&nbsp;1".
		this.printableobject.append(message.replaceAll(" ", "&nbsp;"));
	}

	/**
	 * 打印单行文本(自动换行).
	 * 
	 * @param message
	 */
	@Override
	public void println(String message) {
		// Escaped like print, then a break.
		this.printableobject.append(message.replaceAll(" ", "&nbsp;") + "<br>");
	}

	/**
	 * 打印单行中文文本(不换行).
	 * 
	 * @param chineseMessage
	 */
	@Override
	public void printChinese(String chineseMessage) throws Exception {
		// Same handling as print.
		this.printableobject.append(chineseMessage.replaceAll(" ", "&nbsp;"));
	}
	
	/**
	 * 打印单行中文文本(自动换行).
	 * 
	 * @param chineseMessage
	 */
	@Override
	public void printlnChinese(String chineseMessage) throws Exception {
		// Same handling as println.
		this.printableobject.append(chineseMessage.replaceAll(" ", "&nbsp;") + "<br>");
	}
	
	/**
	 * 打印条码.
	 * 
	 * @param system
	 * @param code
	 */
	@Override
	public void printBarcode(int system, String code) {
		
	}

	/**
	 * 打印指定 pattern 的方格.
	 * 
	 * @param length
	 * @param hexPattern
	 */
	@Override
	public void printLine(int length, String hexPattern) {
		
	}

	/**
	 * 打印 printerlayout 目录下的 PNG 图片.
	 * 
	 * @param bmpName
	 * @param width
	 * @param height
	 * @throws FileNotFoundException
	 */
	@Override
	public void printBMP(String bmpName, int width, int height) throws FileNotFoundException {
		// The name is given without an extension: ".png" is added and resolved under printerlayout
		// relative to the working directory.
		if (!new File("printerlayout", bmpName + ".png").exists()) {
			throw new FileNotFoundException(bmpName + ".png not found");
		}
		
			// width and height attributes appear only when positive; for example ("logo", 120, 0)
			// yields an img tag with width=120 and no height.
			this.printableobject.append("<img src='file://" + new File("printerlayout", bmpName + ".png").getAbsolutePath() + "'" + 
					(width > 0 ? " width=" + width : "") + (height > 0 ? " height=" + height : "") + 
					" />");
			// The same width and height go to the cache unchanged, including zero.
			this.printableobject.cacheImage(new File("printerlayout", bmpName + ".png").getAbsolutePath(), width, height);
	}

	/**
	 * 选择国别字符集.
	 * 
	 * @param charset
	 */
	@Override
	public void setCharSet(int charset) {
		
	}

	/**
	 * 选择国别字符码页.
	 * 
	 * @param charcode
	 */
	@Override
	public void setCharCode(int charcode) {
		
	}

	/**
	 * 设定新的译码模式.
	 * 
	 * @param enable
	 */
	@Override
	public void setKanjiMode(boolean enable) {
		
	}

	/**
	 * 设定点密度.
	 * 
	 * @param density
	 */
	@Override
	public void setDensity(int density) {
		
	}

	/**
	 * 设定平滑: 开/关.
	 * 
	 * @param enable
	 */
	@Override
	public void setSmoothMode(boolean enable) {
		
	}
	
}
