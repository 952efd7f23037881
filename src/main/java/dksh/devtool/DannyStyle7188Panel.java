/*
 * Wraps one DS7188Port in a Swing panel, with an address and command row, the flash panel and a
 * read-only message log. Clicks arrive in actionPerformed and become control messages; flash read,
 * dump and write first set a mode on the flash panel and mark it busy. Replies arrive in
 * messageReceivedEvent, which logs each one and hands position and data replies back to the flash
 * panel according to those modes.
 */
package dksh.devtool;

import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.ds7188.DS7188ConnectionMessage;
import dksh.ds7188.DS7188ControlMessage;
import dksh.ds7188.DS7188Event;
import dksh.ds7188.DS7188Listener;
import dksh.ds7188.DS7188Message;
import dksh.ds7188.DS7188Port;
import dksh.ds7188.SystemCommand;
import dksh.guitool.ChangeCursor;
import dksh.guitool.JIpField;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Talks to a DannyStyle 7188 device on its DS7188Port: connects by IP, shows every message it
 * sends, sends custom commands and the output settings of DannyStyle7188Output, and reads, dumps
 * and writes its flash through DannyStyle7188Flash.
 */
public class DannyStyle7188Panel extends JPanel implements ActionListener, DS7188Listener {

	private final Debug debug = new Debug(DebugItem.DS7188, "7188 Panel");
	final DS7188Port port = new DS7188Port();
	final JIpField address = new JIpField("127.0.0.1");
	final JButton connect = new JButton("Connect");
	final JButton disconnect = new JButton("Disconnect");
	final JTextField command = new JTextField(6);
	final JButton send = new JButton("Send");
	final JButton output = new JButton("Output...");
	final JTextArea messages = new JTextArea(8, 40);
	final DannyStyle7188Output outputPanel = new DannyStyle7188Output();
	/**
	 * actionPerformed matches event sources against flash.read, dump, write and erase, so those
	 * buttons work only if the flash panel, given this panel here, reports their clicks to it.
	 */
	final DannyStyle7188Flash flash = new DannyStyle7188Flash(512 * 1024, this);

	public DannyStyle7188Panel() {
		super(new BorderLayout(5, 5));
		JPanel north = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 3));
		north.add(new JLabel("IP :"));
		north.add(address);
		north.add(connect);
		north.add(disconnect);
		north.add(new JLabel("Command :"));
		north.add(command);
		north.add(send);
		north.add(output);
		messages.setEditable(false);
		add(north, BorderLayout.NORTH);
		add(flash, BorderLayout.CENTER);
		add(new JScrollPane(messages), BorderLayout.SOUTH);
		connect.addActionListener(this);
		disconnect.addActionListener(this);
		send.addActionListener(this);
		output.addActionListener(this);
		// The listener is added before alive checking starts, so every port message from then on
		// reaches messageReceivedEvent.
		port.addDS7188Listener(this);
		port.autoCheckAlive();
	}

	private void show(final String text) {
		// Port events may come from other threads, so the append and the scroll to the newest line
		// are queued on the event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				messages.append(text + "\n");
				messages.setCaretPosition(messages.getDocument().getLength());
			}
		});
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		try {
			if (ae.getSource() == connect) {
				port.openPort(address.getText());
			} else if (ae.getSource() == disconnect) {
				port.closePort();
			} else if (ae.getSource() == send) {
				port.sendMessage(new DS7188ControlMessage(command.getText(), ""));
			} else if (ae.getSource() == output) {
				// 0 is OK_OPTION. The "O" parameters are the type index, the level index and the
				// period joined by commas, e.g. second type, first level and period 5 give
				// "1,0,5".
				if (0 == JOptionPane.showConfirmDialog(this, outputPanel, "Output", JOptionPane.OK_CANCEL_OPTION,
						JOptionPane.PLAIN_MESSAGE)) {
					port.sendMessage(new DS7188ControlMessage("O", outputPanel.outputType.getSelectedIndex() + ","
							+ outputPanel.outputLevel.getSelectedIndex() + "," + outputPanel.outputPeriod.getValue()));
				}
			} else if (ae.getSource() == flash.read) {
				// the device answers with its read position, then DannyStyle7188Flash asks for the data
				flash.setReadMode(1);
				flash.setBusy(true);
				ChangeCursor.busy(flash);
				port.sendMessage(new DS7188ControlMessage(SystemCommand.FLASH_READ_POS, flash.readPos.getValue() + ""));
			} else if (ae.getSource() == flash.dump) {
				flash.setReadMode(2);
				flash.setBusy(true);
				ChangeCursor.busy(flash);
				// A dump starts at the chosen segment times 64 KiB, e.g. segment 3 gives 196608.
				port.sendMessage(new DS7188ControlMessage(SystemCommand.FLASH_READ_POS,
						(flash.segment.getSelectedIndex() * 64 * 1024) + ""));
			} else if (ae.getSource() == flash.write) {
				// the device answers with its write position, then DannyStyle7188Flash sends the data
				flash.setWriteMode(1);
				flash.setBusy(true);
				ChangeCursor.busy(flash);
				port.sendMessage(new DS7188ControlMessage(SystemCommand.FLASH_WRITE_DATA, flash.writePos.getValue() + ""));
			} else if (ae.getSource() == flash.erase) {
				// Erase takes no parameter and leaves the busy state and cursor untouched.
				port.sendMessage(new DS7188ControlMessage(SystemCommand.FLASH_ERASE));
			}
		} catch (Exception e) {
			debug.log(e);
			// A failed send clears the busy state and cursor set above, so the flash panel is not
			// left marked busy.
			flash.setBusy(false);
			ChangeCursor.normal(flash);
			JOptionPane.showMessageDialog(this, e.getMessage(), "DannyStyle 7188", JOptionPane.ERROR_MESSAGE);
		}
	}

	@Override
	public void messageReceivedEvent(DS7188Event e) {
		DS7188Message msg = e.getMessage();
		if (msg instanceof DS7188ConnectionMessage) {
			// Connection messages only show their status and are never parsed as replies.
			show("Connection : " + ((DS7188ConnectionMessage) msg).getStatus());
			return;
		}
		String text = msg.toString();
		show(text);
		String sep = SystemCommand.SEPARATOR.getTag();
		try {
			// Each branch reads the value from the third character on, after the tag and separator
			// just matched. A read position reply is taken in any mode, data replies only in dump
			// mode 2, write positions only in write mode 1.
			if (text.startsWith(SystemCommand.FLASH_READ_POS.getTag() + sep)) {
				flash.setReadPos(port, Integer.parseInt(text.substring(2).trim()));
			} else if (text.startsWith(SystemCommand.FLASH_READ_DATA.getTag() + sep) && flash.readMode == 2) {
				flash.setDumpData(port, text.substring(2));
			} else if (text.startsWith(SystemCommand.FLASH_WRITE_DATA.getTag() + sep) && flash.writeMode == 1) {
				flash.setWritePos(port, Integer.parseInt(text.substring(2).trim()));
			}
		} catch (NumberFormatException nfe) {
			// A non-numeric position is only logged; the flash panel's busy state and cursor stay
			// as they were.
			debug.log(nfe);
		}
	}

}
