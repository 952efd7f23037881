/*
 * Shows each print-object HTML layout file in a scrollable frame, one bordered panel per file,
 * with the rendered page on the right and settings read from the file's header lines on the left.
 * main makes sure the layout folder exists and keeps only files ending in .html. When none remain,
 * or the viewer cannot be built, it exits through showQuit with an error dialog. Each panel reads
 * its file twice: once as a URL into an editor pane for rendering, and once line by line to pull
 * tag values up to a start marker line.
 */
package dksh.devtool;

import dksh.guitool.BorderTool;
import dksh.guitool.HighlightedTitleBorder;
import dksh.guitool.LookAndFeel;
import dksh.printer.PrintObject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class PrintObjectViewer extends JFrame {

	/**
	 * One panel per file, in the order the files are given.
	 */
	PrintObjectPanel[] pObj;

	/**
	 * Row labels; index i here matches details[i], which the parser fills from the tag in the same
	 * position.
	 */
	private static final String[] detailTitle = new String[] {
			"Charset", "Charcode", "Smooth Mode", "Density", "Left Margin", "Width"
	};

	public PrintObjectViewer(Container frame, File[] files) throws Exception {
		super("Print Object Viewer");

		// setup the objects
		Box vert = Box.createVerticalBox();
		pObj = new PrintObjectPanel[files.length];
		for (int i = 0; i < files.length; i++) {
			pObj[i] = new PrintObjectPanel(files[i]);
			vert.add(pObj[i]);
		}
		// Glue takes the leftover height, so panels stay at the top when there are few files.
		vert.add(Box.createVerticalGlue());
		JScrollPane scroll = new JScrollPane(vert, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		add(scroll, BorderLayout.CENTER);

		setSize(640, 480);
		// A null frame, as passed by main, centres the window on the screen.
		setLocationRelativeTo(frame);
		// Closing disposes only this window and does not exit the process.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setVisible(true);
	}

	private class PrintObjectPanel extends JPanel {
		private JEditorPane preview;
		private JLabel[] details = new JLabel[detailTitle.length];

		public PrintObjectPanel(File file) throws Exception {
			super(new BorderLayout(5, 5));

			// editor pane
			preview = new JEditorPane(file.toURI().toURL());
			preview.setContentType("text/html;charset=UTF-8");
			preview.setEditable(false);
			preview.setBorder(new LineBorder(Color.gray));
			preview.setToolTipText(file.getName());
			add(preview, BorderLayout.EAST);
			preview.validate();
			preview.repaint();

			// detail pane
			RandomAccessFile raf = new RandomAccessFile(file, "r");
			// Header lines are scanned until one contains the start marker; that line is still
			// parsed, then reading stops. Lines are lowercased, so tags match in any case and the
			// extracted values are lowercased too.
			String code = raf.readLine();
			boolean start = false;
			while (null != code && !start) {
				code = code.toLowerCase();
				// get mode
				String checkmode = "<charset>";
				String checkmodeend = "</charset>";
				// A value is taken only when its opening and closing tags sit on the same line,
				// and a later line with the same tag replaces the earlier label; for example,
				// "<Density>3</Density>" gives "3".
				if (code.contains(checkmode) && code.contains(checkmodeend)) {
					String mode = code.substring(code.indexOf(checkmode) + checkmode.length(), code.indexOf(checkmodeend));
					details[0] = new JLabel(mode);
				}
				checkmode = "<charcode>";
				checkmodeend = "</charcode>";
				if (code.contains(checkmode) && code.contains(checkmodeend)) {
					String mode = code.substring(code.indexOf(checkmode) + checkmode.length(), code.indexOf(checkmodeend));
					details[1] = new JLabel(mode);
				}
				checkmode = "<smoothmode>";
				checkmodeend = "</smoothmode>";
				if (code.contains(checkmode) && code.contains(checkmodeend)) {
					String mode = code.substring(code.indexOf(checkmode) + checkmode.length(), code.indexOf(checkmodeend));
					details[2] = new JLabel(mode);
				}
				checkmode = "<density>";
				checkmodeend = "</density>";
				if (code.contains(checkmode) && code.contains(checkmodeend)) {
					String mode = code.substring(code.indexOf(checkmode) + checkmode.length(), code.indexOf(checkmodeend));
					details[3] = new JLabel(mode);
				}
				checkmode = "<leftmargin>";
				checkmodeend = "</leftmargin>";
				if (code.contains(checkmode) && code.contains(checkmodeend)) {
					String mode = code.substring(code.indexOf(checkmode) + checkmode.length(), code.indexOf(checkmodeend));
					// Margin and width values get an " mm" suffix.
					details[4] = new JLabel(mode + " mm");
				}
				checkmode = "<width>";
				checkmodeend = "</width>";
				if (code.contains(checkmode) && code.contains(checkmodeend)) {
					String mode = code.substring(code.indexOf(checkmode) + checkmode.length(), code.indexOf(checkmodeend));
					details[5] = new JLabel(mode + " mm");
				}
				checkmode = "<div style=\"width:";
				checkmodeend = "px;";
				// The number between "width:" and the first "px;" caps the preview width; for
				// example, a line starting '<div style="width:384px;' gives 384. Parse failures
				// are printed and otherwise ignored.
				if (code.contains(checkmode) && code.contains(checkmodeend)) {
					try {
						String mode = code.substring(code.indexOf(checkmode) + checkmode.length(), code.indexOf(checkmodeend));
						preview.setMaximumSize(new Dimension(Integer.parseInt(mode), (int) preview.getPreferredSize().getHeight()));
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				// check start
				if (code.contains("<!-- start -->")) {
					start = true;
				}

				// next read
				code = raf.readLine();
			}
			raf.close();
			JPanel detailPanel = new JPanel();
			detailPanel.setLayout(new BoxLayout(detailPanel, BoxLayout.Y_AXIS));
			for (int i = 0; i < details.length; i++) {
				if (null == details[i]) {
					// Any tag not found shows a placeholder label.
					details[i] = new JLabel("Not definded");
				}
				details[i].setPreferredSize(new Dimension(50, 25));
				JPanel panel = new JPanel(new GridLayout(1, 2, 0, 0));
				panel.add(new JLabel(detailTitle[i] + " : ", SwingConstants.RIGHT));
				panel.add(details[i]);
				panel.setBorder(new EmptyBorder(2, 10, 2, 10));
				detailPanel.add(panel);
			}
			add(BorderTool.getFixedSizeItem(detailPanel), BorderLayout.WEST);

			setBorder(new HighlightedTitleBorder(file.getName()));
		}
	}

	public static void main(String[] args) {
		if (!PrintObject.LAYOUT_FOLDER.exists()) {
			PrintObject.LAYOUT_FOLDER.mkdir();
		}
		File[] files = PrintObject.LAYOUT_FOLDER.listFiles();
		// showQuit exits the process, so the filter loop below never sees a null array.
		if (null == files || files.length == 0) {
			showQuit("Print Object not found in layout folder.");
		}

		// only html
		ArrayList<File> list = new ArrayList<>();
		for (File file : files) {
			if (file.getName().toLowerCase().endsWith(".html")) {
				list.add(file);
			}
		}
		// Only .html files remain, and a folder without any also ends in showQuit.
		files = list.toArray(new File[list.size()]);
		if (null == files || files.length == 0) {
			showQuit("Print Object not found in layout folder.");
		}

		LookAndFeel.setDefault();
		try {
			// The constructor shows the frame itself, so the instance is not kept.
			new PrintObjectViewer(null, files);

		} catch (Exception ex) {
			ex.printStackTrace();
			showQuit("Exception : " + ex.getMessage());
		}

	}

	public static void showQuit(String msg) {
		JOptionPane.showMessageDialog(LookAndFeel.MAINUI, msg, "Print Object Viewer", JOptionPane.ERROR_MESSAGE);
		// Runs after the modal dialog is closed and ends the process with status 1.
		System.exit(1);
	}

}
