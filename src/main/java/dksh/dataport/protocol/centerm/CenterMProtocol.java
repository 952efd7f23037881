/*
 * Builds command frames for a display controller reached through a DataPort and sends them,
 * optionally waiting for a status reply. Each public sendImage or sendText method assembles an
 * action payload that starts with a CenterMAction code, then hands it to send. send wraps the
 * payload in a checksummed control frame and then in an outer frame that starts with the four
 * idCode bytes. txData writes that frame and, when checkReply is set, registers this object as a
 * listener so notifyDataAvailable can store the reply in receData while txData polls for it. After
 * close sets isClosing, later sends return false without touching the port.
 */
package dksh.dataport.protocol.centerm;

import dksh.dataport.DataPort;
import dksh.dataport.DataPortListener;
import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.util.StringTool;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JScrollPane;

public class CenterMProtocol
  implements DataPortListener {

  private final Debug debug = new Debug(DebugItem.DATAPORT, "CenterM");
  /**
   * Copied into the first four bytes of every outer frame; send reads indexes 0 to 3, so an array
   * shorter than four throws ArrayIndexOutOfBoundsException there.
   */
  private final byte[] idCode;
  private final DataPort port;
  /**
   * Set only by close and never reset; send checks it before each transmission.
   */
  private boolean isClosing = false;
  /**
   * Written into control byte 4 and decides whether txData waits for a reply or just sleeps;
   * nothing in this class changes it from true.
   */
  private boolean checkReply = true;
  /**
   * Milliseconds: with replies it gives 100 / 10 = 10 polls of 10 ms, and without replies txData
   * sleeps the whole value.
   */
  private int sentSlient = 100;
  /**
   * Written by notifyDataAvailable and cleared by txData before each frame; null means no reply
   * has arrived yet.
   */
  private int[] receData = null;

  public CenterMProtocol(DataPort port) {
    this(port, new byte[] { -1, -1, -1, -1 });
  }

  /**
   * A null idCode gets the same four 0xFF bytes as the one-argument constructor; a given array is
   * kept by reference.
   */
  public CenterMProtocol(DataPort port, byte[] idCode) {
    if (null == idCode) {
      idCode = new byte[] { -1, -1, -1, -1 };
    }
    this.port = port;
    this.idCode = idCode;
  }

  public void close() {
    isClosing = true;
    // Removing the listener before closing the port stops further replies from being written into
    // receData.
    port.removeDataPortListener(this);
    port.closePort();
  }

  /**
   * Worked size: a 64x32 image gives an image block of 8 + 64*32*3 = 6152 bytes and a command of
   * 11 + 6152 = 6163 bytes.
   */
  public boolean sendImage(
          int screen,
          int window,
          int x,
          int y,
          BufferedImage image) {
    // image header (width, height low byte first), then the red, green and
    // blue planes; the command carries left and top, high byte first
    boolean result = true;
    byte[] imageData = new byte[8 + image.getHeight() * image.getWidth() * 3];
    imageData[0] = 0x49;
    imageData[1] = 0x31;
    // Width 300 is written as 44, 1, low byte first.
    imageData[2] = (byte) (image.getWidth() % 256);
    imageData[3] = (byte) (image.getWidth() / 256);
    imageData[4] = (byte) (image.getHeight() % 256);
    imageData[5] = (byte) (image.getHeight() / 256);
    imageData[6] = 0x77;
    imageData[7] = 0x00;
    int pos = 8;
    for (int h = 0; h < image.getHeight(); h++) {
      for (int w = 0; w < image.getWidth(); w++) {
        // Alpha is masked off; for 0x12AB34 the red plane gets 0x12, the green plane 0xAB and the
        // blue plane 0x34, each plane scanned row by row.
        int data = image.getRGB(w, h) & 0xFFFFFF;
        imageData[pos++] = (byte) (data / 0x10000);
      }
    }
    for (int h = 0; h < image.getHeight(); h++) {
      for (int w = 0; w < image.getWidth(); w++) {
        int data = image.getRGB(w, h) & 0xFFFFFF;
        imageData[pos++] = (byte) ((data % 0x10000) / 0x100);
      }
    }
    for (int h = 0; h < image.getHeight(); h++) {
      for (int w = 0; w < image.getWidth(); w++) {
        int data = image.getRGB(w, h) & 0xFFFFFF;
        imageData[pos++] = (byte) (data % 0x100);
      }
    }

    byte[] data = new byte[11 + imageData.length];
    data[0] = CenterMAction.IMAGE_TO_WINDOW.data;
    data[1] = (byte) window;
    data[2] = 0;
    data[3] = 1;
    data[4] = -1;
    data[5] = -1;
    data[6] = 4;
    // Here x = 300 becomes 1, 44, the reverse byte order of the image header.
    data[7] = (byte) (x / 256);
    data[8] = (byte) (x % 256);
    data[9] = (byte) (y / 256);
    data[10] = (byte) (y % 256);

    for (int i = 0; i < imageData.length; i++) {
      data[11 + i] = imageData[i];
    }
    // False when the port is closing, the write fails twice, no reply arrives in time or the reply
    // status byte is nonzero.
    result &= send(screen, data);
    if (result == false) {
      return result;
    }

    return result;
  }

  public boolean sendImage(
          int screen,
          int window,
          int x,
          int y,
          File imageFile)
          throws IOException {
    // ImageIO.read returns null for a file no registered reader can decode, and sendImage then
    // fails with a NullPointerException.
    return sendImage(screen, window, x, y, ImageIO.read(imageFile));
  }

  public boolean sendImage(
          int screen,
          int window,
          File imageFile)
          throws IOException {
    return sendImage(screen, window, 0, 0, ImageIO.read(imageFile));
  }

  public boolean sendImage(
          int screen,
          int window,
          JComponent jc) {
    // The dialog is placed at minus the preferred size so the component is laid out off screen,
    // painted into a BGR image of that size and disposed after the send.
    JDialog dialog = new JDialog();
    dialog.add(
        new JScrollPane(
        jc,
        JScrollPane.VERTICAL_SCROLLBAR_NEVER,
        JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
    dialog.setLocation(
        -1 * (int) jc.getPreferredSize().getWidth(),
        -1 * (int) jc.getPreferredSize().getHeight());
    dialog.setVisible(true);
    Thread.yield();
    BufferedImage img = new BufferedImage(
        (int) jc.getPreferredSize().getWidth(),
        (int) jc.getPreferredSize().getHeight(),
        BufferedImage.TYPE_3BYTE_BGR);
    jc.printAll(img.getGraphics());
    img.flush();

    boolean result = sendImage(screen, window, 0, 0, img);
    dialog.dispose();
    return result;
  }

  public boolean sendText(
          int screen,
          int window,
          String string,
          int alignment,
          CenterMFontSize fontSize,
          Color fontColor) {

    // One 3-byte cell per byte of the default-charset encoding plus a zero terminator cell:
    // "AB1234" gives 6 + 7*3 = 27 bytes, and 28 with the action code.
    byte[] data = new byte[6 + (string.getBytes().length + 1) * 3];
    data[0] = (byte) window;
    data[1] = 0;
    data[2] = (byte) alignment;
    data[3] = 1;
    data[4] = 0;
    data[5] = 0;
    byte color = 0;

    // Bits 0x10, 0x20 and 0x40 select red, green and blue. Color.equals also compares alpha.
    // Yellow (255,255,0) gives 0x30 and white gives 0x70; any other mix falls through to 0.
    if (Color.RED.equals(fontColor)) {
      color = 0x10;
    } else if (Color.GREEN.equals(fontColor)) {
      color = 0x20;
    } else if (Color.BLUE.equals(fontColor)) {
      color = 0x40;
    } else if (fontColor.getBlue() < fontColor.getRed()
            && fontColor.getRed() == fontColor.getGreen()) {
      color = 0x30;
    } else if (fontColor.getGreen() < fontColor.getRed()
            && fontColor.getRed() == fontColor.getBlue()) {
      color = 0x50;
    } else if (fontColor.getRed() < fontColor.getGreen()
            && fontColor.getGreen() == fontColor.getBlue()) {
      color = 0x60;
    } else if (fontColor.getRed() == fontColor.getGreen()
            && fontColor.getGreen() == fontColor.getBlue()) {
      color = 0x70;
    }
    // The colour sits in the high nibble and the font size ordinal in the low nibble, so green
    // with ordinal 2 gives 0x22.
    byte style = (byte) (color + fontSize.ordinal());

    byte[] stringData = string.getBytes();
    for (int i = 0; i < stringData.length; i++) {
      data[6 + i * 3 + 0] = style;
      data[6 + i * 3 + 1] = 0;
      data[6 + i * 3 + 2] = stringData[i];
    }
    data[data.length - 3] = 0;
    data[data.length - 2] = 0;
    data[data.length - 1] = 0;

    byte[] ccData = new byte[1 + data.length];
    ccData[0] = CenterMAction.TEXT_TO_WINDOW.data;
    for (int i = 0; i < data.length; i++) {
      ccData[1 + i] = data[i];
    }

    return send(screen, ccData);
  }

  public boolean sendText(
          int screen,
          int window,
          byte[] stringData,
          int alignment,
          CenterMFontSize fontSize,
          Color fontColor) {
    // Two input bytes per cell, and an odd trailing byte is dropped by the integer division: 8
    // bytes give 6 + 5*3 = 21 bytes.
    byte[] data = new byte[6 + (stringData.length / 2 + 1) * 3];
    data[0] = (byte) window;
    data[1] = 0;
    data[2] = (byte) alignment;
    data[3] = 1;
    data[4] = 0;
    data[5] = 0;
    byte color = 0;

    if (Color.RED.equals(fontColor)) {
      color = 0x10;
    } else if (Color.GREEN.equals(fontColor)) {
      color = 0x20;
    } else if (Color.BLUE.equals(fontColor)) {
      color = 0x40;
    } else if (fontColor.getBlue() < fontColor.getRed()
            && fontColor.getRed() == fontColor.getGreen()) {
      color = 0x30;
    } else if (fontColor.getGreen() < fontColor.getRed()
            && fontColor.getRed() == fontColor.getBlue()) {
      color = 0x50;
    } else if (fontColor.getRed() < fontColor.getGreen()
            && fontColor.getGreen() == fontColor.getBlue()) {
      color = 0x60;
    } else if (fontColor.getRed() == fontColor.getGreen()
            && fontColor.getGreen() == fontColor.getBlue()) {
      color = 0x70;
    }
    byte style = (byte) (color + fontSize.ordinal());

    // two bytes per character
    for (int i = 0; i < stringData.length / 2; i++) {
      data[6 + i * 3 + 0] = style;
      data[6 + i * 3 + 1] = stringData[i * 2];
      data[6 + i * 3 + 2] = stringData[i * 2 + 1];
    }
    data[data.length - 3] = 0;
    data[data.length - 2] = 0;
    data[data.length - 1] = 0;

    byte[] ccData = new byte[1 + data.length];
    ccData[0] = CenterMAction.TEXT_TO_WINDOW.data;
    for (int i = 0; i < data.length; i++) {
      ccData[1 + i] = data[i];
    }

    return send(screen, ccData);
  }

  public boolean sendText(
          int screen,
          int window,
          String string,
          int alignment,
          Point loc,
          Dimension size,
          CenterMFontSize fontSize,
          int fontStyle,
          Color fontColor) {
    // 15 header bytes, the raw string bytes and one zero byte: "AB" gives 18 bytes, and 19 with
    // the action code.
    byte[] data = new byte[15 + string.getBytes().length + 1];
    data[0] = (byte) window;
    data[1] = 1;
    data[2] = (byte) alignment;
    // Position and size are written high byte first, so x = 300 gives 1, 44.
    data[3] = (byte) (loc.x / 256);
    data[4] = (byte) (loc.x % 256);
    data[5] = (byte) (loc.y / 256);
    data[6] = (byte) (loc.y % 256);
    data[7] = (byte) (size.width / 256);
    data[8] = (byte) (size.width % 256);
    data[9] = (byte) (size.height / 256);
    data[10] = (byte) (size.height % 256);
    // Only the low four bits of each are kept: ordinal 3 with style 2 gives 0x23.
    data[11] = (byte) (fontSize.ordinal() & 15);
    data[11] += (byte) ((fontStyle & 15) * 16);
    // This command takes the full RGB colour instead of the colour bits used by the cell-based
    // sendText methods.
    data[12] = (byte) fontColor.getRed();
    data[13] = (byte) fontColor.getGreen();
    data[14] = (byte) fontColor.getBlue();
    byte[] stringData = string.getBytes();
    for (int i = 0; i < stringData.length; i++) {
      data[15 + i] = stringData[i];
    }
    data[data.length - 1] = 0;

    byte[] ccData = new byte[1 + data.length];
    ccData[0] = CenterMAction.STATIC_TEXT_TO_WINDOW.data;
    for (int i = 0; i < data.length; i++) {
      ccData[1 + i] = data[i];
    }

    return send(screen, ccData);
  }

  private boolean send(int screen, byte[] ccData) {
    // Control frame: a 9-byte header, the payload and 2 checksum bytes; a 28-byte payload gives 39
    // bytes with length bytes 28, 0.
    byte[] controlData = new byte[11 + ccData.length];
    controlData[0] = 0x68;
    controlData[1] = 0x32;
    controlData[2] = (byte) screen;
    controlData[3] = 0x7B;
    controlData[4] = checkReply ? (byte) 1 : (byte) 0;
    controlData[5] = (byte) (ccData.length % 256);
    controlData[6] = (byte) (ccData.length / 256);
    controlData[7] = 0;
    controlData[8] = 0;

    for (int i = 0; i < ccData.length; i++) {
      controlData[9 + i] = ccData[i];
    }

    // Java bytes are signed, so 0x80 to 0xFF add negative values; a lone 0xFF adds -1 and masks to
    // 0xFFFF rather than 0x00FF.
    int checkSum = 0;
    for (int i = 0; i < controlData.length - 2; i++) {
      checkSum += controlData[i];
    }
    checkSum = checkSum & 0xFFFF;
    // The checksum is written low byte first, after every other control byte, because it covers
    // all of them.
    controlData[controlData.length - 2] = (byte) (checkSum % 256);
    controlData[controlData.length - 1] = (byte) (checkSum / 256);

    // Outer frame: the idCode, the control length low byte first and two zero bytes, so a 39-byte
    // control frame becomes 47 bytes.
    byte[] sendData = new byte[8 + controlData.length];
    sendData[0] = idCode[0];
    sendData[1] = idCode[1];
    sendData[2] = idCode[2];
    sendData[3] = idCode[3];
    sendData[4] = (byte) (controlData.length % 256);
    sendData[5] = (byte) (controlData.length / 256);
    sendData[6] = 0;
    sendData[7] = 0;

    for (int i = 0; i < controlData.length; i++) {
      sendData[8 + i] = controlData[i];
    }

    // A throwing txData gets one reopen and retry; a second exception yields false.
    if (!isClosing) {
      try {
        return txData(sendData);
      } catch (Exception e) {
        try {
          port.reOpenPort();
          return txData(sendData);
        } catch (Exception e1) {
          return false;
        }
      }
    } else {
      return false;
    }
  }

 /**
  * Synchronized so frames from several threads do not interleave and receData belongs to one
  * exchange; clearing rx and receData first drops stale replies.
  */
 synchronized private boolean txData(byte[] sendData) throws Exception {
    if (checkReply) {
      port.addDataPortListener((DataPortListener) this);
    } else {
      port.removeDataPortListener((DataPortListener) this);
    }
    port.clearRx();
    receData = null;

    debug.setMainProcess("CenterM @ " + port.getPortInfo());
    debug.log(9, "tx", StringTool.getHexString(sendData));
    if (port.txData(sendData) && port.flush()) {
      if (checkReply) {
        // Polls every 10 ms until a reply appears or the polls run out.
        for (int retry = sentSlient / 10; retry > 0; retry--) {
          if (null != receData) {
            break;
          }
          try {
            Thread.sleep(10);
          } catch (Exception ex) {
          }
        }
        // A reply needs at least 13 values and value 12 is the status, zero meaning success; a
        // timeout returns false rather than throwing, so send does not reopen the port.
        if (null == receData || receData.length < 13) {
          return false;
        } else {
          return receData[12] == 0;
        }
      } else {
        // Without replies, waiting sentSlient milliseconds paces consecutive frames and success is
        // assumed.
        try {
          Thread.sleep(sentSlient);
        } catch (Exception ex) {
        }
        return true;
      }
    } else {
      throw new Exception("send failed");
    }
  }

  @Override
  public void notifyDataAvailable(InetSocketAddress addr) {
    try {
      // Waits until at least 19 bytes are buffered, then reads everything available as one reply.
      if (port.length() >= 19) {
        int[] data = port.rxData(port.length());
        if (null != data) {
          debug.log(9, "rx", StringTool.getHexString(data));
          receData = data;
        }
      }
    } catch (Exception e) {
      // Errors are only printed; receData stays null and txData times out.
      e.printStackTrace();
    }
  }//notifyDataAvailable

  @Override
  public void notifyTcpConnected(InetAddress addr) {
  }//notifyTcpConnected

  @Override
  public void notifyTcpDisconnected(InetAddress addr) {
  }//notifyTcpDisconnected

  @Override
  public void notifyCommunicationError() {
  }//notifyCommunicationError

  /**
   * Demo that opens a TCP client port. Every two seconds it sends the raw bytes of db/led.txt to
   * window 0 as two-byte cells in green and a fixed plate string to window 1 in white.
   */
  public static void main(String[] args) {
    try {
      DebugItem.DATAPORT.setShowLevel(9);
      DataPort port = new DataPort("CenterM LED");
      port.openPort("tcpclient-192.168.15.173:5200");
      final CenterMProtocol led = new CenterMProtocol(port);

      final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
      final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yy");
      int counter = 0;

      new Thread() {
        @Override
        public void run() {
          while (true) {
            try {
              byte[] start
                      = {
                        (byte) 0xA4, (byte) 0xA4, (byte) 0xA4, (byte) 0xE5,
                        (byte) 0xB4, (byte) 0xFA, (byte) 0xB8, (byte) 0xD5
                      };

              // The whole file is read as raw bytes, and sendText pairs them into two-byte
              // characters.
              RandomAccessFile raf = new RandomAccessFile(new File("db", "led.txt"), "r");
              byte[] data = new byte[(int) raf.length()];
              raf.readFully(data);
              System.out.println(StringTool.getHexString(data));
              System.out.println(new String(data));
              led.sendText(1, 0, data, 1, CenterMFontSize.FONT_SIZE_24, Color.green);
              led.sendText(1, 1, "AB1234", 1, CenterMFontSize.FONT_SIZE_24, Color.white);

              sleep(2000);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }//run
      }.start();

      // Keeps the main thread alive so the sender thread keeps running; any setup error is printed
      // and the process exits.
      while (true) {
        Thread.sleep(2000);
      }
    } catch (Exception e) {
      e.printStackTrace();
      System.exit(0);
    }

  }
}//CenterMProtocol
