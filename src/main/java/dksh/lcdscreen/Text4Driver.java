/*
 * Drives a text LCD through short ASCII commands. Each operation clears the receive buffer, sends
 * "#0" (clear), "#5" (init), "#6"/"#7" (back-light off/on) or "#" plus the one-based row followed
 * by the text, flushes, then waits for the screen to echo the command back. Text is laid out as 16
 * Big5 bytes per line, with spaces inserted so that every two-byte character starts on an even
 * byte offset. A failed transmit reopens the port and reports false. The command methods are
 * synchronized, so two threads using one driver cannot interleave a command with another's echo
 * check.
 */
package dksh.lcdscreen;

import dksh.dataport.DataPort;
import dksh.dataport.DataPortException;
import dksh.util.StringTool;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class Text4Driver implements LcdScreenDriver {

    private final LcdScreen screen;
    private final DataPort port;

    public Text4Driver(LcdScreen screen, DataPort port) {
        this.screen = screen;
        this.port = port;
    }

    /**
     * Always returns false, even when reopening succeeds, so the current operation is reported as
     * failed; a reopen failure is only logged, after a 100 ms pause.
     */
    private boolean reOpenPort() {
        try {
            screen.debug.log(6, "Port Tx failed , re-open port now");
            port.reOpenPort();
        } catch (DataPortException dpe) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                //do nothing
            }
            screen.debug.log(4, "Port Error : " + dpe.getMessage());
        }
        return false;
    }

    /**
     * Polls up to five times, sleeping 50 ms while fewer characters than the expected echo are
     * buffered, so it gives up after about 250 ms. Once enough data is there it reads once and
     * decides on that read alone: a prefix match gives true, anything else false. A caught
     * exception counts as one attempt.
     */
    private boolean waitEcho(String expectedResult) {
        int retry = 0;
        do {
            try {
                if (port.length() >= expectedResult.length()) {
                    String data = port.rxString();
                    screen.debug.log(9, "Rx", data);
                    if (data.startsWith(expectedResult)) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    Thread.sleep(50);
                }
            } catch (Exception e) {
                //do nothing
            }
        } while (++retry < 5);
        return false;
    }

    @Override
    public synchronized boolean init() {
        if (port.isClosed()) {
            return false;
        }
        port.clearRx();
        if (port.txString("#5") && port.flush()) {
            // The init echo must start with the command followed by the banner text, not just
            // "#5".
            return waitEcho("#5** DKSH **");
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
        if (port.txString("#0") && port.flush()) {
            return waitEcho("#0");
        } else {
            return reOpenPort();
        }
    }

    @Override
    public synchronized boolean setBackLight(boolean enable) {
        if (port.isClosed()) {
            return false;
        }
        port.clearRx();
        if (enable) {
            if (port.txString("#7") && port.flush()) {
                return waitEcho("#7");
            } else {
                return reOpenPort();
            }
        } else {
            if (port.txString("#6") && port.flush()) {
                return waitEcho("#6");
            } else {
                return reOpenPort();
            }
        }
    }

    @Override
    public synchronized void close() {
        if (port.isClosed()) {
            return;
        }
        port.closePort();
    }

    /**
     * Returns the offset of each two-byte character's first byte: a byte with the high bit set is
     * taken as a lead byte, and the byte after it is skipped as its trail. Example: "A" followed
     * by one two-byte character gives bytes A, lead, trail and the result [1].
     */
    private static int[] getChineseIndex(String message) {
        ArrayList<Integer> index = new ArrayList<Integer>();
        // Offsets are taken from the Big5 bytes the port sends, or from the platform default
        // charset when Big5 is unavailable.
        byte[] messageData;
        try {
            messageData = message.getBytes("Big5");
        } catch (UnsupportedEncodingException uee) {
            messageData = message.getBytes();
        }
        for(int i = 0 ; i < messageData.length ; i++) {
            if((messageData[i] & 128) > 0) {
                index.add(i);
                i++;
            }
        }
        int[] indexes = new int[index.size()];
        for(int i = 0 ; i < indexes.length ; i++) {
            indexes[i] = index.get(i);
        }
        return indexes;
    }

    @Override
    public synchronized boolean setText(int index, String message, int alignment) {
        if (port.isClosed()) {
            return false;
        }
        byte[] messageData;
        byte[] newMessage;
        byte[] strData = new byte[16];
        int[] chineseIndex = getChineseIndex(message);
        port.clearRx();
        // Row index 0 is sent as "#1"; this command is not flushed, and the only flush comes after
        // the text.
        if (port.txString("#" + (index + 1))) {
            try {
                // Left alignment inserts a space before each two-byte character at an odd offset
                // and shifts the later offsets by one to follow the insertion. Example: "A中" has
                // its character at offset 1 and becomes "A 中", with the character now at offset 2.
                if (0 == alignment) {
                    for (int i = 0; i < chineseIndex.length; i++) {
                        if (chineseIndex[i] % 2 > 0) {
                            messageData = message.getBytes("Big5");
                            newMessage = new byte[messageData.length + 1];
                            for (int j = 0; j < newMessage.length; j++) {
                                if (j < chineseIndex[i]) {
                                    newMessage[j] = messageData[j];
                                } else if (j == chineseIndex[i]) {
                                    newMessage[j] = 0x20;
                                } else {
                                    newMessage[j] = messageData[j - 1];
                                }
                            }
                            message = new String(newMessage, "Big5");
                            System.out.println(message);
                            for (int j = i + 1; j < chineseIndex.length; j++) {
                                chineseIndex[j] ++;
                            }
                        }
                    }
                    // A two-byte character is one String character but two bytes, so a target of
                    // 16 - n characters fills 16 bytes: with three such characters the target is
                    // 13 characters, 3 x 2 + 10 = 16 bytes. Eight already fill the line, hence the
                    // cap.
                    int chineseCount = chineseIndex.length;
                    if (chineseCount > 8) {
                        chineseCount = 8;
                    }
                    message = StringTool.adjustLength(
                            message,
                            16 - (chineseCount),
                            "tail", " ");
                } else if (2 == alignment) {
                    // Right alignment works backwards and inserts a space right after any two-byte
                    // character that is followed by an odd number of bytes, so each one ends an
                    // even distance from the line end. The insertion leaves earlier offsets
                    // unchanged, so the index array needs no shift. Example: "中A" has 1 byte after
                    // the character and becomes "中 A".
                    for(int i = chineseIndex.length - 1 ; i >= 0 ; i--) {
                        messageData = message.getBytes("Big5");
                        if((messageData.length - chineseIndex[i] - 2)%2 > 0) {
                            newMessage = new byte[messageData.length + 1];
                            for (int j = 0; j < newMessage.length; j++) {
                                if (j < chineseIndex[i] + 2) {
                                    newMessage[j] = messageData[j];
                                } else if (j == chineseIndex[i] + 2) {
                                    newMessage[j] = 0x20;
                                } else {
                                    newMessage[j] = messageData[j - 1];
                                }
                            }
                            message = new String(newMessage, "Big5");
                        }
                    }
                    int chineseCount = chineseIndex.length;
                    if (chineseCount > 8) {
                        chineseCount = 8;
                    }
                    message = StringTool.adjustLength(
                            message,
                            16 - chineseCount,
                            "head", " ");
                } else {
                    // Any other alignment value centers the text, after the same even-offset
                    // spacing as left alignment.
                    for (int i = 0; i < chineseIndex.length; i++) {
                        if (chineseIndex[i] % 2 > 0) {
                            messageData = message.getBytes("Big5");
                            newMessage = new byte[messageData.length + 1];
                            for (int j = 0; j < newMessage.length; j++) {
                                if (j < chineseIndex[i]) {
                                    newMessage[j] = messageData[j];
                                } else if (j == chineseIndex[i]) {
                                    newMessage[j] = 0x20;
                                } else {
                                    newMessage[j] = messageData[j - 1];
                                }
                            }
                            message = new String(newMessage, "Big5");
                            for (int j = i + 1; j < chineseIndex.length; j++) {
                                chineseIndex[j] ++;
                            }
                        }
                    }
                    int chineseCount = chineseIndex.length;
                    if (chineseCount > 8) {
                        chineseCount = 8;
                    }
                    int msgLength = message.getBytes("Big5").length;
                    int spaceRequired = 16 - msgLength;
                    if (spaceRequired > 0) {
                        // Half of the free bytes go in front, made even when two-byte characters
                        // are present so that they stay on even offsets. Example: "中ABC" is 5
                        // bytes with 11 free, and 5 front spaces become 4. A line of exactly 16
                        // bytes is left as it is.
                        int frontSpace = spaceRequired / 2;
                        if ((chineseCount) > 0 && frontSpace % 2 > 0) {
                            frontSpace -= 1;
                        }
                        message = StringTool.adjustLength("", frontSpace, "head", " ") + message;
                        message = StringTool.adjustLength(
                                message,
                                16 - (chineseCount),
                                "tail", " ");
                    } else if (spaceRequired < 0) {
                        spaceRequired *= -1;
                        // When the text is too long, half of the excess is cut from the front
                        // (made even in the same way) and the next 16 bytes are kept. Example: 21
                        // bytes gives an excess of 5, a cut of 2, and bytes 2 to 17 are kept.
                        int frontCut = spaceRequired / 2;
                        if ((chineseCount) > 0 && frontCut % 2 > 0) {
                            frontCut--;
                        }
                        messageData = message.getBytes("Big5");
                        int pointer = 0;
                        for (int i = frontCut; i < messageData.length; i++) {
                            strData[pointer++] = messageData[i];
                            if (pointer >= strData.length) {
                                break;
                            }
                        }
                        message = new String(strData, "Big5");
                    }
                }
                // The Big5 bytes reach txString inside a String decoded as cp1252, and the
                // expected echo is built in the same form.
                if (
                        port.txString(new String(message.getBytes("Big5"), "cp1252")) &&
                        port.flush()
                    ) {
                    return waitEcho("#" + (index + 1) + new String(message.getBytes("Big5"), "cp1252"));
                } else {
                    return reOpenPort();
                }
            } catch (UnsupportedEncodingException uee) {
                if (port.txString(message) && port.flush()) {
                    return waitEcho("#" + (index + 1) + message);
                } else {
                    return reOpenPort();
                }
            }
        } else {
            return reOpenPort();
        }
    }

    @Override
    public boolean setText(int index, String message, String alignment) {
        if ("center".equals(alignment.toLowerCase())) {
            return setText(index, message, 1);
        } else if ("right".equals(alignment.toLowerCase())) {
            return setText(index, message, 2);
        } else {
            return setText(index, message, 0);
        }
    }
}
