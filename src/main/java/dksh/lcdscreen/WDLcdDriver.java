/*
 * Drives displays controlled by binary bytes. 0x1F clears, 0x1F 0x14 initializes, and a row's text
 * is preceded by 0x1B 0x71 and a per-row command byte and ended with 0x0D. Subclasses fix the line
 * width, the rotating-mode width and the row count. Success means only that the bytes were written
 * and flushed; nothing is read back.
 */
package dksh.lcdscreen;

import dksh.dataport.DataPort;
import dksh.dataport.DataPortException;
import dksh.util.StringTool;

import java.io.UnsupportedEncodingException;

public abstract class WDLcdDriver implements LcdScreenDriver {

    protected final LcdScreen screen;
    protected final DataPort port;
    protected final int words;
    protected final int rotateWords;
    protected final int rows;

    /**
     * Without a separate rotating width, rotating mode keeps the normal width.
     */
    WDLcdDriver(LcdScreen screen, DataPort port, int words, int rows) {
        this.screen = screen;
        this.port = port;
        this.words = words;
        this.rotateWords = words;
        this.rows = rows;
    }
    
    WDLcdDriver(LcdScreen screen, DataPort port, int words, int rotateWords, int rows) {
        this.screen = screen;
        this.port = port;
        this.words = words;
        this.rotateWords = rotateWords;
        this.rows = rows;
    }

    /**
     * Always returns false, so a failed transmit is reported as failed even after a successful
     * reopen.
     */
    protected boolean reOpenPort() {
        try {
            screen.debug.log("Port Tx failed , re-open port now", 1);
            port.reOpenPort();
        } catch (DataPortException dpe) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                //do nothing
            }
            screen.debug.log(5, "Port Error : " + dpe.getMessage());
        }
        return false;
    }

    @Override
    public synchronized boolean init() {
        if (port.isClosed()) {
            return false;
        }
        port.clearRx();
        if (port.txHexString("1F") &&
                port.txHexString("14") &&
                port.flush()
                ) {
            return true;
        } else {
            return reOpenPort();
        }
    }

    @Override
    public synchronized boolean clear() {
        if (port.isClosed()) {
            return false;
        }
        port.clearRx();
        if (port.txHexString("1F") && port.flush()) {
            return true;
        } else {
            return reOpenPort();
        }
    }

    /**
     * Always reports false; no bytes are sent.
     */
    @Override
    public synchronized boolean setBackLight(boolean enable) {
        return false;
    }

    /**
     * The screen is cleared and the two centered out-of-service lines are written while the port
     * is still open, and only then is the port closed; setText's lock is reentrant, so calling it
     * here does not block.
     */
    @Override
    public synchronized void close() {
        if (port.isClosed()) {
            return;
        }
        port.txHexString("1F");
        port.flush();
        setText(1, "暫停使用", 1);
        setText(2, "Out Of Service", 1);
        port.closePort();
    }

    @Override
    public synchronized boolean setText(int index, String message, int alignment) {
        if (port.isClosed()) {
            return false;
        }
        // The command byte is 0x41 plus the row index, for example 0x42 for row 1.
        int useWord = words;
        int command = 0x41;
        command += index;
        int chineseCount = 0;
        // Each character above 127 counts as double width, capped at half the rotating width, and
        // the text target becomes the width minus that count.
        for (int i = 0; i < message.length(); i++) if (message.charAt(i) > 127) chineseCount++;
        if(chineseCount > rotateWords/2) {chineseCount = rotateWords/2;}
        // long messages use the rotating display mode
        if (message.length() > words || chineseCount > words/2) {
            // On a 30/64 display, a 40-character message for row 1 sends 0x48 and is fitted to 64
            // characters.
            command += 0x6;
            useWord = rotateWords;
        }
        port.clearRx();
        if (port.txHexString("1B") &&
                port.txHexString("71") &&
                port.txData(command)
                ) {
            // adjustLength mode 1 is used for left alignment and mode 0 for right alignment.
            if (0 == alignment) {
                message = StringTool.adjustLength(message, useWord - chineseCount, 1, " ");
            } else if (2 == alignment) {
                message = StringTool.adjustLength(message, useWord - chineseCount, 0, " ");
            } else {
                // An over-long message loses half of the excess from the front and is cut to the
                // target (target 30, 34 characters: characters 2 to 31 are kept). A short one is
                // fitted with mode 0 to its length plus half the gap, then with mode 1 to the
                // target (10 characters go to 20, then 30).
                int adj = 0;
                if(message.length() > useWord- chineseCount) {
                    adj = message.length() - (useWord - chineseCount);
                    message = message.substring(0, (useWord-chineseCount) + (adj / 2));
                    message = message.substring((adj / 2));
                }
                else {
                    adj = (useWord - chineseCount) - message.length();
                    message = StringTool.adjustLength(message,  message.length() + (adj/2), 0, " ");
                    message = StringTool.adjustLength(message, useWord- chineseCount, 1, " ");
                }
            }
            // The fallback path sends the text unconverted and without the trailing 0x0D.
            try {
                if ( 
                    port.txString(new String(message.getBytes("Big5"), "cp1252")) &&
                    port.txHexString("0D") &&
                    port.flush()
                    ) {
                    return true;
                } else {
                    return reOpenPort();
                }
            } catch (UnsupportedEncodingException uee) {
                if (port.txString(message) &&
                        port.flush()
                    ) {
                    return true;
                } else {
                    return reOpenPort();
                }
            }
        } else {
            return reOpenPort();
        }
    }

    @Override
    public synchronized boolean setText(int index, String message, String alignment) {
        if ("center".equals(alignment.toLowerCase())) {
            return setText(index, message, 1);
        } else if ("right".equals(alignment.toLowerCase())) {
            return setText(index, message, 2);
        } else {
            return setText(index, message, 0);
        }
    }
}
