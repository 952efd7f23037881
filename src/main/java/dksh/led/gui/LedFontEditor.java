/*
 * Loads a bitmap LED font file into one editable pixel grid per character, and lets the user fix,
 * reload and write back glyphs or save one as an image. The constructor cuts the file into
 * equal-sized glyph records and builds a LedFontEditorPanel for each. It wraps each panel with its
 * zoom slider, and the list on the left picks which wrapper fills the center. Menu actions then
 * use the same index across the list model and the panel lists, reading edits back through getData
 * in list order when saving.
 */
package dksh.led.gui;

import dksh.guitool.BorderTool;
import dksh.guitool.ChangeCursor;
import dksh.guitool.FileChooserFileFilter;
import dksh.guitool.ImageTool;
import dksh.guitool.JCustomScrollPane;
import dksh.guitool.JMenuBarTool;
import dksh.util.StringTool;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class LedFontEditor extends JDialog implements ActionListener {
	/**
	 * Row 0 holds the File items. actionPerformed addresses them by their index in fileTitle (0,
	 * 1, 3, 4, 6), which relies on the null separator entries keeping their slots.
	 */
	JMenuItem[][] menuItem;
	static final String[] menuTitle = { "File" };
	static final int[] menuKey = { KeyEvent.VK_F };
	static final String[] fileTitle = { "Reload Word", "Reload All", null, "Save", "Save Image", null, "Exit" };
	/**
	 * Five mnemonics, one for each non-null title in fileTitle.
	 */
	static final int[] fileKey = { KeyEvent.VK_W, KeyEvent.VK_A, KeyEvent.VK_S, KeyEvent.VK_I, KeyEvent.VK_X };

	final File fontFile;
	final int fontWidth;
	final int fontHeight;
	final String fontTitle;
	/**
	 * panelList, ledPanels, panels and panels2 are appended together for each glyph, so one index
	 * names the same character in all four.
	 */
	DefaultListModel panelList = new DefaultListModel();
	JList panelsList = new JList(panelList);
	ArrayList<LedFontEditorPanel> ledPanels = new ArrayList<LedFontEditorPanel>();
	ArrayList<JPanel> panels = new ArrayList<JPanel>();
	ArrayList<JPanel> panels2 = new ArrayList<JPanel>();
	/**
	 * Wrapper currently shown in the center, or null before the first selection.
	 */
	JPanel panel = null;

	public LedFontEditor(Frame frame, File fontFile, String fontTitle, int fontWidth, int fontHeight, boolean chinese)
			throws FileNotFoundException {
		super(frame, "SuperCom Font Editor - " + fontTitle, true);
		this.fontFile = fontFile;
		this.fontWidth = fontWidth;
		this.fontHeight = fontHeight;
		this.fontTitle = fontTitle;

		menuItem = new JMenuItem[1][];
		this.menuItem[0] = JMenuBarTool.getItemArray(fileTitle, fileKey, this);
		this.setJMenuBar(JMenuBarTool.build(menuTitle, menuKey, menuItem));

		JScrollPane scroll = new JCustomScrollPane(this.panelsList);
		Dimension d = this.panelsList.getPreferredSize();
		d.width = 80;
		scroll.setPreferredSize(d);
		scroll.setViewportBorder(new LineBorder(Color.LIGHT_GRAY));
		this.add(BorderTool.addTitledBorder(scroll, "Character"), BorderLayout.WEST);
		// Swaps the center component for the selected glyph's wrapper. validate and repaint are
		// needed because children change after the dialog is laid out. An empty selection (-1)
		// leaves the current view alone.
		this.panelsList.addListSelectionListener(new ListSelectionListener() {
			@Override
			synchronized public void valueChanged(ListSelectionEvent e) {
				if (LedFontEditor.this.panelsList.getSelectedIndex() == -1) {
					return;
				}
				if (null != LedFontEditor.this.panel) {
					LedFontEditor.this.remove(LedFontEditor.this.panel);
					LedFontEditor.this.panel = null;
				}
				LedFontEditor.this.panel = LedFontEditor.this.panels2.get(LedFontEditor.this.panelsList
						.getSelectedIndex());
				LedFontEditor.this.add(LedFontEditor.this.panel, BorderLayout.CENTER);
				LedFontEditor.this.validate();
				LedFontEditor.this.repaint();
			}
		});

		char asciiPointer = 0;
		// Cell size shrinks for taller fonts so the grid fits: heights up to 16 get 30, 17 to 26
		// get 20, and anything above 26 gets 15.
		int usePixelSize = 30;
		if (fontHeight > 16) {
			usePixelSize = 20;
		}
		if (fontHeight > 26) {
			usePixelSize = 15;
		}
		// When chinese is true nothing is read, so the list stays empty.
		if (!chinese) {
			BufferedInputStream input = new BufferedInputStream(new FileInputStream(fontFile));
			// A glyph is stored column after column, each column taking ceil(height/8) bytes; a
			// font 7 wide and 12 high takes 2 * 7 = 14 bytes per glyph.
			int bytesToRead = fontHeight / 8 + (fontHeight % 8 > 0 ? 1 : 0);
			bytesToRead = bytesToRead * fontWidth;
			// A read error stops loading but keeps the glyphs already built.
			try {
				byte[] buffer = new byte[bytesToRead];
				// A short read ends the loop, so a partial record at the end of the file is
				// dropped.
				while (input.read(buffer) == bytesToRead) {
					String name = StringTool.getHexString(asciiPointer) + " " + asciiPointer;
					asciiPointer++;
					// asciiPointer counts records read. The 257th record (code 256) breaks out
					// before a panel is made, so at most 256 glyphs load, and the value 257 later
					// triggers the warning.
					if (asciiPointer > 256) {
						break;
					}
					LedFontEditorPanel ledpanel = new LedFontEditorPanel(fontWidth, fontHeight, buffer, usePixelSize);
					JPanel panel = new JPanel(new GridBagLayout());
					panel.add(ledpanel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
					JPanel panel2 = new JPanel(new BorderLayout(3, 3));
					panel2.add(BorderTool.addTitledBorder(new JCustomScrollPane(panel), name), BorderLayout.CENTER);
					panel2.add(BorderTool.addTitledBorder(ledpanel.getSlide(), "Zoom"), BorderLayout.EAST);
					this.panelList.addElement(name);
					this.ledPanels.add(ledpanel);
					this.panels.add(panel);
					this.panels2.add(panel2);
					// Each panel keeps the array it was given as its reload source, so the next
					// record needs a fresh buffer rather than overwriting this one.
					buffer = new byte[bytesToRead];
				}
			} catch (IOException ex) {
			}
			try {
				input.close();
			} catch (IOException ex) {
			}
		}

		this.setSize(800, 600);
		this.setLocationRelativeTo(frame);
		this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		this.setVisible(true);

		// Reached only once the modal dialog is hidden, since setVisible(true) on a modal dialog
		// blocks until then.
		if (!chinese && asciiPointer > 256) {
			JOptionPane.showMessageDialog(this, "Font Data over ASCII range skipped", "SuperCom Font Editor",
					JOptionPane.WARNING_MESSAGE);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() instanceof JMenuItem) {
			if (e.getSource().equals(this.menuItem[0][0])) {
				ChangeCursor.busy(this);
				int selected = this.panelsList.getSelectedIndex();
				if (selected != -1) {
					// Reverts the selected glyph to the bytes it was loaded with, dropping unsaved
					// edits.
					this.ledPanels.get(selected).reload();
				}
			} else if (e.getSource().equals(this.menuItem[0][1])) {
				ChangeCursor.busy(this);
				for (LedFontEditorPanel p : this.ledPanels) {
					p.reload();
				}
			} else if (e.getSource().equals(this.menuItem[0][3])) {
				// The folder is relative to the working directory, and the suggested name is the
				// source file's name.
				File ledFontFolder = new File("led", "_font");
				if (!ledFontFolder.exists()) {
					ledFontFolder.mkdirs();
				}
				JFileChooser chooser = new JFileChooser(ledFontFolder);
				chooser.setDialogTitle("Save SuperCom Font");
				chooser.setAcceptAllFileFilterUsed(false);
				chooser.setSelectedFile(new File(ledFontFolder, this.fontFile.getName()));
				chooser.addChoosableFileFilter(new FileChooserFileFilter(".FON", "Font"));
				if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
					return;
				}
				if (null == chooser.getSelectedFile()) {
					return;
				}
				this.getParent();

				try {
					ChangeCursor.busy(this);
					// Glyphs are written back-to-back in list order, using the same column layout
					// the constructor reads, so the saved file reopens with each character at the
					// same code.
					byte[][] data = new byte[this.ledPanels.size()][];
					for (int i = 0; i < this.ledPanels.size(); i++) {
						data[i] = this.ledPanels.get(i).getData();
					}
					File newFont = chooser.getSelectedFile();
					// Removing the existing file first matters because RandomAccessFile in "rw"
					// mode does not truncate, so a shorter font would otherwise keep old trailing
					// bytes.
					if (newFont.exists()) {
						newFont.delete();
					}
					if (null != newFont.getParentFile()) {
						newFont.getParentFile().mkdirs();
					}
					newFont.createNewFile();
					RandomAccessFile raf = new RandomAccessFile(newFont, "rw");
					for (int i = 0; i < data.length; i++) {
						raf.write(data[i]);
					}
					raf.close();
					ChangeCursor.normal(this);
				} catch (Exception ex) {
					ChangeCursor.normal(this);
					JOptionPane.showMessageDialog(this,
							"Error occurs : " + ex.getMessage(),
							"Save SuperCom Font",
							JOptionPane.ERROR_MESSAGE);
				}
			} else if (e.getSource().equals(this.menuItem[0][4])) {
				int index = this.panelsList.getSelectedIndex();
				if ((index == -1) || (null == this.ledPanels.get(index))) {
					return;
				}
				// Takes the first two characters of the list label, which begins with the hex form
				// of the code, for use in the suggested file name.
				String ascii = ((String) this.panelsList.getSelectedValue()).substring(0, 2);
				File ledFontFolder = new File("led", "_fontimg");
				if (!ledFontFolder.exists()) {
					ledFontFolder.mkdirs();
				}
				JFileChooser chooser = new JFileChooser(ledFontFolder);
				chooser.setDialogTitle("Save SuperCom Font Image");
				chooser.setAcceptAllFileFilterUsed(false);
				chooser.setSelectedFile(new File(ledFontFolder, this.fontTitle + "_" + ascii + "_"
						+ new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".jpg"));
				chooser.addChoosableFileFilter(new FileChooserFileFilter(".jpg", "Image"));
				if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
					return;
				}
				if (null == chooser.getSelectedFile()) {
					return;
				}

				try {
					ChangeCursor.busy(this);
					// A fresh panel built from the current bits at the default PIXEL_SIZE is
					// handed over instead of the on-screen one, so the zoom slider does not affect
					// it.
					ImageTool.saveAsJPEG(chooser.getSelectedFile(), new LedFontEditorPanel(this.fontWidth,
							this.fontHeight, this.ledPanels.get(index).getData()));
					ChangeCursor.normal(this);
				} catch (Exception ex) {
					ChangeCursor.normal(this);
					JOptionPane.showMessageDialog(this, "Error occurs : " + ex.getMessage(), "Save SuperCom Font Image",
							JOptionPane.ERROR_MESSAGE);
				}
				this.validate();
				this.repaint();
			} else if (e.getSource().equals(this.menuItem[0][6])) {
				// Hiding the modal dialog lets the constructor's setVisible(true) call return.
				this.setVisible(false);
			}
		}
		// Restores the cursor after every branch; the branches that return early do so before
		// setting it busy.
		ChangeCursor.normal(this);
	}
}
