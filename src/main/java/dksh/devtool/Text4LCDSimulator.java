package dksh.devtool;

import dksh.dataport.DataPort;
import dksh.dataport.DataPortException;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Title: A simulation tool for Displaying text message on 4 lines LCD display
 *
 */
public class Text4LCDSimulator extends JPanel {

	final DataPort port;
	boolean killed = false;

	final Thread readingThread;

	/**
	 * Start text shown on each of the four lines, restored by the 0x2335 command.
	 */
	static final String[] startStr = { "    示範電子", "  演示公司", "      ACME", "  DEMO CO LTD" };
	static final Color ON_COLOR = new Color(0, 0, 255);
	static final Color ON_WORD = Color.WHITE;
	static final Color OFF_COLOR = new Color(30, 30, 75);
	static final Color OFF_WORD = new Color(75, 75, 75);

	final JLabel[] lines = new JLabel[startStr.length];
	/**
	 * One buffer per line, always padded or cut to 16 display columns by adjustLength.
	 */
	final StringBuffer[] bufs = new StringBuffer[startStr.length];

	/**
	 * create LCD simulator,<br>
	 * like Graphic LCD Simulator, this simulator accepts 2 types of messages.
	 * <br>
	 * Type1 - Simple text will be be shown at one of 4 text lines, for each
	 * text line, it should be no more than 16 chars<br>
	 * Type2 - control characters will be used to do special control to the LCD,
	 * the format of a control character is 0x23 followed by one command byte<br>
	 * the control byte is :<br>
	 * for example,<br>
	 * 0x2335 should set LCD to Normal State(BLUE) and restore the start text<br>
	 * 0x2336 should set LCD to Dim State(GRAY)<br>
	 * 0x2337 should set LCD to ALL ON<br>
	 * 0x2330 should clear all lines<br>
	 * 0x2331 - 0x2334 select line 1 - 4 for the following text<br>
	 * 
	 * @param params
	 * @throws DataPortException
	 */
	public Text4LCDSimulator(String params) throws DataPortException {

		super(new GridLayout(4, 1, 0, 0));

		port = new DataPort("Text4LCDSimulator");

		port.openPort(params);

		for (int i = 0; i < lines.length; i++) {
			bufs[i] = new StringBuffer(startStr[i]);
			adjustLength(i);
			lines[i] = new JLabel(bufs[i].toString(), JLabel.CENTER);
			lines[i].setFont(new Font("Monospaced", Font.PLAIN, 55));
			lines[i].setOpaque(true);
			lines[i].setBackground(ON_COLOR);
			lines[i].setForeground(ON_WORD);
			add(lines[i]);
		}

		// 50px border
		setBorder(new EmptyBorder(50, 50, 50, 50));

		readingThread = new Thread("LCD Simulator Reading Thread") {
			public void run() {
				// buf collects the text for the selected line since the last line-select command;
				// pointer is the selected line, 0 to 3.
				String buf = "";
				int pointer = 0;
				while (!killed) {
					try {
						// check 2 bytes command
						if (port.length() >= 2) {
							// check 0x2330 command, clear all lines
							if ("2330".equals(port.previewHex(2))) {
								port.rxData(2);
								// clear text
								for (int i = 0; i < lines.length; i++) {
									bufs[i] = new StringBuffer("");
									adjustLength(i);
									lines[i].setText(bufs[i].toString());
								}
							}
							// check 0x2331 command, select line 1
							else if ("2331".equals(port.previewHex(2))) {
								port.rxData(2);
								buf = "";
								pointer = 0;
							}
							// check 0x2332 command, select line 2
							else if ("2332".equals(port.previewHex(2))) {
								port.rxData(2);
								buf = "";
								pointer = 1;
							}
							// check 0x2333 command, select line 3
							else if ("2333".equals(port.previewHex(2))) {
								port.rxData(2);
								buf = "";
								pointer = 2;
							}
							// check 0x2334 command, select line 4
							else if ("2334".equals(port.previewHex(2))) {
								port.rxData(2);
								buf = "";
								pointer = 3;
							}
							// check 0x2335 command, Normal State
							else if ("2335".equals(port.previewHex(2))) {
								port.rxData(2);
								for (int i = 0; i < lines.length; i++) {
									bufs[i] = new StringBuffer(startStr[i]);
									adjustLength(i);
									lines[i].setText(bufs[i].toString());
									lines[i].setBackground(ON_COLOR);
									lines[i].setForeground(ON_WORD);
								}
							}
							// check 0x2336 command, Dim State
							else if ("2336".equals(port.previewHex(2))) {
								port.rxData(2);
								for (int i = 0; i < lines.length; i++) {
									lines[i].setBackground(OFF_COLOR);
									lines[i].setForeground(OFF_WORD);
								}
							}
							// check 0x2337 command, ALL ON
							else if ("2337".equals(port.previewHex(2))) {
								port.rxData(2);
								for (int i = 0; i < lines.length; i++) {
									lines[i].setBackground(ON_COLOR);
									lines[i].setForeground(ON_WORD);
								}
							}
							// skip all incoming data start with 0x23
							else if ("23".equals(port.previewHex(1))) {
								port.rxData(2);
							}
						}

						if (port.length() >= 1) {
							// A lone 0x23 waiting for its command byte is left in place so the
							// next pass can read it as a 2-byte command.
							if (!"23".equals(port.previewHex(1))) {
								// Each character is added to the line's text, and the whole line
								// is refitted to 16 columns on each step.
								buf = buf + port.rxChar();
								bufs[pointer] = new StringBuffer(buf);
								adjustLength(pointer);
								lines[pointer].setText(bufs[pointer].toString());
							}
						} else {
							// Sleeps only when nothing is waiting, so a burst of data is read
							// without delay.
							sleep(10);
						}
					} catch (Exception exception) {
						// ignore all exception
					}
				}
			}
		};
		readingThread.start();
	}

	/**
	 * Fits the line to 16 display columns: a wide character (beyond 0xFF, such as Chinese) counts
	 * as two columns, a one-byte character (as read from the port) as one, and any shortfall is
	 * padded with spaces. With "ACME" (4 columns), 12 spaces are added.
	 */
	private void adjustLength(int index) {
		int count = 0;
		int chinese = 0;

		bufs[index].trimToSize();
		char[] messageData = bufs[index].toString().toCharArray();

		for (int i = 0; i < messageData.length; i++) {
			if (messageData[i] > 0xFF) {
				count += 2;
				chinese++;
			} else
				count++;

			if (count >= 16) {
				bufs[index].delete(i + 1, bufs[index].length());
				break;
			}
		}
		for (int i = 0; i < 16 - count; i++) {
			bufs[index].append(" ");
		}
	}

	public void close() {
		killed = true;
		// The interrupt wakes the thread from its 10 ms sleep, and join waits at most 100 ms
		// before the port is closed.
		readingThread.interrupt();
		try {
			readingThread.join(100);
		} catch (Exception e) {
			// ignore all exception
		}
		port.closePort();
	}
}
