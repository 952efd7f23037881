/*
 * Builds a Swing window that shows a thread table from a supplied table model, with a bottom bar
 * that holds the process id, a memory bar, a refresh time chooser, an "Alive Only" box and a mode
 * box. The mode box calls setMode, which shifts column widths between a monitor layout and a stack
 * trace layout. Right-clicking a row opens a menu whose items only store the thread id from column
 * 2 in traceThreadID or interruptThreadID. The memory bar is painted from three ratio fields that
 * this class reads but never sets. Closing the window hides it instead of disposing it.
 */
package dksh.util;

import dksh.guitool.BorderTool;
import dksh.guitool.JIntegerChooser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.table.DefaultTableModel;

public class ThreadTracerGui extends JFrame {
	/**
	 * Window size and placement defaults, shared by every instance; setPMS3000Resolution
	 * overwrites them, so any code that reads them sees the last call.
	 */
	public static int WIDTH = 800;
	public static int HEIGHT = 600;
	public static int POSX = -1;
	public static int POSY = -1;
	public static boolean ONTOP = true;
	/**
	 * Style 0 is Font.PLAIN; every control and the table header are set to this font in the
	 * constructor.
	 */
	public static Font USEFONT = new Font("SansSerif", 0, 10);
	public static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	JPanel panel = new JPanel(new BorderLayout());
	
	protected final JTable table;
	protected final JIntegerChooser refreshTime = new JIntegerChooser(ThreadTracer.refreshTime, 100, 3000, 100);
	protected final JCheckBox clearDead = new JCheckBox("Alive Only", ThreadTracer.deleteDeadThread);
	protected final JComboBox modeSelect = new JComboBox (new String[]{"Monitor", "Stack Trace"});
	protected final JMenuItem traceSelect = new JMenuItem("Stack Trace");
	protected final JMenuItem interruptSelect = new JMenuItem("Interrupt");
	protected final JMenuItem runGc = new JMenuItem("Garbage Collect");
	/**
	 * Fractions of the memory label's width, normally 0 to 1; with a width of 120 and usedRatio
	 * 0.25, the used fill is 30 pixels wide.
	 */
	protected double allocatedRatio = 0;
	protected double usedRatio = 0;
	/**
	 * At -1 the red marker sits at minus the label width, off the left edge, so nothing shows
	 * until a real value is stored.
	 */
	protected double maxUsed = -1;
	protected final JLabel ramLabel = new JLabel("-", SwingConstants.CENTER) {
		// Paints the allocated fill, then the darker used fill over it, then the red peak line;
		// super.paint runs last so the label's text lands on top of the bars.
		public void paint(Graphics g) {
			g.setColor(new Color(214, 214, 214));
			g.fillRect(0, 0, (int)(getWidth() * allocatedRatio), getHeight());
			g.setColor(new Color(177, 177, 177));
			g.drawLine((int)(getWidth() * allocatedRatio), 0, (int)(getWidth() * allocatedRatio), getHeight());
			g.fillRect(0, 0, (int)(getWidth() * usedRatio), getHeight());
			g.setColor(new Color(145, 145, 145));
			g.drawLine((int)(getWidth() * usedRatio), 0, (int)(getWidth() * usedRatio), getHeight());
			g.setColor(new Color(200, 0, 0));
			g.drawLine((int)(getWidth() * maxUsed), 0, (int)(getWidth() * maxUsed), getHeight());
			super.paint(g);
		}
	};
	protected final JLabel pidLabel = new JLabel("-", SwingConstants.CENTER);
	
	/**
	 * -1 means no thread has been chosen; the menu handlers also fall back to -1 when the chosen
	 * row can't be read.
	 */
	int traceThreadID = -1;
	int interruptThreadID = -1;
	
	public ThreadTracerGui(DefaultTableModel tableModel) {
		super("Thread Tracer");
		setLayout(new BorderLayout());
		clearDead.setFont(USEFONT);
		modeSelect.setFont(USEFONT);
		refreshTime.getField().setFont(USEFONT);
		ramLabel.setFont(USEFONT);
		pidLabel.setFont(USEFONT);
		
		// get PID
		try {
			// The runtime name is commonly "pid@host", so "1234@box" gives "1234"; if there is no
			// '@', indexOf returns -1, substring throws, and the label shows "?".
			String pid = ManagementFactory.getRuntimeMXBean().getName();
			pid = pid.substring(0, pid.indexOf("@"));
			pidLabel.setText(pid);
		} catch (Exception e) {
			pidLabel.setText("?");
		}
		
		table = new JTable(tableModel);
		table.setFont(USEFONT);
		table.getTableHeader().setFont(USEFONT);
		table.getTableHeader().setReorderingAllowed(false);
		table.getTableHeader().addMouseListener(new MouseAdapter() {
			final List sortKeys = new ArrayList();
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON3) {
					int column = table.getTableHeader().columnAtPoint(e.getPoint());
					sortKeys.add(new RowSorter.SortKey(column, SortOrder.UNSORTED));
					table.getRowSorter().setSortKeys(sortKeys);
					sortKeys.clear();
				}
			}
		});
		final JScrollPane scroll = new JScrollPane(table);
		scroll.getViewport().setOpaque(false);
        scroll.setViewportBorder(BorderFactory.createEmptyBorder());
		scroll.addMouseWheelListener(new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent mwe) {
				JScrollBar bar = scroll.getVerticalScrollBar();
				// Moves 10 pixels per wheel notch minus one, so one notch down gives +9 and one
				// notch up gives -11.
				bar.setValue(bar.getValue() + 10 * mwe.getWheelRotation() - 1);
			}
		});
		panel.add(scroll, BorderLayout.CENTER);
		refreshTime.setPreferredSize(new Dimension(120, 22));
		clearDead.setFocusable(false);
		clearDead.setPreferredSize(new Dimension(80, 22));
		modeSelect.setFocusable(false);
		modeSelect.setPreferredSize(new Dimension(120, 22));
		pidLabel.setPreferredSize(new Dimension(70, 22));
		ramLabel.setPreferredSize(new Dimension(120, 22));
		ramLabel.setBorder(new LineBorder(new Color(145, 145, 145)));
		JPanel controlPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		controlPanel.add(BorderTool.addTitledBorder(pidLabel, "Process ID"));
		controlPanel.add(BorderTool.addTitledBorder(ramLabel, "Memory"));
		controlPanel.add(BorderTool.addTitledBorder(refreshTime, "Refresh Time (ms)"));
		controlPanel.add(BorderTool.addTitledBorder(clearDead, "Display"));
		controlPanel.add(BorderTool.addTitledBorder(modeSelect, "Mode"));
		controlPanel.setOpaque(false);
		panel.add(controlPanel, BorderLayout.SOUTH);
		// Applies the widths for the initial index 0 (monitor) once the table exists. It runs
		// before the mode listener is attached.
		setMode();
		
		panel.setOpaque(false);
		add(panel, BorderLayout.CENTER);
		
		modeSelect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setMode();
			}
		});
		
		traceSelect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// Narrows the selection to its first row. With no selection the [0] index
					// throws, and a cell in column 2 that isn't a numeric String also throws;
					// either way the id falls back to -1.
					table.setRowSelectionInterval(table.getSelectedRows()[0], table.getSelectedRows()[0]);
					traceThreadID = Integer.parseInt((String)table.getValueAt(table.getSelectedRows()[0], 2));
				} catch (Exception ee) {
					traceThreadID = -1;
				}
			}
		});
		
		interruptSelect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					table.setRowSelectionInterval(table.getSelectedRows()[0], table.getSelectedRows()[0]);
					interruptThreadID = Integer.parseInt((String)table.getValueAt(table.getSelectedRows()[0], 2));
				} catch (Exception ee) {
					interruptThreadID = -1;
				}
			}
		});
		
		runGc.addActionListener(new ActionListener() {
			final MemoryMXBean mmxb = ManagementFactory.getMemoryMXBean();
			public synchronized void actionPerformed(ActionEvent e) {
				// Verbose memory output is switched on just around System.gc() so that only this
				// requested collection is reported.
				mmxb.setVerbose(true);
				System.gc();
				mmxb.setVerbose(false);
			}
		});
		
		ramLabel.addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent e) {
				// Only a right-click shows the menu; it is built again on each click and holds the
				// shared runGc item.
				if (e.getButton() == MouseEvent.BUTTON3) {
					JPopupMenu popup = new JPopupMenu();
					popup.add(runGc);
					popup.show(e.getComponent(), e.getX(), e.getY());
				}
			}
			public void mousePressed(MouseEvent e) {}
			public void mouseReleased(MouseEvent e) {}
			public void mouseEntered(MouseEvent e) {}
			public void mouseExited(MouseEvent e) {}
		});
		
		table.setAutoCreateRowSorter(true);
		table.addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent e) {
				// The row menu appears only on a right-click while a selection exists and the
				// first selected row's column 2 isn't "-", so rows without an id get no menu.
				if (e.getButton() == MouseEvent.BUTTON3 && table.getSelectedColumnCount() > 0 
						&& !"-".equals(table.getValueAt(table.getSelectedRows()[0], 2))) {
					JPopupMenu popup = new JPopupMenu();
					popup.add(traceSelect);
					popup.add(interruptSelect);
					popup.show(e.getComponent(), e.getX(), e.getY());
				}
			}
			public void mousePressed(MouseEvent e) {}
			public void mouseReleased(MouseEvent e) {}
			public void mouseEntered(MouseEvent e) {}
			public void mouseExited(MouseEvent e) {}
		});
		
		// With the default close action disabled, windowClosing only hides the frame and the
		// panel. The frame can be shown again with its state intact. The panel is hidden too
		// because getPanel hands it out.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowListener() {
			public void windowOpened(WindowEvent e) {}
			public void windowClosing(WindowEvent e) {
				setVisible(false);
				panel.setVisible(false);
			}
			public void windowClosed(WindowEvent e) {}
			public void windowIconified(WindowEvent e) {}
			public void windowDeiconified(WindowEvent e) {}
			public void windowActivated(WindowEvent e) {}
			public void windowDeactivated(WindowEvent e) {}
		});
	}
	
	/**
	 * Requires ThreadTracer.columns to hold at least eight header names that match the model's
	 * columns, since getColumn throws for an unknown name. Width 0 squeezes a column without
	 * removing it. Monitor mode hides column 7, and stack trace mode leaves only columns 1 and 7
	 * wide. An index outside 0 and 1 changes nothing.
	 */
	public void setMode() {
		switch (modeSelect.getSelectedIndex()) {
			case 0: // monitor
				table.getColumn(ThreadTracer.columns[0]).setPreferredWidth(300);
				table.getColumn(ThreadTracer.columns[1]).setPreferredWidth(300);
				table.getColumn(ThreadTracer.columns[2]).setPreferredWidth(30);
				table.getColumn(ThreadTracer.columns[3]).setPreferredWidth(50);
				table.getColumn(ThreadTracer.columns[4]).setPreferredWidth(110);
				table.getColumn(ThreadTracer.columns[5]).setPreferredWidth(110);
				table.getColumn(ThreadTracer.columns[6]).setPreferredWidth(100);
				table.getColumn(ThreadTracer.columns[7]).setPreferredWidth(0);
				break;
			case 1: // stack trace
				table.getColumn(ThreadTracer.columns[0]).setPreferredWidth(0);
				table.getColumn(ThreadTracer.columns[1]).setPreferredWidth(600);
				table.getColumn(ThreadTracer.columns[2]).setPreferredWidth(0);
				table.getColumn(ThreadTracer.columns[3]).setPreferredWidth(0);
				table.getColumn(ThreadTracer.columns[4]).setPreferredWidth(0);
				table.getColumn(ThreadTracer.columns[5]).setPreferredWidth(0);
				table.getColumn(ThreadTracer.columns[6]).setPreferredWidth(0);
				table.getColumn(ThreadTracer.columns[7]).setPreferredWidth(1500);
				break;
		}
	}

	public JPanel getPanel() {
		return panel;
	}

	/**
	 * Switches the shared window defaults to 640 by 240 at (0, 240), not kept on top; it has to
	 * run before those fields are read to have an effect.
	 */
	public static void setPMS3000Resolution() {
		WIDTH = 640;
		HEIGHT = 240;
		POSX = 0;
		POSY = 240;
		ONTOP = false;
	}
}
