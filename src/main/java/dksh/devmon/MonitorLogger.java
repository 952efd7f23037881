/*
 * Keeps one day of readings for one or more named series in a DailyValueLog chart, and shows that
 * chart in a window on demand or writes it to PNG. Subclasses supply takeCount and resetCount and
 * feed readings through setValue or incValue. Each call maps its time to a five-minute slot with
 * getTimeIndex. When the date differs from the chart's day, the finished day is first saved as a
 * PNG and the chart is cleared. Chart data is loaded from a .dat file named after the title, and
 * saveTemp writes it back and then notifies listeners.
 */
package dksh.devmon;

import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.guitool.AlphaColorChooser;
import dksh.guitool.ImageTool;
import dksh.guitool.report.DailyValueLog;
import dksh.util.SysTray;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public abstract class MonitorLogger implements ActionListener {

    /**
     * Shared by every logger and every thread; a Calendar holds mutable state, so getTimeIndex
     * touches it only inside a block synchronized on it.
     */
    protected static final Calendar convert = Calendar.getInstance();

    /**
     * Show type codes accepted by the constructor; each picks the arguments for the DailyValueLog,
     * and any other value makes the constructor throw IllegalArgumentException.
     */
    public static final int CHART_COUNT_TYPE = 0;
    public static final int LINE_COUNT_TYPE = 1;
    public static final int RATE_TYPE = 2;
    public static final int SWITCHING_CHART_COUNT_TYPE = 3;
    public static final Color LOG_BLUE = new Color(0, 128, 255, 240);
    public static final Color LOG_GREEN = new Color(0, 191, 0, 240);
    public static final Color LOG_RED = new Color(237, 28, 36, 240);
    public static final Color LOG_ORANGE = new Color(255, 132, 0, 240);
    /**
     * Sixteen default series colours, all at alpha 240, handed out in order when no colours are
     * given.
     */
    public static final Color[] LOG_COLOR_LIST
            = new Color[]{LOG_GREEN, LOG_RED, LOG_BLUE, LOG_ORANGE,
                new Color(163, 73, 164, 240), new Color(255, 242, 0, 240),
                new Color(255, 128, 192, 240), new Color(0, 128, 128, 240),
                new Color(63, 72, 204, 240), new Color(185, 122, 87, 240),
                new Color(255, 174, 201, 240), new Color(181, 230, 29, 240),
                new Color(153, 217, 234, 240), new Color(239, 228, 176, 240),
                new Color(112, 146, 190, 240), new Color(200, 191, 231, 240)};
    public final String loggerTitle;
    public final String[] dataSetTitle;
    public final Color[] dataSetColor;
    public final DailyValueLog logger;
    /**
     * Tray entry that opens the window; it is null when SysTray reports no support, and then
     * actionPerformed has no route to open a window.
     */
    private final MenuItem menuItem;
    private final JMenuItem instantExport;
    /**
     * The window is null whenever none is open; the chart panel is built once on first need and
     * then shared between the window and PNG export.
     */
    private JFrame frame;
    private JPanel panel;
    /**
     * Notified after every save in saveTemp; addMonitorListener keeps out entries already present
     * by equals.
     */
    private final ArrayList<DeviceMonitorListener> listeners = new ArrayList<>();

    public MonitorLogger(String loggerTitle, String[] dataSetTitle,
                         int showType, String unit) {
        this(loggerTitle, dataSetTitle, null, showType, unit);
    }

    /**
     * Builds the chart for showType, wires both menu items to this instance and restores earlier
     * data from the title's .dat file; dataSetTitle must not be null because its length sizes
     * every series array.
     */
    public MonitorLogger(String loggerTitle, String[] dataSetTitle,
                         Color[] dataSetColor, int showType, String unit) {
        this.loggerTitle = loggerTitle;
        this.dataSetTitle = dataSetTitle;
        // With no colours given, series take palette colours in order, and any past the sixteenth
        // get random ones, so 20 titles yield 16 palette colours and 4 random ones. A colour array
        // that is passed in is used as given, whatever its length.
        if (null == dataSetColor) {
            dataSetColor = new Color[dataSetTitle.length];
            if (dataSetColor.length <= LOG_COLOR_LIST.length) {
                System.arraycopy(LOG_COLOR_LIST, 0, dataSetColor, 0, dataSetColor.length);
            } else {
                System.arraycopy(LOG_COLOR_LIST, 0, dataSetColor, 0, LOG_COLOR_LIST.length);
                for (int i = LOG_COLOR_LIST.length; i < dataSetColor.length; i++) {
                    dataSetColor[i] = AlphaColorChooser.randomColor();
                }
            }
        }
        this.dataSetColor = dataSetColor;
        // CHART_COUNT, LINE_COUNT and SWITCHING_CHART_COUNT pass 0, 1 and 2 as the chart mode,
        // while RATE_TYPE passes mode 1 plus an extra argument of 100.
        switch (showType) {
            case CHART_COUNT_TYPE:
                logger = new DailyValueLog(new Date(), 12, this.dataSetTitle.length, dataSetColor, 0, unit);
                break;
            case LINE_COUNT_TYPE:
                logger = new DailyValueLog(new Date(), 12, this.dataSetTitle.length, dataSetColor, 1, unit);
                break;
            case RATE_TYPE:
                logger = new DailyValueLog(new Date(), 12, this.dataSetTitle.length, dataSetColor, 1, 100, unit);
                break;
            case SWITCHING_CHART_COUNT_TYPE:
                logger = new DailyValueLog(new Date(), 12, this.dataSetTitle.length, dataSetColor, 2, unit);
                break;
            default:
                throw new IllegalArgumentException();
        }
        logger.setOpaque(true);
        logger.setBackground(new Color(240, 240, 240));
        if (SysTray.isSupported()) {
            menuItem = new MenuItem(loggerTitle);
            menuItem.addActionListener(this);
        } else {
            menuItem = null;
        }
        instantExport = new JMenuItem("Export PNG");
        instantExport.addActionListener(this);
        // A missing or unreadable .dat file is only logged, so construction still succeeds and the
        // logger starts from whatever the new chart holds.
        try {
            logger.loadDataTemp(new File(DeviceMonitor.DATA_LOG_FOLDER, loggerTitle + ".dat"));
        } catch (Exception e) {
            Debug.setLog(DebugItem.UTIL, e);
        }
    }

    public abstract void resetCount();

    public abstract void takeCount();

    public void addMonitorListener(DeviceMonitorListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Writes the chart to the title's .dat file, then tells each listener whether the save happens
     * on closing. A failing listener is logged and the rest still run, while a failed save skips
     * all listeners.
     */
    void saveTemp(boolean closing) {
        try {
            logger.saveDataTemp(new File(DeviceMonitor.DATA_LOG_FOLDER, loggerTitle + ".dat"));
            DeviceMonitorListener listener;
            for (Iterator<DeviceMonitorListener> it = listeners.iterator(); it.hasNext();) {
                try {
                    listener = it.next();
                    listener.logDataSaved(this, closing);
                } catch (Exception e) {
                    Debug.setLog(DebugItem.UTIL, e);
                }
            }
        } catch (Exception e) {
            Debug.setLog(DebugItem.UTIL, e);
        }
    }

    public void setValue(int index, double value) {
        Date thisDate = new Date();
        // In mode 1, a reading whose date differs from the chart's day is applied as the end value
        // of the day still shown. That day is then exported to PNG and the chart is cleared for
        // the new date, and the reading is not also stored in a slot of the new day. Other modes
        // export and clear first, then store the reading in its five-minute slot.
        if (logger.showType == 1) {
            if (!logger.isSameDay(thisDate)) {
                logger.setDayEndValue(index, value);
                exportPng();
                logger.eraseAllData(thisDate);
            } else {
                logger.setValue(getTimeIndex(thisDate), index, value);
            }
        } else {
            checkDayPassed(thisDate);
            logger.setValue(getTimeIndex(thisDate), index, value);
        }
    }

    /**
     * Same steps as the no-date form but for a caller-given time, so a late reading lands in the
     * slot of its own time; a date other than the chart's day still triggers the rollover.
     */
    public void setValue(Date thisDate, int index, double value) {
        if (logger.showType == 1) {
            if (!logger.isSameDay(thisDate)) {
                logger.setDayEndValue(index, value);
                exportPng();
                logger.eraseAllData(thisDate);
            } else {
                logger.setValue(getTimeIndex(thisDate), index, value);
            }
        } else {
            checkDayPassed(thisDate);
            logger.setValue(getTimeIndex(thisDate), index, value);
        }
    }

    /**
     * Adds to the slot instead of replacing it; on a mode 1 rollover it adds to the day-end value.
     * The rollover steps otherwise match setValue.
     */
    public void incValue(int index, double value) {
        Date thisDate = new Date();
        if (logger.showType == 1) {
            if (!logger.isSameDay(thisDate)) {
                logger.incDayEndValue(index, value);
                exportPng();
                logger.eraseAllData(thisDate);
            } else {
                logger.incValue(getTimeIndex(thisDate), index, value);
            }
        } else {
            checkDayPassed(thisDate);
            logger.incValue(getTimeIndex(thisDate), index, value);
        }
    }

    public void incValue(Date thisDate, int index, double value) {
        if (logger.showType == 1) {
            if (!logger.isSameDay(thisDate)) {
                logger.incDayEndValue(index, value);
                exportPng();
                logger.eraseAllData(thisDate);
            } else {
                logger.incValue(getTimeIndex(thisDate), index, value);
            }
        } else {
            checkDayPassed(thisDate);
            logger.incValue(getTimeIndex(thisDate), index, value);
        }
    }

    /**
     * Seeds the chart with a reading taken at start-up. It is stored only when thisDate falls on
     * the chart's current day; a reading from any other day is dropped without exporting or
     * clearing anything.
     */
    public void setInitValue(Date thisDate, int index, double value) {
        if (logger.isSameDay(thisDate)) {
            logger.setValue(getTimeIndex(thisDate), index, value);
        }
    }

    public void incInitValue(Date thisDate, int index, double value) {
        if (logger.isSameDay(thisDate)) {
            logger.incValue(getTimeIndex(thisDate), index, value);
        }
    }

    /**
     * Export comes before erase, so the PNG captures the finished day while logger.getDate still
     * gives that day's date for the file name.
     */
    public void checkDayPassed(Date date) {
        if (!logger.isSameDay(date)) {
            exportPng();
            logger.eraseAllData(date);
        }
    }

    /**
     * The panel is taken out of any open window while it is written, then put back on the Swing
     * event thread, which revalidates, repaints and shows the window again.
     */
    public void exportPng(File toFile) {
        if (null != frame) {
            frame.remove(panel);
        }
        // Built here when no window has been opened yet, so export works without the chart ever
        // being shown.
        if (null == panel) {
            panel = getLoggerJPanel();
        }
        try {
            DeviceMonitor.refereshLogFolder();
            ImageTool.saveAsPNG(toFile, panel);
        } catch (Exception ex) {
        }
        if (null != frame) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    frame.add(panel, BorderLayout.CENTER);
                    frame.validate();
                    frame.repaint();
                    frame.setVisible(true);
                }
            });
        }
    }

    /**
     * Same steps as exportPng(File), writing into the log folder under the title, an underscore
     * and the chart's date; it runs on day rollover and from the Export PNG popup item.
     */
    void exportPng() {
        if (null != frame) {
            frame.remove(panel);
        }
        if (null == panel) {
            panel = getLoggerJPanel();
        }
        try {
            DeviceMonitor.refereshLogFolder();
            ImageTool.saveAsPNG(new File(DeviceMonitor.DATA_LOG_FOLDER, loggerTitle + "_" + logger.getDate() + ".png"), panel);
        } catch (Exception ex) {
        }
        if (null != frame) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    frame.add(panel, BorderLayout.CENTER);
                    frame.validate();
                    frame.repaint();
                    frame.setVisible(true);
                }
            });
        }
    }

    /**
     * Wraps the chart with its key above it at a preferred size of 1280 by 450, and adds a mouse
     * listener so a right-click on the chart shows a popup holding the Export PNG item. Each call
     * adds one more listener to the same chart component; the callers here call it only while
     * panel is null.
     */
    public JPanel getLoggerJPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setOpaque(true);
        panel.setBackground(new Color(240, 240, 240));
        panel.add(logger, BorderLayout.CENTER);
        panel.add(logger.getKeyPanel(dataSetTitle), BorderLayout.NORTH);
        panel.setPreferredSize(new Dimension(1280, 450));
        logger.addMouseListener(new MouseListener() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON3) {
                    JPopupMenu popup = new JPopupMenu();
                    popup.add(instantExport);
                    popup.show(e.getComponent(), e.getX(), e.getY());
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
            }

            @Override
            public void mouseReleased(MouseEvent e) {
            }

            @Override
            public void mouseEntered(MouseEvent e) {
            }

            @Override
            public void mouseExited(MouseEvent e) {
            }
        });
        return panel;
    }

    /**
     * Creates the window around the shared panel at 680 by 300 but does not show it;
     * actionPerformed makes it visible.
     */
    public void buildFrame() {
        frame = new JFrame(loggerTitle);
        frame.setLayout(new BorderLayout());
        if (null == panel) {
            panel = getLoggerJPanel();
        }
        frame.add(panel, BorderLayout.CENTER);
        frame.setSize(680, 300);
        // Closing does not dispose the window through the default operation; windowClosing hides
        // it and drops the reference, so the next tray click builds a new window around the same
        // panel and chart.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowListener() {
            @Override
            public void windowOpened(WindowEvent e) {
            }

            @Override
            public void windowClosing(WindowEvent e) {
                frame.setVisible(false);
                frame = null;
            }

            @Override
            public void windowClosed(WindowEvent e) {
                frame = null;
            }

            @Override
            public void windowIconified(WindowEvent e) {
            }

            @Override
            public void windowDeiconified(WindowEvent e) {
            }

            @Override
            public void windowActivated(WindowEvent e) {
            }

            @Override
            public void windowDeactivated(WindowEvent e) {
            }
        });
    }

    /**
     * Maps a time of day to a five-minute slot from 0 to 287: the hour times 12, plus the minutes
     * past the hour divided by 5. For 13:47:30, secondOfDay is 49650, which gives 13 * 12 = 156
     * plus 2850 / 300 = 9, so slot 165. The date part is ignored, and the default time zone
     * applies.
     */
    public static int getTimeIndex(Date date) {
        int secondOfDay;
        int index;
        synchronized (convert) {
            convert.clear();
            convert.setTime(date);
            secondOfDay = convert.get(Calendar.HOUR_OF_DAY)
                    * 3600 + convert.get(Calendar.MINUTE)
                    * 60 + convert.get(Calendar.SECOND);
        }
        // 12 slots of five minutes per hour
        index = secondOfDay / 3600 * 12;
        secondOfDay = secondOfDay % 3600;
        index += secondOfDay / 300;
        return index;
    }

    /**
     * Lets subclasses place the tray entry; it is null when the tray is unsupported.
     */
    protected MenuItem getMenuItem() {
        return menuItem;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        // The tray item opens the window, building it if none exists or restoring it if it is
        // minimised; the popup's Export PNG item writes the dated PNG to the log folder.
        if (ae.getSource().equals(menuItem)) {
            if (null == frame) {
                buildFrame();
                frame.setVisible(true);
            } else {
                frame.setExtendedState(Frame.NORMAL);
                frame.setVisible(true);
            }
        } else if (ae.getSource().equals(instantExport)) {
            exportPng();
        }
    }

    @Override
    public String toString() {
        return loggerTitle;
    }

}
