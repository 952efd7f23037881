/*
 * Simulates a barrier in an always-on-top Swing window whose label shows an up, down or moving
 * image. A confirmed arm-up or arm-down starts a worker thread that shows the moving image, sleeps
 * for the operating time, then shows the end image, and the readiness checks report false while
 * that worker is set. Without a virtual I/O board the operating time comes from the barrier
 * config; with one it is read from the board's GUI before each move. Call and sensor timestamps
 * follow the same -1 start and ordering rules as the hardware drivers.
 */
package dksh.io;

import dksh.guitool.ImageTool;
import dksh.guitool.ScreenSizeTool;
import dksh.util.VM;
import dksh.util.XmlConfig;

import java.awt.BorderLayout;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class VirtualBarrier extends JFrame implements BarrierDriver {
    /**
     * Icons are loaded once for the class; if any is null the constructor returns before building
     * the window, so isVisible() stays false and no movement threads are ever started.
     */
    private static ImageIcon barrierOpen = ImageTool.getImageIcon("images/main/fieldunit/barrier/barrier_up.png",0,0);
    private static ImageIcon barrierClose = ImageTool.getImageIcon("images/main/fieldunit/barrier/barrier_down.png",0,0);
    private static ImageIcon barrierMove = ImageTool.getImageIcon("images/main/fieldunit/barrier/barrier_move.png",0,0);
    private final JLabel label = new JLabel(barrierClose);
    /**
     * Arm travel time in milliseconds used as the worker's sleep.
     */
    private int operatingTime = 3000;
    private long callingArmUp = -1;
    private long callingArmDown = -1;
    private long successArmUp = -1;
    private long successArmDown = -1;
    private long armArriveEP = -1;
    private long armLeaveEP = -1;
    private long armArriveED = -1;
    private long armLeaveED = -1;
    /**
     * The running movement worker, or null when idle; the worker clears it itself when it finishes
     * or is interrupted.
     */
    private Thread thread = null;
    private VirtualIOBoard viob = null;
    
    public VirtualBarrier(VirtualIOBoard viob) {
        super("Virtual Barrier");
        // Only a standalone barrier reads ArmMovingTime from config; any load or type failure
        // falls back to 3000 ms.
        if (null == viob) {
            try {
                final XmlConfig xmlConfig = new XmlConfig(BarrierType.VIRTUAL.getConfig(),"Barrier");
                if ((null != xmlConfig) && !"".equals(xmlConfig)) {
                    final BarrierType configFor = BarrierType.getEnum(xmlConfig.getString("Type"));
                    if ((null != configFor) && (BarrierType.VIRTUAL == configFor)) {
                        operatingTime = xmlConfig.getInt("Parameter","ArmMovingTime");
                    } else {
                        throw new Exception("config file not for Virtual type");
                    }
                } else {
                    throw new Exception("Failed to load barrier config");
                }
            } catch (final Exception e) {
                operatingTime = 3000;
            }
        } else {
            this.viob = viob;
        }
        if ((null == barrierOpen) || (null == barrierClose) || (null == barrierMove)) {
            return;
        }
        setLayout(new BorderLayout());
        add(label, BorderLayout.CENTER);
        pack();
        // The window is placed 5 pixels left of VirtualIOBoardGui.finalXLocation, and that shared
        // static is then updated so the next window stacks further left. With a board it takes the
        // board GUI's height and top edge; otherwise it sits 5 pixels above the bottom of the
        // screen.
        if (null != viob) {
            setSize(getSize().width,viob.gui.getSize().height);
            setLocation((VirtualIOBoardGui.finalXLocation - getBounds().width - 5),viob.gui.getLocation().y);
            VirtualIOBoardGui.finalXLocation = getLocation().x;
        } else {
            setLocation((VirtualIOBoardGui.finalXLocation - getBounds().width - 5),ScreenSizeTool.getScreenBounds().height - getBounds().height - 5);
            VirtualIOBoardGui.finalXLocation = getLocation().x;
        }
        // Closing the window does nothing, so it stays open for the life of the program.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setAlwaysOnTop(true);
        setResizable(false);
        setVisible(true);
    }
    
    /********************************************************************
     * Interface BarrierDriver
     */
    @Override public boolean isReadyToArmUp() {
        return null == thread;
    }
    
    @Override public void armUpSignalCalling() {
        callingArmUp = VM.upMillis();
    }
    
    @Override public long getArmUpSignalCalling() {
        return callingArmUp;
    }
    
    /**
     * Without a board the configured time is kept; with one, the time follows the board GUI's
     * autoEPED value, so changes apply to the next move.
     */
    private void refreshOperatingTime() {
        if (null == viob) {
            return;
        }
        operatingTime = viob.getArmOperatingTime();
    }
    
    @Override public void armUpSignalSuccess() {
        successArmUp = VM.upMillis();
        // An invisible window, such as one that failed to load its icons, records the timestamp
        // but shows no movement.
        if (isVisible()) {
            // An unfinished move is interrupted and given up to 100 ms to end; its interrupted
            // sleep throws into its catch, so it never sets its end icon.
            if (null != thread) {
                try {
                    thread.interrupt();
                    thread.join(100);
                } catch (final Exception ex) {
                    //Ignore
                }
            }
            thread = new Thread("Virtual Barrier Moving") {
                @Override public void run() {
                    try {
                        refreshOperatingTime();
                        // If the label already shows the open image there is no animation, and the
                        // worker just clears thread.
                        if (!label.getIcon().equals(barrierOpen)) {
                            label.setIcon(barrierMove);
                            // Reread right before sleeping so a value changed on the board GUI
                            // since the worker started is used.
                            refreshOperatingTime();
                            sleep(operatingTime);
                            label.setIcon(barrierOpen);
                        }
                    } catch (final Exception e) {
                        //Ignore
                    }
                    thread = null;
                }
            };
            thread.start();
        }
    }
    
    /**
     * Returns true whatever the timestamps say, so the simulated arm-up is treated as done.
     */
    @Override public boolean isArmUpSuccess() {
        return true;
    }

    @Override public boolean isReadyToArmDown() {
        return null == thread;
    }
    
    @Override public void armDownSignalCalling() {
        callingArmDown = VM.upMillis();
    }
    
    @Override public long getArmDownSignalCalling() {
        return callingArmDown;
    }
    
    @Override public void armDownSignalSuccess() {
        successArmDown = VM.upMillis();
        if (isVisible()) {
            if (null != thread) {
                try {
                    thread.interrupt();
                    thread.join(100);
                } catch (final Exception ex) {
                    //Ignore
                }
            }
            // Same as the arm-up worker but moves to the closed image; the previous worker is
            // stopped first so only one move shows at a time.
            thread = new Thread("Virtual Barrier Moving") {
                @Override public void run() {
                    try {
                        refreshOperatingTime();
                        if (!label.getIcon().equals(barrierClose)) {
                            label.setIcon(barrierMove);
                            refreshOperatingTime();
                            sleep(operatingTime);
                            label.setIcon(barrierClose);
                        }
                    } catch (final Exception e) {
                        //Ignore
                    }
                    thread = null;
                }
            };
            thread.start();
        }
    }
    
    /**
     * Returns true whatever the timestamps say, so the simulated arm-down is treated as done.
     */
    @Override public boolean isArmDownSuccess() {
        return true;
    }
    
    public long getArmUpTime() {
        return 0;
    }
    
    public long getArmDownTime() {
        return 0;
    }
    
    /**
     * Returns false, so the simulated barrier never starts protection.
     */
    @Override public boolean absentLoopTriggered() {
        return false;
    }
    
    @Override public void EndDownTriggered() {
        // Every end-down arrival is recorded, and armLeaveEP is brought forward to it if unset or
        // older.
        armArriveED = VM.upMillis();
        if ((armLeaveEP == -1) || (armLeaveEP < armArriveED)) {
            armLeaveEP = armArriveED;
        }
    }

    @Override public void EndDownReleased() {
        armLeaveED = VM.upMillis();
    }

    @Override public void EndUpTriggered() {
        // Keeps the first end-up arrival after the latest arm-up call and ignores repeated
        // triggers; e.g. callingArmUp 2000 and armArriveEP 2100, a trigger at 2600 returns here.
        if (armArriveEP > callingArmUp) {
            if (callingArmUp < callingArmDown) {
            }
            return;// keep for next detect signal
        }
        armArriveEP = VM.upMillis();
        // Reaching end-up implies leaving end-down, so armLeaveED is moved up if unset or older.
        if ((armLeaveED == -1) || (armLeaveED < armArriveEP)) {
            armLeaveED = armArriveEP;
        }
    }

    @Override public void EndUpReleased() {
        armLeaveEP = VM.upMillis();
    }

    @Override public boolean hasEndUpTrigger() {
        return (armArriveEP != -1) || (armLeaveEP != -1);
    }

    @Override public boolean hasEndDownTrigger() {
        return (armArriveED != -1) || (armLeaveED != -1);
    }
}
