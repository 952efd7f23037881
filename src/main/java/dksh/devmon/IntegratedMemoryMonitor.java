/*
 * Charts memory in megabytes as four data sets: the JVM's max, allocated and used heap from
 * Runtime, and the process's physical usage read from Windows TASKLIST output. takeCount sets the
 * three JVM values at once and starts the TASKLIST command on the ShellService, whose output later
 * arrives in cmdExecuted and supplies the physical value. The constructor calls takeCount once, so
 * the first parsed answer seeds all four sets through setInitValue, and later answers use
 * setValue. If the shell service cannot be created, only the JVM values are recorded.
 */
package dksh.devmon;

import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.util.ShellListener;
import dksh.util.ShellService;

import java.awt.Color;
import java.lang.management.ManagementFactory;
import java.util.Date;

public class IntegratedMemoryMonitor extends MonitorLogger implements ShellListener
{
    protected final Runtime rt=Runtime.getRuntime();

    ShellService shell;
    /**
     * True until the first usable answer, or the path without a shell, has been handled.
     */
    boolean init=true;

    public IntegratedMemoryMonitor()
    {
        super("Memory Usage", new String[]{"Max","Physical","Allocated","Used"}, new Color[]{Color.GRAY,LOG_GREEN,new Color(0,64,160),new Color(0,128,255)}, 0,"MB");
        try
        {
            this.shell=new ShellService("Ram Usage Check", 299000);
            this.shell.addShellListener(this);
        }
        catch (Exception e)
        {
            this.shell=null;
        }

        this.takeCount();
    }

    @Override
    public void resetCount() {}

    @Override
    public void takeCount()
    {
        if(null!=this.shell)
        {
            // 1048576 is 1024*1024 bytes per MB; the long division drops the fraction.
            this.setValue(0,(rt.maxMemory()/1048576));
            this.setValue(2,(rt.totalMemory()/1048576));
            this.setValue(3,(rt.totalMemory()-rt.freeMemory())/1048576);

            // The PID is the text before "@" in the runtime name, for example 3008 from
            // "3008@host"; the command lists only that process, as CSV without a header line.
            this.shell.execute("TASKLIST /FI \"PID eq "+ManagementFactory.getRuntimeMXBean().getName().substring(0,ManagementFactory.getRuntimeMXBean().getName().indexOf("@"))+"\" /FO CSV /NH");
        }
        else
        {
            this.init=false;
            // physical RAM usage is not available without the shell
            this.setValue(0,(rt.maxMemory()/1048576));
            this.setValue(2,(rt.totalMemory()/1048576));
            this.setValue(3,(rt.totalMemory()-rt.freeMemory())/1048576);
        }
    }

    @Override
    public void cmdExecuted(String time, String command, String message)
    {
        // Image Name,"PID","Session Name","Session#","Mem Usage"
        // "javaw.exe","3008","RDP-Tcp#0","1","88,888 K"
        try {
            if(message.contains("\",\"")) {
                String[] data=message.split("\",\"");
                if(data.length>=5) {
                    // Splitting on "," leaves a trailing quote on the last field; stripping
                    // quotes, K and commas turns "88,888 K" into "88888 ", which parseDouble
                    // accepts despite the space and which, divided by 1024, gives about 86.8 MB.
                    data[4]=data[4].replaceAll("\"","").replaceAll("K","").replaceAll(",","");
                    // The first answer seeds the chart with setInitValue at the current time
                    // instead of adding a regular sample.
                    if(this.init) {
                        Date prevDate=new Date(System.currentTimeMillis());
                        this.setInitValue(prevDate, 0, (rt.maxMemory()/1048576));
                        this.setInitValue(prevDate, 1, Double.parseDouble(data[4])/1024.0);
                        this.setInitValue(prevDate, 2, (rt.totalMemory()/1048576));
                        this.setInitValue(prevDate, 3, (rt.totalMemory()-rt.freeMemory())/1048576);
                        this.init=false;
                    } else {
                        this.setValue(0,(rt.maxMemory()/1048576));
                        this.setValue(1, Double.parseDouble(data[4])/1024.0); // KB to MB, keeping the decimals
                        this.setValue(2,(rt.totalMemory()/1048576));
                        this.setValue(3,(rt.totalMemory()-rt.freeMemory())/1048576);
                    }
                    return;
                }
            }
        } catch (Exception e) {}
        // Output without five quoted fields, or output that fails to parse, is passed on to
        // Debug.setLog instead.
        Debug.setLog(DebugItem.UTIL,9, message);
    }
    
}
