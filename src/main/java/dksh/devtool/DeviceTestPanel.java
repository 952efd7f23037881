/*
 * Picks one driver from the type's catalogue, or from the exact type for the LCD screens and the
 * sensor, and opens it in the constructor. It also adds the buttons that driver supports, and each
 * button's text is the command actionPerformed dispatches on. Driver events come in through the
 * listener methods and, like button results, go to log. log writes to the debug log and appends a
 * timestamped line to the report on the event thread. At most one driver field is set, and close()
 * releases whichever one was opened.
 */
package dksh.devtool;

import dksh.DeviceCatalogue;
import dksh.DeviceType;
import dksh.card.CardEvent;
import dksh.card.CardReader;
import dksh.card.CardReaderListener;
import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.io.IOBoard;
import dksh.io.IOBoardEvent;
import dksh.io.IOBoardListener;
import dksh.lcdscreen.LcdScreen;
import dksh.printer.Printer;
import dksh.printer.PrinterEvent;
import dksh.printer.PrinterListener;
import dksh.sensor.SensorEvent;
import dksh.sensor.SensorListener;
import dksh.sensor.SensorManager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Tests one device of a DeviceType on a data port string: the device is opened through its own
 * class (CardReader, IOBoard, Printer, LcdScreen, SensorManager) and what it reports is listed.
 * Devices without a driver class (key pads, keyboards, cash drawer) are tried by typing into the
 * input field.
 */
public class DeviceTestPanel extends JPanel implements ActionListener, CardReaderListener, IOBoardListener,
		PrinterListener, SensorListener {

	private final Debug debug = new Debug(DebugItem.GENERAL, "DeviceTest");
	/**
	 * This format object is used only in log's posted Runnable and in actionPerformed, both of
	 * which run on the event thread.
	 */
	private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
	final DeviceType type;
	final JTextArea report = new JTextArea(15, 40);
	final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 3, 3));
	final JTextField input = new JTextField(30);
	/**
	 * Driver fields: at most one is non-null, matching the constructor branch taken. The others
	 * stay null, and close() skips them.
	 */
	CardReader reader;
	IOBoard board;
	Printer printer;
	LcdScreen lcd;
	SensorManager sensors;

	/**
	 * Declared to throw, so an exception while opening a driver leaves no panel. An empty
	 * dataportString drops the " @ port" part of the title.
	 */
	public DeviceTestPanel(DeviceToolAction action, DeviceType type, String dataportString) throws Exception {
		super(new BorderLayout(5, 5));
		this.type = type;
		report.setEditable(false);
		add(new JLabel(type.getTag() + ("".equals(dataportString) ? "" : " @ " + dataportString), JLabel.CENTER),
				BorderLayout.NORTH);
		add(new JScrollPane(report), BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);

		DeviceCatalogue catalogue = type.getCatalogue();
		if (catalogue == DeviceCatalogue.CARD_READER || catalogue == DeviceCatalogue.CARD_DISPENSER) {
			// Card readers and card dispensers share one CardReader. The dispenser only adds the
			// Dispense button.
			reader = new CardReader(1, type, dataportString, "");
			reader.addCardReaderListener(this);
			reader.init();
			addButton("Start Poll");
			addButton("Stop Poll");
			if (catalogue == DeviceCatalogue.CARD_DISPENSER) {
				addButton("Dispense");
			}
		} else if (catalogue == DeviceCatalogue.CONTROL) {
			board = new IOBoard();
			board.addIOBoardListener(this);
			board.init();
			addButton("Barrier Up");
			addButton("Barrier Down");
			addButton("Monitor");
		} else if (catalogue == DeviceCatalogue.PRINTER) {
			// A printer type that is enabled by default is opened without the data port string.
			// Any other printer type is opened on it.
			printer = type.isDefaultEnabled() ? new Printer(type) : new Printer(type, dataportString);
			printer.addPrinterListener(this);
			addButton("Print Test");
		} else if (type == DeviceType.LCD_SCREEN_TEXT_4 || type == DeviceType.LCD_SCREEN_WD304) {
			lcd = new LcdScreen(type, dataportString);
			// The init result is only logged, so a screen that reports failure still gets its
			// buttons.
			log("init : " + lcd.init());
			buttons.add(input);
			addButton("Show Text");
			addButton("Clear");
		} else if (type == DeviceType.SONBEST_SENSOR) {
			sensors = new SensorManager();
			sensors.addSensor(type, dataportString, 1000);
			sensors.addSensorListener(this);
			sensors.init();
		} else {
			// A device with no driver here is tried as keyboard input. Each typed character is
			// logged with its code, e.g. typing A logs "key : 65 'A'".
			log("Type or swipe on the device : its input is listed here.");
			buttons.add(input);
			input.addKeyListener(new KeyAdapter() {
				@Override
				public void keyTyped(KeyEvent ke) {
					log("key : " + (int) ke.getKeyChar() + " '" + ke.getKeyChar() + "'");
				}
			});
		}
	}

	private void addButton(String text) {
		JButton button = new JButton(text);
		button.addActionListener(this);
		buttons.add(button);
	}

	/**
	 * Can be called from driver threads. The text reaches the debug log at once, the append is
	 * posted to the event thread, and the caret then moves to the end so the latest line stays in
	 * view.
	 */
	void log(final String text) {
		debug.log(8, type.getTag(), text);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				report.append(timeFormat.format(new Date()) + "  " + text + "\n");
				report.setCaretPosition(report.getDocument().getLength());
			}
		});
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		// Button texts are the commands. Each one is only added in the branch that sets its
		// driver, so the field it uses is non-null. Any exception is logged as "<cmd> failed :
		// ..." instead of reaching Swing.
		String cmd = ae.getActionCommand();
		try {
			if ("Start Poll".equals(cmd)) {
				reader.startPoll();
			} else if ("Stop Poll".equals(cmd)) {
				reader.stopPoll();
			} else if ("Dispense".equals(cmd)) {
				reader.startDispense(null);
			} else if ("Barrier Up".equals(cmd)) {
				log("barrier up : " + board.barrierUp(false));
			} else if ("Barrier Down".equals(cmd)) {
				log("barrier down : " + board.barrierDown());
			} else if ("Monitor".equals(cmd)) {
				board.startMonitor();
			} else if ("Print Test".equals(cmd)) {
				printer.println(type.getTag() + " test print");
				printer.println(timeFormat.format(new Date()));
				printer.cut();
				log("printed");
			} else if ("Show Text".equals(cmd)) {
				log("text : " + lcd.setText(0, input.getText(), 0));
			} else if ("Clear".equals(cmd)) {
				log("clear : " + lcd.clear());
			}
		} catch (Exception e) {
			log(cmd + " failed : " + e);
		}
	}

	public void close() {
		try {
			// Only the driver that was opened is non-null, so the null checks leave just one close
			// to run.
			if (null != reader) reader.close();
			if (null != board) board.close();
			if (null != printer) printer.close();
			if (null != lcd) lcd.close();
			if (null != sensors) sensors.close();
		} catch (Exception e) {
			debug.log(e);
		}
	}

	@Override
	public void cardActionPerformed(CardEvent ce) {
		// Logs task, event, card type and error code, plus the card when the event carries one.
		log(ce.taskType + " " + ce.eventType + " " + ce.cardType + " error:" + ce.errorCode
				+ (null == ce.card ? "" : " card:" + ce.card));
	}

	@Override
	public void ioStatusChanged(IOBoardEvent ioe) {
		log(ioe.getSourceString() + " " + ioe.triggerType);
	}

	@Override
	public void printerStatusChanged(PrinterEvent e) {
		log(e.getEventType() + " online:" + e.isPrinterOnline() + " abnormal:" + e.isAbnormal());
	}

	@Override
	public void valueChanged(SensorEvent e) {
		log("values : " + e.getValues());
	}

}
