/*
 * Runs one shared timer task every five minutes that drives all registered MonitorLogger instances
 * and, where the platform has a system tray, lists their menu items in a tray menu. Monitorable
 * objects contribute their loggers, which are collected again on each run. Each run then takes the
 * count, resets it, checks for a day change and saves temporary data for every logger in turn.
 * close() does a final take, reset and save and then exports PNG charts, and a daily job deletes
 * old PNG files from the monitor log folder.
 */
package dksh.devmon;

import dksh.debug.Debug;
import dksh.util.OS;
import dksh.util.SysTray;
import dksh.util.SysTrayable;
import dksh.util.TaskScheduler;
import dksh.util.ThreadTracer;
import dksh.util.TimerThread;
import dksh.util.Watches;

import java.awt.Menu;
import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Date;

public class DeviceMonitor extends TimerThread implements SysTrayable
{
    /**
     * Twelve samples an hour follow from the five-minute DATA_LOG_INTERVAL.
     */
    public static final int DATA_SET_IN_HOUR=12;
    public static final int DATA_LOG_INTERVAL=1000*60*5;

    /**
     * Offset after each five-minute boundary, 30 seconds, at which the task runs.
     */
    public static final int DATA_LOG_DELAY=1000*30;
    /**
     * Reassigned by refereshLogFolder on each use so it follows the current Debug.getLogFolder.
     */
    public static File DATA_LOG_FOLDER=new File(Debug.getLogFolder(),"monitor");

    private static DeviceMonitor monitor=null;

    public static DeviceMonitor getInstance()
    {
        if(null==DeviceMonitor.monitor)
        {
            DeviceMonitor.monitor=new DeviceMonitor();
            // The first delay aligns runs to wall-clock five-minute marks plus the delay: at 2
            // minutes past a mark it is 300000-120000+30000 = 210000 ms, which is 30 seconds after
            // the next mark.
            TaskScheduler.commonScheduler().schedule(DeviceMonitor.monitor, DATA_LOG_INTERVAL-System.currentTimeMillis()%DATA_LOG_INTERVAL+DATA_LOG_DELAY, DATA_LOG_INTERVAL);
        }
        return DeviceMonitor.monitor;
    }

    public static void closeAll()
    {
        // No instance is created just to close it.
        if(null==DeviceMonitor.monitor) return;
        DeviceMonitor.getInstance().close();
    }

    /**
     * Enable a tray icon in the system tray.
     * The tray icon allows users to watch and control the
     * current status of the monitor.
     * 
     * Returns immediately.
     */
    public static void enableTrayIcon()
    {
        if(!SysTray.isSupported()) return;
        SysTray.add(DeviceMonitor.getInstance().trayMenu);
    }

    /**
     * Add {@link MonitorLogger}s to this monitor.
     * They will be listed in the tray icon and controlled by the monitor.
     * 
     * Returns immediately.
     * 
     * @param loggers monitor loggers
     */
    public static void addLogger(MonitorLogger... loggers)
    {
        for(MonitorLogger logger: loggers)
            DeviceMonitor.getInstance().add(logger);
    }

    /**
     * Add {@link Monitorable}s to this monitor.
     * Their loggers will be listed in the tray icon and controlled by the monitor.
     * 
     * Returns immediately.
     * 
     * @param monitors components to be monitored
     */
    public static void addMonitor(Monitorable... monitors)
    {
        for(Monitorable monitor: monitors)
            DeviceMonitor.getInstance().add(monitor);
    }

    /**
     * Remove {@link MonitorLogger}s.
     * They will be removed from the tray icon and no longer controlled by the monitor.
     * 
     * Returns immediately.
     * 
     * @param loggers monitor loggers
     */
    public static void removeLogger(MonitorLogger... loggers)
    {
        for(MonitorLogger logger: loggers)
            DeviceMonitor.getInstance().remove(logger);
    }

    /**
     * Remove {@link Monitorable}s.
     * Their loggers will be removed from the tray icon and no longer controlled by the monitor.
     * 
     * Returns immediately.
     * 
     * @param monitors components to be removed from monitoring
     */
    public static void removeMonitor(Monitorable... monitors)
    {
        for(Monitorable monitor: monitors)
            DeviceMonitor.getInstance().remove(monitor);
    }

    /**
     * Adds the thread count and memory usage monitors.
     */
    public static void addSystemMonitors() {
        DeviceMonitor.getInstance().add(new ThreadCountMonitor());
        if(OS.isWindows()) DeviceMonitor.getInstance().add(new IntegratedMemoryMonitor());
        else DeviceMonitor.getInstance().add(new RuntimeMemoryUsageMonitor());
        // Separates the system monitors from loggers added later in the tray menu.
        if(null!=DeviceMonitor.getInstance().trayMenu) DeviceMonitor.getInstance().trayMenu.addSeparator();
    }

    protected static void refereshLogFolder()
    {
        DeviceMonitor.DATA_LOG_FOLDER=new File(Debug.getLogFolder(),"monitor");
        if(!DeviceMonitor.DATA_LOG_FOLDER.exists()) DeviceMonitor.DATA_LOG_FOLDER.mkdirs();
    }

    private static void cleanFile(final String extension, int fileModifyDateLongerThan)
    {
        refereshLogFolder();

        // A keep period of zero or less disables deletion.
        if(null==DeviceMonitor.DATA_LOG_FOLDER||fileModifyDateLongerThan<=0) return;
        
        File[] logFiles=DeviceMonitor.DATA_LOG_FOLDER.listFiles(new FileFilter()
        {
            @Override
            public boolean accept(File pathname)
            {
                if(pathname.isDirectory()) return false;
                return pathname.getAbsolutePath().toLowerCase().endsWith(extension.toLowerCase());
            }
        });

        // Both times are converted to whole days since the epoch, so with a keep of 31 a file
        // modified 31 or more days earlier is deleted.
        long today=System.currentTimeMillis()/(1000*60*60*24);
        for(File file: logFiles)
        {
            long fileDay=file.lastModified()/(1000*60*60*24);
            if(today-fileDay>=fileModifyDateLongerThan) file.delete();
        }
    }

    public static void scheduleDailyImageClearance()
    {
        // Defaults: run daily at 23:50 and keep PNG files for 31 days.
        DeviceMonitor.scheduleDailyImageClearance(23,50, 31);
    }
    
    public static void scheduleDailyImageClearance(int schHour,int schMin, final int pngKeep)
    {
        TaskScheduler.commonScheduler().scheduleDailyJob(new TimerThread("Monitor Image Clearance",1)
        {
            @Override
            public void runTask()
            {
                DeviceMonitor.cleanFile(".png",pngKeep);
            }
        }, schHour, schMin);
    }

    /**
     * Registered sources; their loggers are also held in loggers.
     */
    private final ArrayList<Monitorable> monitors=new ArrayList<Monitorable>();
    /**
     * Loggers driven by runTask and close, kept without duplicates.
     */
    private final ArrayList<MonitorLogger> loggers=new ArrayList<MonitorLogger>();
    /**
     * Null when the system tray is unsupported, so every menu change checks for null first.
     */
    private final Menu trayMenu;
    private Date thisDate;

    private DeviceMonitor()
    {
        super("Device Monitor",3);

        if(SysTray.isSupported())
        {
            this.trayMenu=new Menu("Device Monitor");
        }
        else
        {
            this.trayMenu=null;
        }
    }

    public synchronized void add(MonitorLogger logger)
    {
        if(null==logger) return;
        // contains uses equals, so adding the same logger twice has no effect and no second menu
        // item appears.
        if(!this.loggers.contains(logger))
        {
            this.loggers.add(logger);
            if(null!=this.trayMenu) this.trayMenu.add(logger.getMenuItem());
        }
    }

    public synchronized void add(Monitorable monitor)
    {
        if(null==monitor) return;
        if(!this.monitors.contains(monitor))
        {
            this.monitors.add(monitor);
            // Loggers that were already added directly are skipped by the duplicate check.
            for(MonitorLogger logger: monitor.getLoggers()) this.add(logger);
        }
    }

    public synchronized void remove(MonitorLogger logger)
    {
        if(null==logger) return;
        if(this.loggers.contains(logger))
        {
            this.loggers.remove(logger);
            if(null!=this.trayMenu) this.trayMenu.remove(logger.getMenuItem());
            this.loggers.trimToSize();
        }
    }

    public synchronized void remove(Monitorable monitor)
    {
        if(null==monitor) return;
        if(this.monitors.contains(monitor))
        {
            this.monitors.remove(monitor);
            // Each logger this monitor returns is removed, even if another registered monitor also
            // returned it.
            for(MonitorLogger logger: monitor.getLoggers()) this.remove(logger);
        }
    }

    public synchronized void close()
    {
        // The first pass saves every logger with saveTemp(true), so all data is saved before the
        // second pass exports any chart.
        for(MonitorLogger logger: this.loggers)
        {
            logger.takeCount();
            logger.resetCount();
            logger.saveTemp(true);
        }

        for(MonitorLogger logger: this.loggers)
        {
            logger.exportPng();
        }
    }

    @Override
    public synchronized void runTask()
    {
        DeviceMonitor.refereshLogFolder();
        // Holds the run's time so every logger's day check uses the same moment; it is cleared at
        // the end.
        this.thisDate=new Date();

        // Loggers that a monitor creates after registration are picked up here, since add skips
        // those already known.
        for(Monitorable monitor: this.monitors)
        {
            for(MonitorLogger logger: monitor.getLoggers()) this.add(logger);
        }

        for(MonitorLogger logger: this.loggers)
        {
            // Order per logger: publish the period's value, start a new period, then check for a
            // day change and save.
            logger.takeCount();
            logger.resetCount();
            logger.checkDayPassed(thisDate);
            logger.saveTemp(false);
            try
            {
                // A 100 ms pause between loggers spreads their work out.
                Thread.sleep(100);
            }
            catch (Exception e) {}
        }

        this.thisDate=null;
    }

    @Override
    public void addToTray()
    {
        DeviceMonitor.enableTrayIcon();
    }

    public static void main(String[] args)
    {
        try
        {
            // Enables the tray icons of the debug, thread tracer, watches and monitor components,
            // then adds the system and ping loggers.
            Debug.enableTrayIcon();
            ThreadTracer.enableTrayIcon();
            Watches.commonWatches().enableTrayIcon();
            DeviceMonitor.enableTrayIcon();
            DeviceMonitor.addSystemMonitors();
            // Hosts to ping come from the arguments (e.g. 127.0.0.1); the list below is the default.
            DeviceMonitor.addLogger(new PingLogger(args.length > 0 ? args : new String[]{"192.168.200.147","192.168.200.90","192.168.200.10","192.168.200.11","192.168.200.12","192.168.200.13","192.168.200.20","192.168.200.21","192.168.200.2","192.168.200.50"}));
            TaskScheduler.commonScheduler().enableTrace();
            TaskScheduler.enableTrayIcon();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
