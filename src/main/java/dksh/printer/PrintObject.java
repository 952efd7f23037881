/*
 * Loads a receipt layout from an HTML-like file in the layout folder and replays it as calls on a
 * Printer. The constructor reads printer settings from tags that come before a "<!-- start -->"
 * marker, then keeps the non-empty lines up to "<!-- end -->". Callers fill named variables
 * through the setters or reflectObject, which share the parallel vars and contents vectors, and
 * then call sendToPrinter. That method first expands array variables into extra lines, then maps
 * each line's tags to font, alignment, image, barcode, QR and text calls, and finishes with a cut.
 * A separate static path prints a Swing component in pages through the Java print API.
 */
package dksh.printer;

import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.util.UtilConstants;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * 列印物件<br>
 * <br>
 * 印表機格式定義檔案存放在PrintObject.LAYOUT_FOLDER<br>
 * <br>
 * HTML 語法
 * -------------------------------------------<br>
 * 字體縮放:<font style='font-size:12px'> 標籤至</font>中間
 * 即為被縮放的字體<br>
 * 可使用12、16、24、32、36、47、48、62、64、72、80、84、94、96、112、128的變化<br>
 * <br>
 * 對齊:<center> 標籤至 </center> 中間之文字位置為置中<br>
 * <br>
 * 粗體:<b> 標籤啟始 </b> 結束<br>
 * <br>
 * 底線:<u> 標籤啟始 </u> 結束<br>
 * <br>
 * 變數:<abbr title=變數名稱:命令> 啟始 </abbr>結束<br>
 * 變數命令種類:<br>
 * value -- 數值的打印<br>
 * value[####.00] -- 數值的打印，並且設定格式為小數後面兩位<br>
 * value[_#,##] -- 數值的打印，並且左側以空白補齊至格式長度<br>
 * <br>
 * qr[<charset/null>,<size>] -- QRCode 文字的打印，可設定charset(<br>
 * see http://docs.oracle.com/javase/1.4.2/docs/guide/intl/encoding.doc.html)<br>
 * <br>
 * qr[192] -- QRCode 文字的打印，並設定size<br>
 * <br>
 * barcode[<standard>,<width>,<height>,<font>,<hri>] -- Barcode 的打印，預設為[5,2,150,A,2]<br>
 * <br>
 * string -- 字串的打印<br>
 * <br>
 * 陣列變數:<abbr title=陣列變數名稱:array></abbr> 每個元素打印為一行<br>
 * <br>
 * 圖片:<img src="檔案名稱" width="整數" height="整數" /><br>
 * 採用bmp的檔案格式<br>
 * <br>
 * 換行:<br> html tag的後面<br>
 * 水平線:<hr> html tag的後面<br>
 * <br>
 * @see Printer
 * @see PrintObjectToPrintableObjectConverter
 */
public class PrintObject{
    /**
     * Relative path, so it resolves against the process working directory; the constructor creates
     * it when it is missing.
     */
    public static final File LAYOUT_FOLDER = new File("printerlayout");
    /**
     * Marker text for a missing or wrongly typed variable; the getters return the same literal
     * text.
     */
    public static final String VARERR = "<NULL>";
    /**
     * Printer settings read from the layout header; each keeps its default when its tag is absent
     * or fails to parse.
     */
    private int charset = 0;
    private int charcode = 0;
    private boolean smoothmode = false;
    private int density = 0;
    private double leftmar = 0F;
    /**
     * Print area width passed with the left margin to Printer.setPrintArea; the constructor falls
     * back to 57 on a parse error.
     */
    private double width = 57F;
    /**
     * Defaults to true, and only the exact text "false" in the header clears it; it selects both
     * UTF-8 re-decoding of body lines and printChinese over print.
     */
    private boolean kanjimode = true;
    /**
     * Stack of active font sizes: created in sendToPrinter with 16 at the bottom, pushed by each
     * font-size style and popped by each closing font tag, so sizeStackIn and sizeStackOut work
     * only after sendToPrinter has started.
     */
    private ArrayList<Integer> fontSizeStack;
    /**
     * Body lines of the layout between the start and end markers, kept in file order with empty
     * lines left out.
     */
    private ArrayList<String> codes = new ArrayList();
    /**
     * Variable names; the entry at the same index in contents holds the value, a String for
     * string, value and code variables or an ArrayList for array variables.
     */
    private Vector<String> vars = new Vector();
    private Vector<Object> contents = new Vector();

    /**
     * Reads the layout named printname, adding ".html" when missing, and throws
     * FileNotFoundException when the file is not in the layout folder. The header scan and the
     * body read share one RandomAccessFile, which the finally block closes even when reading
     * fails.
     */
    public PrintObject(String printname) throws FileNotFoundException, IOException {
        RandomAccessFile raf = null;

        try {
            if (!LAYOUT_FOLDER.exists()) {
                LAYOUT_FOLDER.mkdir();
            }

            if (!printname.toLowerCase().endsWith(".html")) {
                printname = printname + ".html";
            }

            if (!new File(LAYOUT_FOLDER, printname).exists()) {
                throw new FileNotFoundException(printname + " not found");
            } else {
                // RandomAccessFile.readLine turns each byte into one char with no charset
                // decoding, which is why the body lines are re-decoded later.
                raf = new RandomAccessFile(new File(LAYOUT_FOLDER, printname), "r");
                String code = raf.readLine();

                // Header scan: each line is lowercased and checked for every setting tag, so one
                // line can hold several settings. The loop's update reads one more line after the
                // marker is seen, so the line holding "<!-- start -->" is not kept as body text,
                // and settings on that same line still take effect.
                for(boolean start = false; null != code && !start; code = raf.readLine()) {
                    code = code.toLowerCase();
                    String checkmode = "<charset>";
                    String checkmodeend = "</charset>";
                    String mode;
                    if (code.contains(checkmode) && code.contains(checkmodeend)) {
                        // Takes the text between the opening and closing tag, e.g.
                        // "<density>3</density>" gives "3". Because the line was lowercased, the
                        // tag names match in any case.
                        mode = code.substring(code.indexOf(checkmode) + checkmode.length(), code.indexOf(checkmodeend));

                        try {
                            // A value that is not an integer, e.g. "x", falls back to 0 in the
                            // catch below.
                            this.charset = Integer.parseInt(mode);
                        } catch (Exception e) {
                            this.charset = 0;
                        }
                    }

                    checkmode = "<charcode>";
                    checkmodeend = "</charcode>";
                    if (code.contains(checkmode) && code.contains(checkmodeend)) {
                        mode = code.substring(code.indexOf(checkmode) + checkmode.length(), code.indexOf(checkmodeend));

                        try {
                            this.charcode = Integer.parseInt(mode);
                        } catch (Exception e) {
                            this.charcode = 0;
                        }
                    }

                    checkmode = "<kanjimode>";
                    checkmodeend = "</kanjimode>";
                    if (code.contains(checkmode) && code.contains(checkmodeend)) {
                        mode = code.substring(code.indexOf(checkmode) + checkmode.length(), code.indexOf(checkmodeend));

                        try {
                            // Any value other than "false" leaves kanjimode at its current value,
                            // true by default.
                            if ("false".equals(mode)) {
                                this.kanjimode = false;
                            }
                        } catch (Exception e) {
                            this.kanjimode = true;
                        }
                    }

                    checkmode = "<smoothmode>";
                    checkmodeend = "</smoothmode>";
                    if (code.contains(checkmode) && code.contains(checkmodeend)) {
                        mode = code.substring(code.indexOf(checkmode) + checkmode.length(), code.indexOf(checkmodeend));

                        try {
                            // Only "true" turns smoothing on; anything else leaves it false.
                            if ("true".equals(mode)) {
                                this.smoothmode = true;
                            }
                        } catch (Exception e) {
                            this.smoothmode = false;
                        }
                    }

                    checkmode = "<density>";
                    checkmodeend = "</density>";
                    if (code.contains(checkmode) && code.contains(checkmodeend)) {
                        mode = code.substring(code.indexOf(checkmode) + checkmode.length(), code.indexOf(checkmodeend));

                        try {
                            this.density = Integer.parseInt(mode);
                        } catch (Exception e) {
                            this.density = 0;
                        }
                    }

                    checkmode = "<leftmargin>";
                    checkmodeend = "</leftmargin>";
                    if (code.contains(checkmode) && code.contains(checkmodeend)) {
                        mode = code.substring(code.indexOf(checkmode) + checkmode.length(), code.indexOf(checkmodeend));

                        try {
                            // Parsed as a double, so "2.5" is kept as it is; a bad value resets
                            // the margin to 0.
                            this.leftmar = Double.parseDouble(mode);
                        } catch (Exception e) {
                            this.leftmar = 0F;
                        }
                    }

                    checkmode = "<width>";
                    checkmodeend = "</width>";
                    if (code.contains(checkmode) && code.contains(checkmodeend)) {
                        mode = code.substring(code.indexOf(checkmode) + checkmode.length(), code.indexOf(checkmodeend));

                        try {
                            this.width = Double.parseDouble(mode);
                        } catch (Exception e) {
                            this.width = 57F;
                        }
                    }

                    // Settings that come after this marker are never read, because the header loop
                    // stops here.
                    if (code.contains("<!-- start -->")) {
                        start = true;
                    }
                }

                // Body read: lines are taken until one holds "<!-- end -->" in any case, or until
                // the file ends. The end line itself is not kept.
                while(null != code && !code.toLowerCase().contains("<!-- end -->")) {
                    // Empty lines are skipped so they produce no output; a line holding only
                    // spaces is still kept.
                    if (!"".equals(code)) {
                        if (this.kanjimode) {
                            // Re-encoding the chars as ISO8859_1 gets back the raw file bytes,
                            // which are then decoded as UTF-8. This way multi-byte text such as
                            // Chinese is read correctly. Without kanjimode the byte-per-char text
                            // is kept unchanged.
                            this.codes.add(new String(code.getBytes("ISO8859_1"), "UTF-8"));
                        } else {
                            this.codes.add(code);
                        }
                    }

                    code = raf.readLine();
                }

            }
        } finally {
            if (null != raf) {
                try {
                    raf.close();
                } catch (Exception e) {
                    ;
                }
            }

        }
    }

    /**
     * Configures the printer from the header settings, then prints the body in two passes. The
     * first pass builds newcodes by expanding array variables; the second splits each line at "<"
     * and handles each piece's tag, then the text after its ">". Variables must be set before this
     * call, and fontSizeStack is reset here, so each call starts again from size 16.
     */
    public void sendToPrinter(Printer printer) throws IOException, Exception {
        printer.setPrintObject(this);
        this.fontSizeStack = new ArrayList();
        // Base size 16 stays at the bottom of the stack, so closing a font tag that was opened
        // over it restores font A at size 0.
        this.fontSizeStack.add(16);
        Debug.setLog(DebugItem.PRINTER, 8, "Initial printer...");
        printer.init();
        Debug.setLog(DebugItem.PRINTER, 8, "Charset : " + this.charset);
        printer.setCharSet(this.charset);
        Debug.setLog(DebugItem.PRINTER, 8, "CharCode : " + this.charcode);
        printer.setCharCode(this.charcode);
        Debug.setLog(DebugItem.PRINTER, 8, "KanjiMode : " + this.kanjimode);
        printer.setKanjiMode(this.kanjimode);
        Debug.setLog(DebugItem.PRINTER, 8, "SmoothMode : " + this.smoothmode);
        printer.setSmoothMode(this.smoothmode);
        Debug.setLog(DebugItem.PRINTER, 8, "Density : " + this.density);
        printer.setDensity(this.density);
        Debug.setLog(DebugItem.PRINTER, 8, "Left Margin : " + this.leftmar);
        Debug.setLog(DebugItem.PRINTER, 8, "Width : " + this.width);
        // The margin and width go to the printer together in one call.
        printer.setPrintArea(this.leftmar, this.width);
        // Lines after array expansion; lines without an array variable are copied here as they
        // are, after trimming and "&nbsp;" replacement.
        ArrayList<String> newcodes = new ArrayList();

        String code;
        int k;
        int i;
        // Expand array variables: each element becomes its own line, replacing the original line
        lines:
        for(k = 0; k < this.codes.size(); ++k) {
            // Leading and trailing spaces are trimmed before "&nbsp;" is turned into spaces, so
            // only entity spaces survive at line edges.
            for(code = this.codes.get(k); code.startsWith(" "); code = code.substring(1)) {
                ;
            }

            for(; code.endsWith(" "); code = code.substring(0, code.length() - 1)) {
                ;
            }

            code = code.replaceAll("&nbsp;", " ");
            // Splitting at "<" makes each piece after the first start with a tag name, e.g.
            // "A<b>B" gives "A" and "b>B".
            String[] data = code.split("<");

            for(i = 0; i < data.length; ++i) {
                String checkstart = data[i].toLowerCase();
                if (checkstart.contains(">")) {
                    String command = data[i].toLowerCase().split(">")[0];
                    // Only abbr tags are parsed in this pass; any other tag is left for the second
                    // pass.
                    if (command.startsWith("abbr")) {
                        try {
                            // For "abbr title=items:array" the text after "=" is "items:array", so
                            // the name is "items" and the command is "array". The name keeps its
                            // case because the tag is not lowercased here, and spaces are removed
                            // only from the command.
                            String varName = data[i].split(">")[0];
                            varName = varName.split("=")[1];
                            String varFormat = varName.split(":")[1];
                            varFormat = varFormat.replaceAll(" ", "");
                            varName = varName.split(":")[0];
                            if (varFormat.toLowerCase().startsWith("array")) {
                                ArrayList<String> arrayvar = this.getArrayVariable(varName);
                                Debug.setLog(DebugItem.PRINTER, 9, "Array Size : " + arrayvar.size());
                                // Rebuilds the line text before the tag by joining the earlier
                                // pieces with "<" and dropping the trailing "<".
                                String previousData = "";

                                int j;
                                for(j = 0; j < i; ++j) {
                                    previousData = previousData + data[j] + "<";
                                }

                                previousData = previousData.substring(0, previousData.length() - 1);

                                // Example: "Item: <abbr title=items:array></abbr>" with items
                                // ["a","b"] becomes "Item: a<br>" and "Item: b". Every element but
                                // the last gets a line break, and any text after the array tag on
                                // the line is dropped.
                                for(j = 0; j < arrayvar.size(); ++j) {
                                    String lineData = previousData + arrayvar.get(j);
                                    if (j != arrayvar.size() - 1) {
                                        lineData = lineData + "<br>";
                                    }

                                    newcodes.add(lineData);
                                    Debug.setLog(DebugItem.PRINTER, 9, "Array Line Data : " + lineData);
                                }
                                // Skips adding the original line, so the expanded lines replace
                                // it; only the first array tag on a line is expanded.
                                continue lines;
                            }
                        } catch (Exception e) {
                            // On a parse error the loop goes on to the next piece, and the line is
                            // kept unexpanded if no later piece expands.
                            Debug.setLog(DebugItem.PRINTER, e);
                        }
                    }
                }
            }

            // Reached only when no array tag on the line was expanded.
            newcodes.add(code);
        }

        // Second pass: each tag piece first runs its tag action, then prints the text after ">".
        // Pieces without ">" are printed whole, so tags and text must alternate in file order.
        for(k = 0; k < newcodes.size(); ++k) {
            code = newcodes.get(k);
            Debug.setLog(DebugItem.PRINTER, 9, code);
            String[] data = code.split("<");

            for(i = 0; i < data.length; ++i) {
                String checkstart = data[i].toLowerCase();
                if (checkstart.contains(">")) {
                    // The tag text is lowercased, so "<BR>" and "<br>" match alike, but attributes
                    // such as "br clear=all" no longer equal "br".
                    String command = data[i].toLowerCase().split(">")[0];
                    if ("br".equals(command)) {
                        printer.printLF();
                    } else if ("hr".equals(command)) {
                        printer.printHR();
                    } else if ("b".equals(command)) {
                        printer.setBold(true);
                    } else if ("/b".equals(command)) {
                        printer.setBold(false);
                    } else if ("u".equals(command)) {
                        printer.setUnderline(1);
                    } else if ("/u".equals(command)) {
                        printer.setUnderline(0);
                    } else if ("center".equals(command)) {
                        printer.setAlignment(1);
                    } else if ("/center".equals(command)) {
                        printer.setAlignment(0);
                    } else if ("/p".equals(command)) {
                        // Closing a paragraph ends the line and resets the alignment to 0, the
                        // same value that "/center" sets.
                        printer.printLF();
                        printer.setAlignment(0);
                    } else if (command.startsWith("img src=")) {
                        // The tag is taken from the original piece, so the file name keeps its
                        // case.
                        String name = data[i].split(">")[0];
                        int width = 0;
                        int height = 0;
                        // Width and height stay 0 when absent or not an integer, and 0 is passed
                        // on to printBMP as it is.
                        if (name.contains("width=")) {
                            String wStr = name.split("width=")[1];
                            // The width value ends at the first space or "/", and surrounding
                            // quotes such as in width="100" are removed before parsing.
                            wStr = wStr.split(" |/")[0].replace("\"", "");

                            try {
                                width = Integer.parseInt(wStr);
                            } catch (Exception e) {
                                ;
                            }
                        }

                        if (name.contains("height=")) {
                            String hStr = name.split("height=")[1];
                            hStr = hStr.split(" |/")[0].replace("\"", "");

                            try {
                                height = Integer.parseInt(hStr);
                            } catch (Exception e) {
                                ;
                            }
                        }

                        // The name is the text after the first "=", up to ".bmp", with a leading
                        // quote removed; e.g. src="logo.bmp" gives logo.
                        name = name.split("=")[1];
                        name = name.split(".bmp")[0];
                        if (name.startsWith("\"")) {
                            name = name.substring(1);
                        }

                        printer.printBMP(name, width, height);
                    } else if (command.startsWith("abbr")) {
                        try {
                            String varName = data[i].split(">")[0];
                            varName = varName.split("=")[1];
                            String varFormat = varName.split(":")[1];
                            varFormat = varFormat.replaceAll(" ", "");
                            varName = varName.split(":")[0];
                            if (varFormat.toLowerCase().startsWith("string")) {
                                // String variables follow kanjimode just as plain text does; a
                                // missing variable prints the "<NULL>" marker.
                                if (this.kanjimode) {
                                    printer.printChinese(this.getStringVariable(varName));
                                } else {
                                    printer.print(this.getStringVariable(varName));
                                }
                            } else if (varFormat.toLowerCase().startsWith("barcode")) {
                                int standard = 5;
                                int width = 2;
                                int height = 150;
                                char type = 'A';
                                int hri = 2;
                                // Parameters are used only when the command has brackets and a
                                // comma and ends with "]", and there are exactly five values;
                                // otherwise all the defaults above stay. Example:
                                // "barcode[73,3,100,B,1]" gives standard 73, width 3, height 100,
                                // font B and hri 1.
                                if (varFormat.contains(",") && varFormat.contains("[") && varFormat.endsWith("]")) {
                                    String[] parameters = varFormat.substring(varFormat.indexOf("[") + 1).split(",");
                                    parameters[parameters.length - 1] = parameters[parameters.length - 1].replaceAll("]", "");
                                    if (parameters.length == 5) {
                                        standard = Integer.parseInt(parameters[0]);
                                        width = Integer.parseInt(parameters[1]);
                                        height = Integer.parseInt(parameters[2]);
                                        type = parameters[3].charAt(0);
                                        hri = Integer.parseInt(parameters[4]);
                                    }
                                }

                                // Font, HRI setting and size are sent before printBarcode, so they
                                // apply to this barcode.
                                printer.selectBarcodeFont(type);
                                printer.setBarcodeHRI(hri);
                                printer.setBarcodeSize(width, height);
                                printer.printBarcode(standard, this.getCodeVariable(varName));
                            } else if (varFormat.toLowerCase().startsWith("qr")) {
                                String charset = null;
                                int size = 192;
                                // One parameter is the size, e.g. "qr[256]"; two are charset and
                                // size, e.g. "qr[UTF-8,256]". The charset "null" in any case
                                // becomes null, and a tag without brackets keeps size 192 and a
                                // null charset.
                                if (varFormat.contains("[") && varFormat.endsWith("]")) {
                                    String[] parameters = varFormat.substring(varFormat.indexOf("[") + 1).split(",");
                                    parameters[parameters.length - 1] = parameters[parameters.length - 1].replaceAll("]", "");
                                    if (parameters.length == 1) {
                                        size = Integer.parseInt(parameters[0]);
                                    } else if (parameters.length == 2) {
                                        charset = parameters[0];
                                        size = Integer.parseInt(parameters[1]);
                                    }

                                    if (null != charset && "null".equals(charset.toLowerCase())) {
                                        charset = null;
                                    }
                                }

                                printer.printQrText(this.getCodeVariable(varName), charset, size);
                            } else if (varFormat.toLowerCase().startsWith("value")) {
                                if (varFormat.contains("[") && varFormat.endsWith("]")) {
                                    varFormat = varFormat.substring(varFormat.indexOf("[") + 1);
                                    varFormat = varFormat.replaceAll("]", "");
                                    int length;
                                    DecimalFormat format;
                                    String decStr;
                                    // An underscore marks left padding: the pattern length is
                                    // counted with the underscore. Example: "_#,##0.00" has length
                                    // 9, the pattern "#,##0.00" formats 1234.5 as "1,234.50", and
                                    // one space is added to make 9 characters.
                                    if (varFormat.contains("_")) {
                                        length = varFormat.length();
                                        varFormat = varFormat.replaceAll("_", "");
                                        format = new DecimalFormat(varFormat);
                                        // Left-pad with spaces up to the length of the format pattern
                                        for(decStr = format.format(Double.parseDouble(this.getValueVariable(varName))); decStr.length() < length; decStr = " " + decStr) {
                                            ;
                                        }

                                        printer.print(decStr);
                                    } else {
                                        // Example: "####.00" formats 3.5 as "3.50". A value that
                                        // does not parse as a number throws, so the handler below
                                        // logs it and nothing is printed for the value.
                                        format = new DecimalFormat(varFormat);
                                        printer.print(format.format(Double.parseDouble(this.getValueVariable(varName))));
                                    }
                                } else {
                                    printer.print(this.getValueVariable(varName));
                                }
                            }
                            // The placeholder text inside the tag is replaced by the variable
                            data[i] = data[i].split(">")[0];
                        } catch (Exception e) {
                            // Errors skip the trimming above, so the placeholder text after ">" is
                            // printed in place of the value.
                            Debug.setLog(DebugItem.PRINTER, e);
                        }
                    } else if ("/abbr".equals(command)) {
                        ;
                    }

                    // Any tag carrying an align attribute sets the alignment, e.g. "p align=right"
                    // gives 2; the values used are 0 left, 1 center and 2 right.
                    if (command.contains("align=left")) {
                        printer.setAlignment(0);
                    } else if (command.contains("align=center")) {
                        printer.setAlignment(1);
                    } else if (command.contains("align=right")) {
                        printer.setAlignment(2);
                    }

                    // Each matching style pushes a new size, so every font-size tag needs its
                    // closing font tag to pop it again; other sizes are not pushed.
                    if (command.contains("font-size:16px")) {
                        this.sizeStackIn(printer, 16);
                    } else if (command.contains("font-size:32px")) {
                        this.sizeStackIn(printer, 32);
                    } else if (command.contains("font-size:48px")) {
                        this.sizeStackIn(printer, 48);
                    } else if (command.contains("font-size:64px")) {
                        this.sizeStackIn(printer, 64);
                    } else if (command.contains("font-size:80px")) {
                        this.sizeStackIn(printer, 80);
                    } else if (command.contains("font-size:96px")) {
                        this.sizeStackIn(printer, 96);
                    } else if (command.contains("font-size:112px")) {
                        this.sizeStackIn(printer, 112);
                    } else if (command.contains("font-size:128px")) {
                        this.sizeStackIn(printer, 128);
                    } else if (command.contains("font-size:12px")) {
                        this.sizeStackIn(printer, 12);
                    } else if (command.contains("font-size:24px")) {
                        this.sizeStackIn(printer, 24);
                    } else if (command.contains("font-size:36px")) {
                        this.sizeStackIn(printer, 36);
                    } else if (command.contains("font-size:47px")) {
                        this.sizeStackIn(printer, 47);
                    } else if (command.contains("font-size:62px")) {
                        this.sizeStackIn(printer, 62);
                    } else if (command.contains("font-size:72px")) {
                        this.sizeStackIn(printer, 72);
                    } else if (command.contains("font-size:84px")) {
                        this.sizeStackIn(printer, 84);
                    } else if (command.contains("font-size:94px")) {
                        this.sizeStackIn(printer, 94);
                    }

                    // Reverse printing needs this exact lowercase style text, spacing included; it
                    // is turned off when the font tag closes.
                    if (command.contains("background-color:black; color:white;")) {
                        printer.setBWReverse(true);
                    }

                    if ("/font".equals(command)) {
                        this.sizeStackOut(printer);
                    }

                    // Prints the text that follows the tag inside this piece; an abbr piece was
                    // trimmed above, so it prints nothing here.
                    if (data[i].split(">").length > 1) {
                        if (this.kanjimode) {
                            printer.printChinese(data[i].split(">")[1]);
                        } else {
                            printer.print(data[i].split(">")[1]);
                        }
                    }
                } else if (this.kanjimode) {
                    printer.printChinese(data[i]);
                } else {
                    printer.print(data[i]);
                }
            }
        }

        // Cut once after all lines, so one call prints one receipt.
        printer.cut();
    }

    /**
     * Prints through PrintObjectToPrintableObjectConverter, which is passed in as the Printer.
     */
    public void sendToSystemPrinter() throws IOException, Exception {
        this.sendToPrinter(new PrintObjectToPrintableObjectConverter());
    }

    public static void sendSwingObjectToSystemPrinter(final JComponent com) {
        sendSwingObjectToSystemPrinter(com, 1.0F);
    }

    /**
     * Prints the component with the system print dialog, scaled by scale. Each page draws the
     * whole component shifted up by the page offset, so the page area shows the next slice.
     * Example: with a page height of 700 and a component height of 1500 at scale 1, pages 0 to 2
     * print and page 3 ends the job.
     */
    public static void sendSwingObjectToSystemPrinter(final JComponent com, final float scale) {
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintable(new Printable() {
            @Override
            public int print(Graphics gx, PageFormat pf, int page) throws PrinterException {
                // Returning 1 is Printable.NO_SUCH_PAGE and 0 is PAGE_EXISTS; pages end once their
                // offset passes the component's scaled height.
                if (page < 0) {
                    return 1;
                } else {
                    Graphics2D g = (Graphics2D)gx;
                    if (page * pf.getImageableHeight() >= com.getHeight() * scale) {
                        return 1;
                    } else {
                        g.translate(pf.getImageableX(), pf.getImageableY() - page * pf.getImageableHeight());
                        g.scale(scale, scale);
                        com.printAll(g);
                        return 0;
                    }
                }
            }
        });
        // Nothing prints if the user cancels the dialog, and a PrinterException during printing is
        // dropped without a log.
        if (job.printDialog()) {
            try {
                job.print();
            } catch (PrinterException e) {
                ;
            }
        }

    }

    /**
     * Pushes size and maps it onto a font and a magnification: sizes in the 16, 32, 48 ... 128
     * series use font A with magnification 0 to 7, while 12, 24, 36, 47, 62, 72, 84 and 94 use
     * font B. Example: 48 gives A and 2, 36 gives B and 2. Sizes above 128 are pushed with no
     * printer change.
     */
    private void sizeStackIn(Printer printer, int size) throws IOException {
        this.fontSizeStack.add(size);
        if (size <= 12) {
            printer.selectFont('B');
            printer.setFontSize(0);
        } else if (size <= 16) {
            printer.selectFont('A');
            printer.setFontSize(0);
        } else if (size <= 24) {
            printer.selectFont('B');
            printer.setFontSize(1);
        } else if (size <= 32) {
            printer.selectFont('A');
            printer.setFontSize(1);
        } else if (size <= 36) {
            printer.selectFont('B');
            printer.setFontSize(2);
        } else if (size <= 47) {
            printer.selectFont('B');
            printer.setFontSize(3);
        } else if (size <= 48) {
            printer.selectFont('A');
            printer.setFontSize(2);
        } else if (size <= 62) {
            printer.selectFont('B');
            printer.setFontSize(4);
        } else if (size <= 64) {
            printer.selectFont('A');
            printer.setFontSize(3);
        } else if (size <= 72) {
            printer.selectFont('B');
            printer.setFontSize(5);
        } else if (size <= 80) {
            printer.selectFont('A');
            printer.setFontSize(4);
        } else if (size <= 84) {
            printer.selectFont('B');
            printer.setFontSize(6);
        } else if (size <= 94) {
            printer.selectFont('B');
            printer.setFontSize(7);
        } else if (size <= 96) {
            printer.selectFont('A');
            printer.setFontSize(5);
        } else if (size <= 112) {
            printer.selectFont('A');
            printer.setFontSize(6);
        } else if (size <= 128) {
            printer.selectFont('A');
            printer.setFontSize(7);
        }

    }

    /**
     * Restores the size below the top of the stack and then pops the top, using the same mapping
     * as sizeStackIn. Example: with [16, 32, 24], a closing font tag restores 32, giving font A
     * and magnification 1, and leaves [16, 32]. With only the base entry left, no size is changed
     * and the base is popped.
     */
    private void sizeStackOut(Printer printer) throws IOException {
        if (this.fontSizeStack.size() > 1) {
            // Restore the size that was active before the current one
            int size = this.fontSizeStack.get(this.fontSizeStack.size() - 2);
            if (size <= 12) {
                printer.selectFont('B');
                printer.setFontSize(0);
            } else if (size <= 16) {
                printer.selectFont('A');
                printer.setFontSize(0);
            } else if (size <= 24) {
                printer.selectFont('B');
                printer.setFontSize(1);
            } else if (size <= 32) {
                printer.selectFont('A');
                printer.setFontSize(1);
            } else if (size <= 36) {
                printer.selectFont('B');
                printer.setFontSize(2);
            } else if (size <= 47) {
                printer.selectFont('B');
                printer.setFontSize(3);
            } else if (size <= 48) {
                printer.selectFont('A');
                printer.setFontSize(2);
            } else if (size <= 62) {
                printer.selectFont('B');
                printer.setFontSize(4);
            } else if (size <= 64) {
                printer.selectFont('A');
                printer.setFontSize(3);
            } else if (size <= 72) {
                printer.selectFont('B');
                printer.setFontSize(5);
            } else if (size <= 80) {
                printer.selectFont('A');
                printer.setFontSize(4);
            } else if (size <= 84) {
                printer.selectFont('B');
                printer.setFontSize(6);
            } else if (size <= 94) {
                printer.selectFont('B');
                printer.setFontSize(7);
            } else if (size <= 96) {
                printer.selectFont('A');
                printer.setFontSize(5);
            } else if (size <= 112) {
                printer.selectFont('A');
                printer.setFontSize(6);
            } else if (size <= 128) {
                printer.selectFont('A');
                printer.setFontSize(7);
            }
        }

        // Reverse printing is cleared on each closing font tag, whether or not a size was
        // restored.
        printer.setBWReverse(false);
        if (this.fontSizeStack.size() > 0) {
            this.fontSizeStack.remove(this.fontSizeStack.size() - 1);
            this.fontSizeStack.trimToSize();
        }

    }

    /**
     * Adds the name or replaces the value under an existing name, whatever type that value had, so
     * a name holds only its last value.
     */
    public void setStringVariable(String _varTitle, String content) {
        if (this.vars.contains(_varTitle)) {
            this.contents.set(this.vars.indexOf(_varTitle), content);
        } else {
            this.vars.add(_varTitle);
            this.contents.add(content);
        }

    }

    /**
     * Stored as text through Double.toString, e.g. 3 becomes "3.0", which value formats later
     * parse back.
     */
    public void setValueVariable(String _varTitle, double content) {
        if (this.vars.contains(_varTitle)) {
            this.contents.set(this.vars.indexOf(_varTitle), Double.toString(content));
        } else {
            this.vars.add(_varTitle);
            this.contents.add(Double.toString(content));
        }

    }

    /**
     * Barcode and QR values share the same store, so either kind of tag can read them.
     */
    public void setBarcodeVariable(String _varTitle, String content) {
        this.setCodeVariable(_varTitle, content);
    }

    public void setCodeVariable(String _varTitle, String content) {
        if (this.vars.contains(_varTitle)) {
            this.contents.set(this.vars.indexOf(_varTitle), content);
        } else {
            this.vars.add(_varTitle);
            this.contents.add(content);
        }

    }

    /**
     * The list is stored by reference; array tags read it when sendToPrinter runs.
     */
    public void setArrayVariable(String _varTitle, ArrayList<String> array) {
        if (this.vars.contains(_varTitle)) {
            this.contents.set(this.vars.indexOf(_varTitle), array);
        } else {
            this.vars.add(_varTitle);
            this.contents.add(array);
        }

    }

    /**
     * Returns "<NULL>" when the name is missing or holds an array.
     */
    public String getStringVariable(String _varTitle) throws Exception {
        if (this.vars.contains(_varTitle)) {
            if (this.contents.get(this.vars.indexOf(_varTitle)) instanceof String) {
                return (String)this.contents.get(this.vars.indexOf(_varTitle));
            } else {
                return "<NULL>";
            }
        } else {
            return "<NULL>";
        }
    }

    /**
     * Unlike the other getters, a missing name gives "-1", which still parses as a number; a name
     * holding an array gives "<NULL>".
     */
    public String getValueVariable(String _varTitle) throws Exception {
        if (this.vars.contains(_varTitle)) {
            if (this.contents.get(this.vars.indexOf(_varTitle)) instanceof String) {
                return (String)this.contents.get(this.vars.indexOf(_varTitle));
            } else {
                return "<NULL>";
            }
        } else {
            return "-1";
        }
    }

    public String getCodeVariable(String _varTitle) throws Exception {
        if (this.vars.contains(_varTitle)) {
            if (this.contents.get(this.vars.indexOf(_varTitle)) instanceof String) {
                return (String)this.contents.get(this.vars.indexOf(_varTitle));
            } else {
                return "<NULL>";
            }
        } else {
            return "<NULL>";
        }
    }

    /**
     * When the name is missing or not a list, returns a new one-element list holding "<NULL>", so
     * the array tag prints one marker line.
     */
    public ArrayList<String> getArrayVariable(String _varTitle) throws Exception {
        if (this.vars.contains(_varTitle) && this.contents.get(this.vars.indexOf(_varTitle)) instanceof ArrayList) {
            return (ArrayList)this.contents.get(this.vars.indexOf(_varTitle));
        } else {
            ArrayList<String> al = new ArrayList();
            al.add("<NULL>");
            return al;
        }
    }

    /**
     * Copies each field declared on the object's own class into a variable named after the field.
     * Arrays become array variables, dates become text in UtilConstants.STANDARD_FORMAT, long,
     * double, int, short and float become value variables, and other types use toString. A null
     * object does nothing; a field that fails is skipped without a log.
     */
    public void reflectObject(Object var) {
        if (null != var) {
            try {
                try {
                    // getDeclaredFields lists only the fields of the class itself, so inherited
                    // fields are not copied.
                    Field[] fields = var.getClass().getDeclaredFields();

                    for(Field f : fields) {
                        try {
                            f.setAccessible(true);
                            if (f.isAccessible()) {
                                String fName = f.getName();
                                Object obj = f.get(var);
                                // A null field value becomes the text "null", so the variable is
                                // still set.
                                if (null == obj) {
                                    obj = "null";
                                }

                                if (f.getType().isArray()) {
                                    this.setArrayVariable(fName, getStringArray((Object[])obj));
                                } else if (obj instanceof Date) {
                                    this.setStringVariable(fName, UtilConstants.STANDARD_FORMAT.format((Date)obj));
                                } else if ("long".equals(f.getType().getSimpleName())) {
                                    this.setValueVariable(fName, (double)(Long)obj);
                                } else if ("double".equals(f.getType().getSimpleName())) {
                                    this.setValueVariable(fName, (Double)obj);
                                } else if ("int".equals(f.getType().getSimpleName())) {
                                    this.setValueVariable(fName, (double)(Integer)obj);
                                } else if ("short".equals(f.getType().getSimpleName())) {
                                    this.setValueVariable(fName, (double)(Short)obj);
                                } else if ("float".equals(f.getType().getSimpleName())) {
                                    this.setValueVariable(fName, (double)(Float)obj);
                                } else {
                                    this.setStringVariable(fName, obj.toString());
                                }
                            }
                        } catch (Exception e) {
                            ;
                        }
                    }
                } catch (Exception ignore) {
                    Debug.setLog(DebugItem.PRINTER, ignore);
                }
            } catch (Exception e) {
                Debug.setLog(DebugItem.PRINTER, e);
            }

        }
    }

    /**
     * Turns each element into text with toString, and a null element becomes "null", so the list
     * keeps the array length and order.
     */
    private static ArrayList<String> getStringArray(Object[] objs) {
        ArrayList<String> strs = new ArrayList();

        for(int i = 0; i < objs.length; ++i) {
            if (null == objs[i]) {
                strs.add("null");
            } else {
                strs.add(objs[i].toString());
            }
        }

        return strs;
    }
}
