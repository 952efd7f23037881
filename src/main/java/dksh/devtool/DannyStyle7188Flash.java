/*
 * Panel for reading, writing, erasing and dumping device flash over a DS7188Port. The buttons only
 * forward clicks to the listener given to the constructor; control returns through the setter
 * methods. setReadMode and setWriteMode arm a pending operation. When setReadPos or setWritePos is
 * then called, the panel sends the matching FLASH_READ_DATA or FLASH_WRITE_DATA command. In dump
 * mode, each block passed to setDumpData is appended to the hex and ASCII views, and the next
 * block is requested until 256 blocks are shown.
 */
package dksh.devtool;

import dksh.debug.Debug;
import dksh.ds7188.DS7188ControlMessage;
import dksh.ds7188.DS7188Port;
import dksh.ds7188.SystemCommand;
import dksh.guitool.BorderTool;
import dksh.guitool.ChangeCursor;
import dksh.guitool.JIntegerChooser;
import dksh.guitool.ToolTipTool;
import dksh.util.ClipboardTool;
import dksh.util.StringTool;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.TitledBorder;

public class DannyStyle7188Flash extends JPanel {

	JTextArea hexDump;
	JTextArea asciiDump;
	ClipboardTool clipTool = new ClipboardTool();
	JComboBox segment = new JComboBox();
	JButton read = new JButton("Read");
	JButton write = new JButton("Write");
	JButton erase = new JButton("All Segments");
	JButton dump = new JButton("Dump");
	
	JIntegerChooser readPos, writePos, readLen;
	JTextField writeData;
	
	TitledBorder tb = new TitledBorder("Memory Dump");
	
	/**
	 * readMode 0 is idle, 1 is a single read and 2 is a full dump; writeMode 1 means a write is
	 * pending; dumpCount counts 256-byte blocks already shown.
	 */
	int readMode = 0, writeMode = 0, dumpCount = 0;
	
	static String hexdummy, asciidummy;

	public DannyStyle7188Flash(int flashSize, ActionListener action) {
		dump.setEnabled(false);
		
		// One combo entry is added per 64 KB of flash, starting at segment 0xE000 and stepping
		// down 0x1000 each time. A remainder under 64 KB still gets an entry. For example, a
		// flashSize of 128 KB gives 0xE000 = 0 - 65535 and 0xD000 = 65536 - 131071.
		int firstSeg = 0xE000, i, index = 0;
		String tip = "<html>";
		String addr;
		for(i = flashSize; i > 0; i -= 64*1024) {
			addr = "0x"+StringTool.adjustLength(""+Integer.toHexString(firstSeg).toUpperCase(), 4, "head", "0");
			this.segment.addItem(addr);
			tip += addr+" = "+index+" - ";
			firstSeg -= 4096;
			index += 64*1024;
			tip += (index-1)+"<br>";
		}
		tip += "</html>";
		segment.setToolTipText(tip);
		
		ToolTipTool.setImmediateToolTip(segment);
		ToolTipTool.setForeverToolTip(segment);
		
		hexDump = new JTextArea() {
			// Moves the caret past the appended text so the view follows new output; a failed
			// caret move is ignored.
			public void append(String text) {
				super.append(text);
				try {
					setCaretPosition(getCaretPosition() + text.length());
				} catch (Exception e) {
				}
			}
		};
		hexDump.setEditable(false);
		hexDump.setFont(new Font("DialogInput",Font.PLAIN,10));
		this.clipTool.addTextComponent(hexDump);
		
		asciiDump = new JTextArea() {
			public void append(String text) {
				super.append(text);
				try {
					setCaretPosition(getCaretPosition() + text.length());
				} catch (Exception e) {
				}
			}
		};
		asciiDump.setEditable(false);
		asciiDump.setFont(hexDump.getFont());
		this.clipTool.addTextComponent(asciiDump);
		
		final JPanel dumpPanel = new JPanel(new BorderLayout(0,0));
		dumpPanel.add(hexDump,BorderLayout.CENTER);
		dumpPanel.add(asciiDump,BorderLayout.EAST);
		
		final JScrollPane dumpScroll = new JScrollPane(dumpPanel,ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		dumpScroll.addMouseWheelListener(new MouseWheelListener(){
			public void mouseWheelMoved(MouseWheelEvent mwe) {
				JScrollBar bar = dumpScroll.getVerticalScrollBar();
				// Scrolls 100 pixels per notch, twice the step of the control column.
				bar.setValue(bar.getValue() + 100 * mwe.getWheelRotation() - 1);
			}
		});
		
		final JPanel dumpScrollPanel = new JPanel(new BorderLayout(0,0));
		dumpScrollPanel.add(dumpScroll);
		dumpScrollPanel.setBorder(tb);
		
		
		hexdummy = "";
		this.hexDump.setText(hexdummy);
		asciidummy = "";
		this.asciiDump.setText(asciidummy);
		dump.setEnabled(true);
		
		JPanel readSettingPanel = new JPanel(new GridLayout(2,1,3,3));
		// Positions span 0 to flashSize-1; read length runs from 1 to 256 bytes and defaults to
		// 10.
		readPos = new JIntegerChooser(0, 0, flashSize-1, 1);
		readSettingPanel.add(BorderTool.addTitledBorder(this.readPos, "Position"));
		readLen = new JIntegerChooser(10, 1, 256, 1);
		readSettingPanel.add(BorderTool.addTitledBorder(this.readLen, "Length"));
		JPanel readPanel = new JPanel(new BorderLayout(3,3));
		readPanel.add(readSettingPanel,BorderLayout.CENTER);
		readPanel.add(read,BorderLayout.SOUTH);
		readPanel.setPreferredSize(new Dimension(125,140));
		
		JPanel writeSettingPanel = new JPanel(new GridLayout(2,1,3,3));
		this.writePos = new JIntegerChooser(0, 0, flashSize-1, 1);
		writeSettingPanel.add(BorderTool.addTitledBorder(this.writePos, "Position"));
		this.writeData = new JTextField();
		this.clipTool.addTextComponent(this.writeData);
		writeSettingPanel.add(BorderTool.addTitledBorder(this.writeData, "Data"));
		JPanel writePanel = new JPanel(new BorderLayout(3,3));
		writePanel.add(writeSettingPanel,BorderLayout.CENTER);
		writePanel.add(write,BorderLayout.SOUTH);
		writePanel.setPreferredSize(new Dimension(125,140));
		
		JPanel erasePanel = new JPanel(new BorderLayout(3,3));
		erasePanel.add(erase,BorderLayout.CENTER);
		erasePanel.setPreferredSize(new Dimension(125,this.write.getPreferredSize().height));
		
		JPanel segPanel = new JPanel(new BorderLayout(3,3));
		segPanel.add(BorderTool.addTitledBorder(segment,"Segment ( 64KB )"), BorderLayout.CENTER);
		segPanel.add(dump, BorderLayout.SOUTH);
		segPanel.setPreferredSize(new Dimension(125,85));
		
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT,0,3));
		buttonPanel.setPreferredSize(new Dimension(125,525));
		buttonPanel.add(BorderTool.addTitledBorder(readPanel, "Read"));
		buttonPanel.add(BorderTool.addTitledBorder(writePanel, "Write"));
		buttonPanel.add(BorderTool.addTitledBorder(erasePanel, "Erase"));
		buttonPanel.add(BorderTool.addTitledBorder(segPanel, "Dump"));
		
		final JScrollPane buttonScroll = new JScrollPane(buttonPanel,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		buttonScroll.addMouseWheelListener(new MouseWheelListener(){
			public void mouseWheelMoved(MouseWheelEvent mwe) 
			{
				JScrollBar bar = buttonScroll.getVerticalScrollBar();
				bar.setValue(bar.getValue() + 50*mwe.getWheelRotation()-1);
			}
		});
		buttonScroll.setBorder(null);
		 
		this.setLayout(new BorderLayout(3,3));
		dumpScroll.setPreferredSize(new Dimension(440,200)); 
		this.add(dumpScrollPanel,BorderLayout.WEST);
		this.add(buttonScroll,BorderLayout.CENTER);
		// One listener receives the clicks of all four buttons and must tell them apart by source.
		this.erase.addActionListener(action);
		this.read.addActionListener(action);
		this.write.addActionListener(action);
		this.dump.addActionListener(action);
	}
	
	/**
	 * Enables or disables all nine inputs together; the read, write and dump paths below call it
	 * with false when they end or fail.
	 */
	public void setBusy(boolean busy) {
		segment.setEnabled(!busy);
		read.setEnabled(!busy);
		write.setEnabled(!busy);
		erase.setEnabled(!busy);
		dump.setEnabled(!busy);
		readPos.setEnabled(!busy);
		writePos.setEnabled(!busy);
		readLen.setEnabled(!busy);
		writeData.setEnabled(!busy);
	}
	
	public void setReadMode(int mode) {
		this.readMode = mode;
		// Any mode change restarts the block count; mode 2 also clears both views so a new dump
		// starts empty.
		dumpCount = 0;
		if(mode == 2) {
			this.hexDump.setText("");
			this.asciiDump.setText("");
		}
	}
	
	/**
	 * The given position is always shown first. Mode 1 is one-shot: it is cleared, readLen bytes
	 * are requested, and the controls come back whether or not the send works. Mode 2 requests the
	 * first 256-byte block and stays busy; here, only a failed send ends it.
	 */
	public void setReadPos(DS7188Port port, int position) {
		this.readPos.setValue(position);
		if(this.readMode == 1) {
			this.readMode = 0;
			try {
				port.sendMessage(new DS7188ControlMessage(
					SystemCommand.FLASH_READ_DATA, readLen.getValue()+""));
			}catch(Exception e) {
				JOptionPane.showMessageDialog(this, e.getMessage(), "Read Flash Content", JOptionPane.ERROR_MESSAGE);
			}
			setBusy(false);
			ChangeCursor.normal(this);
		}else if(this.readMode == 2) {
			try {
				port.sendMessage(new DS7188ControlMessage(
						SystemCommand.FLASH_READ_DATA, "256"));
			}catch(Exception e) {
				JOptionPane.showMessageDialog(this, e.getMessage(), "Memory Dump", JOptionPane.ERROR_MESSAGE);
				this.readMode = 0;
				setBusy(false);
				ChangeCursor.normal(this);
			}
		}
	}
	
	/**
	 * Formats one block as 16 bytes per line. Each line starts with an address of at least four
	 * hex digits plus a colon, computed as dumpCount*256 plus the offset. For example, dumpCount 2
	 * and i 16 give 528 = 0x210, shown as 0210:.
	 */
	public void setDumpData(DS7188Port port, String data) {
		String hexAppend = "", asciiAppend = "";
		String addr;
		
		for(int i = 0; i < data.length(); i++) {
			if((i % 16) == 0) {
				if(i != 0) {
					hexAppend += "\r\n";
					asciiAppend += "\r\n";
				}
				addr = Integer.toHexString(dumpCount*256+i).toUpperCase()+":";
				while(addr.length() < 5) {
					addr = "0" + addr;
				}
				hexAppend += addr;
			}
			hexAppend += StringTool.getHexString(data.charAt(i)) + " ";
			// Bytes 32 to 126 are shown as themselves and anything else as a dot, so both views
			// keep one character per byte.
			if(data.charAt(i) >= ' ' && data.charAt(i) <= 126) {
				asciiAppend += data.charAt(i);
			}else {
				asciiAppend += ".";
			}
		}
		hexAppend += "\r\n";
		asciiAppend += "\r\n";
		this.hexDump.append(hexAppend);
		this.asciiDump.append(asciiAppend);
		Thread.yield();
		
		dumpCount++;
		// After 256 blocks of 256 bytes, which is 64 KB, the dump stops and the controls return.
		// The position is then requested once, and a failure there is only logged.
		if(dumpCount >= 256) {
			this.readMode = 0;
			setBusy(false);
			ChangeCursor.normal(this);
			try {
				port.sendMessage(new DS7188ControlMessage(
						SystemCommand.FLASH_READ_POS));
			}catch(Exception e) {
				dksh.debug.Debug.setLog("7188",e);	
			}
		}else {
			// Otherwise the next block is requested, so each reply drives the next request.
			try {
				port.sendMessage(new DS7188ControlMessage(
						SystemCommand.FLASH_READ_DATA, "256"));
			}catch(Exception e) {
				JOptionPane.showMessageDialog(this, e.getMessage(), "Memory Dump", JOptionPane.ERROR_MESSAGE);
				this.readMode = 0;
				setBusy(false);
				ChangeCursor.normal(this);
			}
		}
	}

	public void setWriteMode(int mode) {
		this.writeMode = mode;
	}
	
	/**
	 * The mode is cleared before the Data text is sent, so a later position update does not send
	 * it again.
	 */
	public void setWritePos(DS7188Port port, int position) {
		this.writePos.setValue(position);
		if(this.writeMode == 1) {
			this.writeMode = 0;
			
			try {
				port.sendMessage(new DS7188ControlMessage(
					SystemCommand.FLASH_WRITE_DATA, this.writeData.getText()));
			}catch(Exception e) {
				JOptionPane.showMessageDialog(this, e.getMessage(), "Write Flash Content", JOptionPane.ERROR_MESSAGE);
			}
			setBusy(false);
			ChangeCursor.normal(this);
		}
	}
	
}
