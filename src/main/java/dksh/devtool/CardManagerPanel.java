/*
 * Scrollable editor that shows one CardReaderPanel per configured reader, with Add and Save
 * buttons below the list. On construction it reads the encoded config file and builds a panel for
 * each Reader element inside the CardReaderManager element. Each panel is given this editor and
 * its list position. Every change to the readers list must be followed by refresh, which rebuilds
 * the whole view from the list.
 */
package dksh.devtool;

import dksh.card.CardReaderManager;
import dksh.guitool.BorderTool;
import dksh.util.FileOperation;
import dksh.util.Xml;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

public class CardManagerPanel extends JScrollPane implements ActionListener, MouseWheelListener {

	JPanel readerPanel = new JPanel();
	/**
	 * Order matters: a panel's index is its position here, given at creation and reset by remove.
	 */
	ArrayList<CardReaderPanel> readers = new ArrayList<CardReaderPanel>();
	final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER,30,0));
	final JButton addReader = new JButton("Add");
	final JButton saveReader = new JButton("Save");

	public CardManagerPanel() {
		super(null, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		
		// Built before the config is read, so the buttons appear even when loading returns early
		// or fails.
		buildPanel();
		setViewportView(readerPanel);
		addMouseWheelListener(this);
		
		try {
			if(!CardReaderManager.ENCODED_CONFIG.exists()) {
				return;//No config file
			}
		
			// The same key byte is passed when saving, so a file written by Save is the one read
			// back here.
			String data = Xml.readEncoded(CardReaderManager.ENCODED_CONFIG, (byte)0xCD);
		
			if(null == data || "".equals(data)) {
				return;
			}
			
			data = Xml.get(data, "CardReaderManager");
		
			if(null != data && !"".equals(data)) {
					ArrayList<String> readerConfig = Xml.get(data, "Reader", -1);
					for(String config : readerConfig) {
						try {
							// A reader whose config fails to build is skipped silently;
							// readers.size() is read before each add, so indexes stay contiguous
							// even after a skip.
							readers.add(new CardReaderPanel(this, readers.size(), config));
						}catch(Exception e) {
						}	
					}
					refresh();
			}
			
		}catch(Exception e) {
			// A failure while reading or parsing the file ends loading with an error dialog; the
			// editor stays usable.
			JOptionPane.showMessageDialog(this, "Fail to load Config.\nException : "+e.getMessage(), "Card Reader Manager", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	private void buildPanel() {
		addReader.setToolTipText("Add CardReader");
		buttonPanel.add(addReader);
		saveReader.setToolTipText("Save CardReader Config");
		buttonPanel.add(saveReader);
		
		readerPanel.setBorder(new EmptyBorder(2,0,10,0));

		refresh();
		
		addReader.addActionListener(this);
		saveReader.addActionListener(this);
	}
	
	public void refresh() {
		// The box is rebuilt from scratch on each call, and buttonPanel is added last, so the
		// buttons always sit below the last reader.
		readerPanel.removeAll();
		
		Box readerBox = Box.createVerticalBox();
		for(CardReaderPanel reader : readers) {
			readerBox.add(reader);
			readerBox.add(Box.createVerticalStrut(5));
		}
		readerBox.add(buttonPanel);
			
		readerPanel.add(BorderTool.getFixedSizeItem(readerBox));
		validate();
		repaint();
	}
	
	/**
	 * For example, removing index 1 from three readers leaves two, renumbered 0 and 1 so each
	 * index again matches its list position.
	 */
	public synchronized void remove(int index) {
		CardReaderPanel reader = readers.remove(index);
		reader = null;
		readers.trimToSize();
		for(int i = 0; i < readers.size(); i++) {
			readers.get(i).renewIndex(i);
		}
		refresh();
	}

	public void mouseWheelMoved(MouseWheelEvent mwe) {
		JScrollBar bar = getVerticalScrollBar();
		// Each notch moves 50 pixels in the wheel direction, less one: value 100 with rotation 1
		// gives 149.
		bar.setValue(bar.getValue() + 50 * mwe.getWheelRotation() - 1);
	}
	
	public void actionPerformed(ActionEvent ae) {
		if(addReader.equals(ae.getSource())) {
			readers.add(new CardReaderPanel(this, readers.size()));
			refresh();
		}else if(saveReader.equals(ae.getSource())) {
			// Readers are saved in list order, so reloading restores the displayed order.
			String config = "";
			for(CardReaderPanel reader : readers) {
				config += Xml.add(reader.getXmlString(), "Reader");
			}
			config = Xml.add(config+"\r\n", "CardReaderManager");
			try {
				FileOperation.writeEncodedFile(CardReaderManager.ENCODED_CONFIG, config, (byte)0xCD);
				JOptionPane.showMessageDialog(this, "Config file saved successfully.", "Card Reader Manager", JOptionPane.INFORMATION_MESSAGE);
			}catch(Exception e) {
				JOptionPane.showMessageDialog(this, "Fail to save Config.\nException : "+e.getMessage(), "Card Reader Manager", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
}
