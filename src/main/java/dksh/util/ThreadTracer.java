/*
 * Periodically scans every live thread in the JVM and mirrors them into a Swing table model, with
 * one row per thread. It walks up to the root thread group and enumerates the groups recursively.
 * Table rows stay index-aligned with the prevthreads and prevcpu lists: new threads are appended
 * to all three, and ended threads are removed from or blanked in all three. Each cycle fills in
 * per-scan and cumulative CPU time, percentage share and top stack frames. It builds
 * ThreadTracerGui on the first pass; on later passes it reads settings and trace or interrupt
 * requests from it. Scanning stops when end() runs or the GUI panel is hidden, and the tray
 * helpers start a fresh tracer when the previous one's GUI reference is null.
 */
package dksh.util;

import dksh.debug.Debug;
import dksh.guitool.LookAndFeel;
import dksh.guitool.ScreenSizeTool;

import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

/**
 * A GUI that keeps track of all active threads.
 * 
 * To enable the GUI robustly : <br>
 * ThreadTracer t = new ThreadTracer(false);<br>
 * t.start();<br>
 * &nbsp;&nbsp;&nbsp;. . .<br>
 * MenuItem threadTracer = new MenuItem("Thread Tracer");<br>
 * threadTracer.addActionListener(new ActionListener() {<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;public void actionPerformed(ActionEvent ae) {<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;t.getGUI().setVisible(true);<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;}<br>
 * });<br>
 * SysTray.add(threadTracer);<br>
 *
 * @see SysTray
 */
public class ThreadTracer extends Thread implements SysTrayable{
  /**
   * Milliseconds slept between scans. It is static, so all tracers share it, and it is overwritten
   * from the GUI's refresh control each cycle after the first, with values of zero or less
   * replaced by 100.
   */
  protected static int refreshTime = 1000;
  /**
   * When true, rows of ended threads are removed; otherwise they remain with the ID, CPU, usage
   * and trace cells set to "-". It is static and re-read from the GUI checkbox each cycle.
   */
  protected static boolean deleteDeadThread = true;
  /**
   * Built by run() on its first pass and set back to null by end() or when the loop exits; the
   * tray listeners treat null here as a sign to start a new tracer.
   */
  ThreadTracerGui gui;
  boolean killed=false;

  protected static final String[] columns = {"Class", "Thread Name", "ID", "Priority", "CPU (ns)", "Total CPU (ns)", "CPU Usage", "Stack Trace"};

  protected static final int ID_COL = 2;
  protected static final int PRIORITY_COL = 3;
  protected static final int CURRENT_CPU_COL = 4;
  protected static final int TOTAL_CPU_COL = 5;
  protected static final int USAGE_CPU_CPL = 6;
  protected static final int TRACE_COL = 7;

  private final boolean autoShowGUI;

  private final ArrayList<Thread> allthreads = new ArrayList<Thread>();
  /**
   * Row i of tableModel, prevthreads.get(i) and prevcpu.get(i) always describe the same thread;
   * every insertion and removal touches all three at the same index.
   */
  private final ArrayList<Thread> prevthreads = new ArrayList<Thread>();
  /**
   * Cumulative CPU nanoseconds recorded at the previous scan, used to compute the per-scan delta.
   */
  private final ArrayList<Long> prevcpu = new ArrayList<Long>();
  private final ThreadMXBean tmxb = ManagementFactory.getThreadMXBean();

  protected final Runtime rt = Runtime.getRuntime();

  /**
   * Starts with zero rows. Cells are not editable because the scanner overwrites them every cycle.
   */
  private final DefaultTableModel tableModel = new DefaultTableModel(new String[0][columns.length], columns){
    @Override public boolean isCellEditable(int row, int column) {
      return false;
    }
  };

  /**
   * Constructor for Thread Tracer, create new GUI.
   */
  public ThreadTracer(){
    this(true);
  }

  /**
   * Constructor for Thread Tracer, optionally auto show GUI.
   */
  public ThreadTracer(boolean autoShowGUI){
    super(Debug.THREAD_GROUP, "Thread Tracer Scanning Thread");
    this.autoShowGUI = autoShowGUI;
    setPriority(Thread.NORM_PRIORITY);
  }

  /**
   * Climbs to the group without a parent so that enumeration covers every group below the root,
   * not only the tracer's own group.
   */
  private void listThreads() {
    // Get the root group
    ThreadGroup parent, rootGroup = Thread.currentThread().getThreadGroup();
    while ( (parent = rootGroup.getParent()) != null ) rootGroup = parent;
    listThreads(rootGroup);
  }

  private void listThreads(ThreadGroup group) {
    int nt;

    // activeCount is only an estimate and threads may start before enumerate runs, so the array
    // gets headroom (20 active gives 50 slots); the count returned by enumerate bounds the loop.
    Thread[] threads = new Thread[nt = group.activeCount()*2+10];
    // Non-recursive enumeration; subgroups are handled by the recursion below, so each thread is
    // added once.
    nt = group.enumerate(threads, false);

    for (int i = 0; i < nt; i++) allthreads.add(threads[i]);

    ThreadGroup[] groups = new ThreadGroup[nt = group.activeGroupCount()*2+10];
    nt = group.enumerate( groups, false );

    for (int i = 0; i < nt; i++) listThreads( groups[i] );
  }

  /**
   * Formats nanoseconds as h:mm:ss.mmm.uuu, zero-padding every field except hours;
   * 3,723,004,005,000 ns becomes "1:02:03.004.005". Zero or negative input, as getThreadCpuTime
   * returns when a time is unavailable, prints as all zeros.
   */
  private static String getCpuTime( long ns ){
    if( ns<=0 ) return "0:00:00.000.000";
    long us = ns/1000;
    long ms = us/1000;
    us = us%1000;
    int sec = (int)(ms/1000);
    ms = ms%1000;
    int min = sec/60;
    sec = sec%60;
    int hr = min/60;
    min = min%60;

    String str = us+"";
    while( str.length()<3 ) str = "0" + str;
    str = ms + "." + str;
    while( str.length()<7 ) str = "0" + str;
    str = sec + "." + str;
    while( str.length()<10 ) str = "0" + str;
    str = min + ":" + str;
    while( str.length()<13 ) str = "0" + str;
    str = hr + ":" + str;
    return str;
  }

  /**
   * End the tracer, dispose the GUI.
   */
  public void end(){
    // Hides the panel first because run() treats a hidden panel as a stop signal, then disposes
    // the frame so getGUI() returns null.
    if( null!=gui ){
      gui.panel.setVisible(false);
      gui.setVisible(false);
      gui.dispose();
      gui = null;
    }
    killed=true;
    // Wakes run() from sleep so it re-checks killed without waiting out refreshTime.
    super.interrupt();
  }

  /**
   * Registers a tray entry that builds tracers on demand, then shuts this tracer down.
   */
  @Override public void addToTray(){
    enableTrayIcon();
    end();
  }

  /**
   * Create and start Thread Tracer's tray icon.
   */
  public static void enableTrayIcon(){
    MenuItem threadTracer = new MenuItem("Thread Tracer");
    threadTracer.addActionListener(new ActionListener(){
      // One tracer per menu item, kept across clicks and replaced whenever its GUI reference is
      // null, either because it has ended or its first scan has not finished.
      ThreadTracer tracer;
      @Override public void actionPerformed(ActionEvent ae){
        if( null==tracer ){
          tracer = new ThreadTracer();
          tracer.start();
        }else if( null==tracer.getGUI() ){
          tracer = new ThreadTracer();
          tracer.start();
        }else tracer.getGUI().setVisible(true);
      }
    });
    SysTray.add(threadTracer);
  }

  /**
   * Create and start Thread Tracer's tray icon, using the PMS3000 resolution.
   */
  public static void enable3000TrayIcon(){
    MenuItem threadTracer = new MenuItem("Thread Tracer");
    threadTracer.addActionListener(new ActionListener(){
      ThreadTracer tracer;
      @Override public void actionPerformed(ActionEvent ae){
        if( null==tracer ){
          // Called before each new tracer is created, and so before that tracer's run() builds its
          // GUI.
          ThreadTracerGui.setPMS3000Resolution();
          tracer = new ThreadTracer();
          tracer.start();
        }else if( null==tracer.getGUI() ){
          ThreadTracerGui.setPMS3000Resolution();
          tracer = new ThreadTracer();
          tracer.start();
        }else tracer.getGUI().setVisible(true);
      }
    });
    SysTray.add(threadTracer);
  }

  /**
   * Get Thread Tracer GUI.
   * @return the Thread Tracer GUI, may be null.
   */
  public ThreadTracerGui getGUI(){
    return gui;
  }

  /**
   * Run the tracer.
   */
  @Override public void run(){
    while( !killed ){
      try{
        allthreads.clear();
        listThreads();

        long thiscpu;
        long totalCpuTime = 0;
        for( Thread thread: allthreads ){
          // getThreadCpuTime gives -1 for a thread that is no longer alive or when CPU timing is
          // disabled.
          long cpuTime = tmxb.getThreadCpuTime( thread.getId() );
          totalCpuTime += cpuTime;
          // A thread's position in prevthreads is its table row; a thread not found there gets a
          // new row.
          int index = prevthreads.indexOf(thread);
          if( index==-1 ){ // not contain
            prevthreads.add(thread);
            prevcpu.add(cpuTime);

            String[] threaddata = new String[columns.length];
            // Class.toString yields text like "class a.b.Outer$Inner"; splitting on dots and
            // dollars gives "Outer - Inner" for nested classes and, for example, "Thread" for
            // "class java.lang.Thread".
            boolean hasInner = thread.getClass().toString().indexOf("$")!=-1;
            String[] name = thread.getClass().toString().split("\\.|\\$");
            if( hasInner ) threaddata[0] = name[name.length-2]+" - "+name[name.length-1];
            else threaddata[0] = name[name.length-1];
            threaddata[1] = thread.getName();
            threaddata[ID_COL] = thread.getId()+"";
            // Mode index 0, or no GUI yet, shows Min/Norm/Max names for those three values; any
            // other index shows raw numbers.
            if( null!=gui && gui.modeSelect.getSelectedIndex()!=0 )threaddata[PRIORITY_COL] = thread.getPriority() + "";
            else switch( thread.getPriority() ){
              case Thread.MIN_PRIORITY: threaddata[PRIORITY_COL] = "Min"; break;
              case Thread.NORM_PRIORITY: threaddata[PRIORITY_COL] = "Norm"; break;
              case Thread.MAX_PRIORITY: threaddata[PRIORITY_COL] = "Max"; break;
              default: threaddata[PRIORITY_COL] = thread.getPriority() + ""; break;
            }
            // A new row has no previous sample, so its per-scan CPU stays "-" until the next scan;
            // usage is filled later in this same cycle when total CPU is positive.
            threaddata[4] = "-";
            threaddata[5] = getCpuTime(cpuTime);
            threaddata[6] = "-";
            // Under a security manager getStackTrace can throw SecurityException, which is shown
            // as "Not Permitted".
            try{
              StackTraceElement[] traces = thread.getStackTrace();
              // A new row shows the outermost frame (the last element), with its line number when
              // positive, plus the method name of the frame it called.
              if( traces.length>=1 ){
                if( traces.length>=2 ){
                  if( traces[ traces.length-1 ].getLineNumber()>0 )
                    threaddata[7] = traces[ traces.length-1 ].getClassName()+" - "+traces[ traces.length-1 ].getMethodName()+" ("+traces[ traces.length-1 ].getLineNumber()+") : "+traces[ traces.length-2 ].getMethodName();
                  else
                    threaddata[7] = traces[ traces.length-1 ].getClassName()+" - "+traces[ traces.length-1 ].getMethodName()+" : "+traces[ traces.length-2 ].getMethodName();
                }else{
                    if( traces[ traces.length-1 ].getLineNumber()>0 )
                      threaddata[7] = traces[ traces.length-1 ].getClassName()+" - "+traces[ traces.length-1 ].getMethodName()+" ("+traces[ traces.length-1 ].getLineNumber()+")";
                    else
                      threaddata[7] = traces[ traces.length-1 ].getClassName()+" - "+traces[ traces.length-1 ].getMethodName();
                }
              }else threaddata[7] = "-";
            }catch( SecurityException se){
              threaddata[7] = "Not Permitted";
            }
            // Inserts at the end, matching the thread just appended to prevthreads.
            tableModel.insertRow(prevthreads.size()-1, threaddata);
            continue;
          }

          // CPU used since the last scan; cumulative values of 5,000,000 then 7,500,000 ns give
          // 2,500,000, shown as 0:00:00.002.500.
          thiscpu = cpuTime-prevcpu.get(index);
          tableModel.setValueAt( thread.getName(), index, 1 );
          if( null!=gui && gui.modeSelect.getSelectedIndex()!=0 )tableModel.setValueAt( thread.getPriority()+"", index, PRIORITY_COL );
          else switch( thread.getPriority() ){
            case Thread.MIN_PRIORITY: tableModel.setValueAt( "Min", index, PRIORITY_COL ); break;
            case Thread.NORM_PRIORITY: tableModel.setValueAt( "Norm", index, PRIORITY_COL ); break;
            case Thread.MAX_PRIORITY: tableModel.setValueAt( "Max", index, PRIORITY_COL ); break;
            default: tableModel.setValueAt( thread.getPriority()+"", index, PRIORITY_COL ); break;
          }

          tableModel.setValueAt( getCpuTime(thiscpu), index, 4 );
          tableModel.setValueAt( getCpuTime(cpuTime), index, 5 );

          // Stores the new cumulative value as the baseline for the next delta.
          prevcpu.set(index, cpuTime);
          try{
            StackTraceElement[] traces = thread.getStackTrace();
            if( traces.length>=1 ){
              if( traces.length>=2 ){
                // Existing rows show the two innermost frames: the caller at index 1 with its full
                // class, then frame 0 with its class cut to the text after the last dot.
                tableModel.setValueAt( traces[1].getClassName()+" - "+traces[1].getMethodName() + (traces[1].getLineNumber()>0 ? " ("+traces[1].getLineNumber()+") : " : " : ") + traces[0].getClassName().substring(traces[0].getClassName().lastIndexOf(".")+1) +" - "+traces[0].getMethodName() + (traces[0].getLineNumber()>0 ? " ("+traces[0].getLineNumber()+")" : ""), index, 7 );
              }else tableModel.setValueAt( 
                traces[0].getClassName()+" - "+traces[0].getMethodName() + (traces[0].getLineNumber()>0 ? " ("+traces[0].getLineNumber()+") : " : " : "), index, 7
              );
            }else tableModel.setValueAt( "-", index, 7 );

            // Requests from the GUI are reset to -1 before they are served, so each one runs once.
            // The modal dialog lists frames outermost first, numbered from 1, and blocks this
            // scanning thread until it is closed.
            if( null!=gui && -1!=gui.traceThreadID && gui.traceThreadID==thread.getId() ){
              gui.traceThreadID = -1;
              String message = "";
              for( int i=traces.length-1 ; i >= 0; --i ){
                if( traces[i].getLineNumber()>0 )
                  message += (traces.length-i)+" : "+traces[i].getClassName()+" - "+traces[i].getMethodName()+"("+traces[i].getLineNumber()+")\r\n";
                else message += (traces.length-i)+" : "+traces[i].getClassName()+" - "+traces[i].getMethodName()+"\r\n";
              }
              JOptionPane.showMessageDialog(gui, message, thread.getName()+" - Stack Trace", JOptionPane.PLAIN_MESSAGE);
            }

            // Same one-shot handling for an interrupt request: the target thread is interrupted
            // and the result is reported in a blocking dialog.
            if( null!=gui && -1!=gui.interruptThreadID && gui.interruptThreadID==thread.getId() ){
              gui.interruptThreadID = -1;
              thread.interrupt();
              JOptionPane.showMessageDialog(gui, thread.getName()+" ("+thread.getId()+") interrupted", thread.getName()+" - Interrupt", JOptionPane.PLAIN_MESSAGE);
            }
          }catch( SecurityException se){
            tableModel.setValueAt( "Not Permitted", index, 7 );
          }
        }

        // Iterates backwards so that removing row i does not shift rows still to be visited; rows
        // kept as "-" stay in prevthreads.
        for( int i = prevthreads.size()-1; i >= 0 ; --i ){
          if( !allthreads.contains( prevthreads.get(i) ) ){
            if( deleteDeadThread ){
              tableModel.removeRow(i);
              prevthreads.remove(i);
              prevcpu.remove(i);
            }else{
              tableModel.setValueAt( "-", i, 2 );
              tableModel.setValueAt( "-", i, 4 );
              tableModel.setValueAt( "-", i, 6 );
              tableModel.setValueAt( "-", i, 7 );
            }
          }
        }

        if(deleteDeadThread){
          prevthreads.trimToSize();
          prevcpu.trimToSize();
        }

        // Usage is each thread's cumulative CPU as a share of the total over the listed threads,
        // truncated to two decimals: 250 of 1000 gives "25.0 %", and a third gives "33.33 %". The
        // guard avoids division by zero.
        if( totalCpuTime>0 ){
          for( Thread thread: allthreads ){
            int index = prevthreads.indexOf(thread);
            if( index==-1 ) continue;
            long cpuTime = prevcpu.get(index);
            String usage = java.math.BigDecimal.valueOf(cpuTime*100.0/totalCpuTime).toPlainString();
            if( usage.length() > usage.indexOf(".")+3 ) usage = usage.substring(0, usage.indexOf(".")+3 );
            usage += " %";
            tableModel.setValueAt( usage, index, 6 );
          }
        }

        // The first pass builds the GUI at its stored position, or centred on screen, and shows it
        // only if autoShowGUI is set; a hidden tracer keeps scanning until
        // getGUI().setVisible(true) is called.
        if( null==gui ){
          gui = new ThreadTracerGui(tableModel);
          gui.setSize(ThreadTracerGui.WIDTH, ThreadTracerGui.HEIGHT);
          if( ThreadTracerGui.POSX!=-1 && ThreadTracerGui.POSY!=-1 ) gui.setLocation(ThreadTracerGui.POSX, ThreadTracerGui.POSY);
          else ScreenSizeTool.centerFrame(gui);

          gui.setVisible(autoShowGUI);
          gui.setAlwaysOnTop(ThreadTracerGui.ONTOP);
        }else{
          // A hidden panel ends the loop; break skips the sleep.
          if( !gui.panel.isVisible() ){
            killed = true;
            break;
          }
          ((TableRowSorter) gui.table.getRowSorter()).sort();
          gui.setTitle( "Thread Tracer ( "+prevthreads.size()+" )" );
          // Used heap is total minus free; both ratios are relative to the maximum heap, and
          // maxUsed keeps the peak ratio.
          double thisused = rt.totalMemory()-rt.freeMemory();
          gui.allocatedRatio = ((double)rt.totalMemory())/rt.maxMemory();
          gui.usedRatio = thisused/rt.maxMemory();
          if( gui.maxUsed < gui.usedRatio ) gui.maxUsed = gui.usedRatio;
          thisused = thisused/0x100000; // divide by 1024^2
          gui.ramLabel.setText( (int)thisused + " of " + rt.maxMemory()/0x100000 + "M" );
          gui.ramLabel.setToolTipText( "Allocated heap size : "+rt.totalMemory()/0x100000+"M , Used : " + (int)thisused + "M" );

          gui.validate(); gui.repaint();

          // Settings read here take effect from the next sleep and scan.
          refreshTime = gui.refreshTime.getValue();
          if( refreshTime<=0 ) refreshTime = 100;
          deleteDeadThread = gui.clearDead.isSelected();
        }

        // An interrupt from end() ends the sleep; that exception and any other Throwable from a
        // cycle are swallowed, and the loop continues while killed is false.
        sleep(refreshTime);
      }catch( InterruptedException e ){
      }catch( Throwable e ){
      }
    }
    // Clears the reference after the loop ends so getGUI() returns null and the tray listener
    // starts a new tracer.
    gui = null;
  }

  /**
   * Main function
   */
  public static void main(String[]args){
    // Registers the tray entry and also starts a visible tracer immediately, separate from the one
    // the tray entry creates when clicked.
    try{
      LookAndFeel.setDefault();
      ThreadTracer.enableTrayIcon();
      new ThreadTracer().start();
    }catch( Exception e ){
      e.printStackTrace();
    }
  }

}
