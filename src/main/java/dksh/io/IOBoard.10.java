package dksh.io;

import dksh.card.CardReader;
import dksh.card.CardReaderListener;
import dksh.card.TaskType;
import dksh.card.TicketDrivingDevice;
import dksh.card.TicketReadingDevice;
import dksh.dataport.DataPortListener;
import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.devmon.DeviceMonitor;
import dksh.devmon.DeviceMonitorListener;
import dksh.devmon.Monitorable;
import dksh.fieldnet.FieldNetListener;
import dksh.guitool.LookAndFeel;
import dksh.util.ThreadTracer;
import dksh.util.Watchable;
import dksh.util.Watches;

/**
 * I/O Board.
 */
public class IOBoard implements DataPortListener, TicketDrivingDevice, CardReaderListener, FieldNetListener, Watchable,
                                Monitorable, DeviceMonitorListener
{
    /**
     * Debug.
     */
    protected final Debug debug = new Debug( DebugItem.IOBOARD);
    /**
     * Motor stop commands in the scrolling and eject paths are sent only while this is true.
     */
    private boolean motorWorking = true;
    /**
     * Kill flag.
     */
    private boolean kill = true;
    /**
     * Send interval between commands.
     */
    private int sendInterval = 30;
    /**
     * Pause in ms after a fast stop before the eject path returns.
     */
    private int delayStop = 15;
    /**
     * Reading device.
     */
    protected CardReader readingDevice = null;
    private boolean beamEnable = false;

    /**
     * Scrolls a ticket back and forth under the reader until it is read, polling stops, or the
     * board is killed. Runs at maximum priority so the motor timing is not held up by other
     * threads.
     */
    private class TicketScrollingThread extends Thread implements Watchable
    {
        boolean reseted = true;
        boolean started = false;
        boolean ended = false;

        public TicketScrollingThread()
        {
            super( "Ticket Scrolling Thread");
            setPriority( Thread.MAX_PRIORITY);
        }

        /*
         * (no JavaDoc) @see dksh.util.Watchable#getGroup()
         */
        public String getGroup()
        {
            return "IO Control";
        }

        /*
         * (no JavaDoc) @see dksh.util.Watchable#isWatchEnded()
         */
        public boolean isWatchEnded()
        {
            // The watch ends together with the board's kill flag, not with this thread's own run.
            return kill;
        }

        /*
         * (no JavaDoc) @see dksh.util.Watchable#replyRefreshRate()
         */
        public int replyRefreshRate()
        {
            return 100;
        }

        public void run()
        {
            started = true;
            int retry = 1;
            // Loops until the board is killed, the reader reports a find, or the reader leaves
            // POLL mode; each pass moves the ticket once more under the reader and counts as one
            // retry.
            while ( !kill && !((TicketReadingDevice)readingDevice.getDevice()).readFound()
                      && readingDevice.getTaskType() == TaskType.POLL)
            {
                switch ( ((TicketReadingDevice)readingDevice.getDevice()).getControlDirection())
                {
                    default :
                        try
                        {
                            sleep( 100);
                        }
                        catch ( Exception ex)
                        {
                        }
                        if ( getIOState( IOBoardTriggerSource.S1)
                              && getIOState( IOBoardTriggerSource.S2))
                        {
                            // Both sensors covered means the ticket spans the reader; it is driven
                            // out past S2 and then back in, giving the reader a second look on
                            // each pass.
                            if ( ticketLeave( 2, 1, 360))
                            {
                                // beamEnable stays true only between a successful pass and the end
                                // of the thread, where it is reset to false.
                                beamEnable = true;
                                if ( motorWorking)
                                {
                                    motorStop();
                                }

                                try
                                {
                                    // The first pass waits 800 ms with the motor stopped so the
                                    // reader has time on the ticket; later passes wait only 200
                                    // ms.
                                    if ( retry == 1)
                                    {
                                        sleep( 800);
                                    }
                                    else
                                    {
                                        sleep( 200);
                                    }
                                    // If the reader has seen something but not yet a full read, it
                                    // gets another 100 ms before the ticket is pulled back.
                                    if ( ((TicketReadingDevice)readingDevice.getDevice()).readSomething()
                                          && !((TicketReadingDevice)readingDevice.getDevice()).readFound()
                                          && readingDevice.getTaskType() == TaskType.POLL)
                                    {
                                        sleep( 100);
                                    }
                                }
                                catch ( Exception ex)
                                {
                                }

                                ticketEnter( 1, 0, 380);
                                if ( motorWorking)
                                {
                                    motorStop();
                                }
                                // The retry event fires only while polling is still live, so a
                                // read found during the back-and-forth pass ends the loop without
                                // a spurious retry notice.
                                if ( !kill && !((TicketReadingDevice)readingDevice.getDevice()).readFound()
                                      && readingDevice.getTaskType() == TaskType.POLL)
                                {
                                    ((TicketReadingDevice)readingDevice.getDevice()).fireRetried( retry);
                                }
                            }
                            else
                            {
                                // If the ticket could not be moved off S2 within 360 ms, it is
                                // pulled back in before the next pass instead of being left part
                                // way.
                                ticketEnter( 1, 0, 360);
                                if ( motorWorking)
                                {
                                    motorStop();
                                }
                            }
                        }
                        else if ( getIOState( IOBoardTriggerSource.S1))
                        {
                            ticketEnter( 2, 1, 100);
                            if ( motorWorking)
                            {
                                motorStop();
                            }
                        }
                        else if ( getIOState( IOBoardTriggerSource.S2))
                        {
                            ticketEnter( 1, 0, 100);
                            if ( motorWorking)
                            {
                                motorStop();
                            }
                        }
                        else if ( !kill && !((TicketReadingDevice)readingDevice.getDevice()).readFound()
                                   && readingDevice.getTaskType() == TaskType.POLL)
                        {
                            ((TicketReadingDevice)readingDevice.getDevice()).fireRetried( retry);
                        }
                        break;
                }
                retry++;
            }
            // These flags are set only after the loop exits, so a watcher that sees ended true
            // knows no more motor commands will come from this thread.
            beamEnable = false;
            reseted = false;
            ended = true;

            debug.log( "Motor", "Scrolling", "Ticket Scrolling Thread ended");
        }
    }

    /**
     * Moves the ticket out of the reader path. Returns false with no reading device or when a
     * sensor step times out. Direction 1 drives out through S1 and S2; every other direction uses
     * the sensor-guided path below.
     */
    private boolean ejectBarcode()
    {
        if ( null == readingDevice)
        {
            return false;
        }

        debug.log( 7, "Motor", "Scrolling", "Ejecting barcode (absent detect="
                    + ((TicketReadingDevice)readingDevice.getDevice()).requireEjectDetect() + ")...");
        switch ( (((TicketReadingDevice)readingDevice.getDevice()).getControlDirection()))
        {
            case 1 :
                // Each step must see the expected sensor change within its time limit; on any
                // failure the motor is stopped so the ticket is not left driven.
                if ( !ticketLeave( 1, 1, 1000, false))
                {
                    motorStop();
                    debug.log( 7, "Motor", "Scrolling", "Barcode eject failed");
                    return false;
                }
                if ( !ticketEnter( 2, 1, 2000, false))
                {
                    motorStop();
                    debug.log( 7, "Motor", "Scrolling", "Barcode eject failed");
                    return false;
                }
                if ( !ticketLeave( 2, 1, 3000))
                {
                    motorStop();
                    debug.log( 7, "Motor", "Scrolling", "Barcode eject failed");
                    return false;
                }
                debug.log( 7, "Motor", "Scrolling", "Barcode ejected");
                return true;

            default :
                // Without eject detection, the ticket is stepped past S2 and then S1 with fixed
                // limits, and on failure backed out for 2 s.
                if ( !((TicketReadingDevice)readingDevice.getDevice()).requireEjectDetect())
                {
                    // Neither sensor covered: a short 50 ms backward nudge first tries to bring
                    // the ticket back under a sensor.
                    if ( !getIOState( IOBoardTriggerSource.S2) && !getIOState( IOBoardTriggerSource.S1))
                    {
                        motorBackward( 50);
                        try
                        {
                            Thread.sleep( 100);
                        }
                        catch ( Exception ex)
                        {
                        }
                    }
                    if ( !ticketEnter( 2, 0, 1000, false))
                    {
                        motorBackward( 2000);
                        try
                        {
                            Thread.sleep( 2000);
                        }
                        catch ( Exception ex)
                        {
                        }
                        debug.log( "Motor", "Scrolling", "Barcode eject failed");
                        return false;
                    }
                    if ( !ticketEnter( 1, 0, 2000, false))
                    {
                        motorBackward( 2000);
                        try
                        {
                            Thread.sleep( 2000);
                        }
                        catch ( Exception ex)
                        {
                        }
                        debug.log( "Motor", "Scrolling", "Barcode eject failed");
                        return false;
                    }
                    if ( !ticketLeave( 1, 0, 1000))
                    {
                        motorBackward( 2000);
                        try
                        {
                            Thread.sleep( 2000);
                        }
                        catch ( Exception ex)
                        {
                        }
                        debug.log( "Motor", "Scrolling", "Barcode eject failed");
                        return false;
                    }

                    debug.log( 7, "Motor", "Scrolling", "Barcode ejected");
                    return true;
                }
                else
                {
                    // With eject detection the ticket is meant to end up held under S1 after
                    // leaving S2.
                    if ( !getIOState( IOBoardTriggerSource.S2) && !getIOState( IOBoardTriggerSource.S1))
                    {
                        motorBackward( 200);
                        try
                        {
                            Thread.sleep( 200 + sendInterval + sendInterval);
                        }
                        catch ( Exception ex)
                        {
                        }
                    }

                    // S2 not covered means the ticket has slipped off its expected place; it is
                    // restored through S1 when possible.
                    if ( !getIOState( IOBoardTriggerSource.S2))
                    {
                        debug.log( 7, "Motor", "Scrolling",
                                   "barcode not stand at the specific location, try to restore");
                        if ( getIOState( IOBoardTriggerSource.S1))
                        {
                            if ( !ticketEnter( 2, 1, 300))
                            {
                                motorBackward( 2000);
                                try
                                {
                                    Thread.sleep( 2000);
                                }
                                catch ( Exception ex)
                                {
                                }
                                debug.log( 2, "Motor", "Scrolling", "Barcode eject failed");
                                return false;
                            }
                            if ( !ticketLeave( 2, 0, 1000))
                            {
                                motorBackward( 2000);
                                try
                                {
                                    Thread.sleep( 2000);
                                }
                                catch ( Exception ex)
                                {
                                }
                                debug.log( 2, "Motor", "Scrolling", "Barcode eject failed");
                                return false;
                            }
                            debug.log( 7, "Motor", "Scrolling", "restore ok");
                            try
                            {
                                Thread.sleep( 100);
                            }
                            catch ( Exception ex)
                            {
                            }
                            if ( getIOState( IOBoardTriggerSource.S1))
                            {
                                debug.log( 7, "Motor", "Scrolling", "Barcode ejected - barcode under S1");
                            }
                            else
                            {
                                debug.log( "Motor", "Scrolling", "Barcode ejected - cant keep barcode under S1");
                            }
                            // Fast stop plus delayStop pause, so the next command does not arrive
                            // while the motor is still stopping.
                            sendCmd( IOControlCommand.MOTOR_FAST_STOP);
                            try
                            {
                                Thread.sleep( delayStop);
                            }
                            catch ( Exception ex)
                            {
                            }
                            return true;
                        }
                        else
                        {
                            // Neither sensor found the ticket; the motor backs out for 2 s, yet
                            // this path still returns true.
                            motorBackward( 2000);
                            try
                            {
                                Thread.sleep( 2000);
                            }
                            catch ( Exception ex)
                            {
                            }
                            debug.log( "Motor", "Scrolling", "Barcode eject failed");
                            return true;
                        }
                    }

                    if ( ticketLeave( 2, 0, 500))
                    {
                        if ( motorWorking)
                        {
                            motorStop();
                        }
                        if ( getIOState( IOBoardTriggerSource.S1))
                        {
                            debug.log( 7, "Motor", "Scrolling", "Barcode ejected - barcode under S1");
                        }
                        else
                        {
                            debug.log( "Motor", "Scrolling", "Barcode ejected - cant keep barcode under S1");
                        }
                        sendCmd( IOControlCommand.MOTOR_FAST_STOP);
                        try
                        {
                            Thread.sleep( delayStop);
                        }
                        catch ( Exception ex)
                        {
                        }
                        return true;
                    }
                    else
                    {
                        motorBackward( 2000);
                        try
                        {
                            Thread.sleep( 2000);
                        }
                        catch ( Exception ex)
                        {
                        }
                        debug.log( "Motor", "Scrolling", "Barcode eject failed");
                        return false;
                    }
                }
        }
    }

    /**
     * Pulls the ticket in. Direction 1 enters at S1 and finishes with a 1 s backward run; other
     * directions run the sensors in reverse and finish with a forward run. On failure the motor
     * runs 2 s the way that ends the receive, and false is returned.
     */
    private boolean receiveBarcode()
    {
        if ( null == readingDevice)
        {
            return false;
        }

        debug.log( 7, "Motor", "Scrolling", "Receiving barcode...");
        switch ( (((TicketReadingDevice)readingDevice.getDevice()).getControlDirection()))
        {
            case 1 :
                if ( !ticketEnter( 1, 0, 1000, false))
                {
                    motorBackward( 2000);
                    try
                    {
                        Thread.sleep( 2000);
                    }
                    catch ( Exception ex)
                    {
                    }
                    debug.log( "Motor", "Scrolling", "Barcode receive failed");
                    return false;
                }
                if ( !ticketLeave( 2, 0, 1000, false))
                {
                    motorBackward( 2000);
                    try
                    {
                        Thread.sleep( 2000);
                    }
                    catch ( Exception ex)
                    {
                    }
                    debug.log( "Motor", "Scrolling", "Barcode receive failed");
                    return false;
                }
                if ( !ticketLeave( 1, 0, 2000, false))
                {
                    motorBackward( 2000);
                    try
                    {
                        Thread.sleep( 2000);
                    }
                    catch ( Exception ex)
                    {
                    }
                    debug.log( "Motor", "Scrolling", "Barcode receive failed");
                    return false;
                }
                // This final run is not checked; the receive counts as done once the ticket has
                // left S1.
                motorBackward( 1000);
                debug.log( 7, "Motor", "Scrolling", "Barcode received");
                return true;
            default :
                if ( !ticketLeave( 1, 1, 1000, false))
                {
                    motorForward( 2000);
                    try
                    {
                        Thread.sleep( 2000);
                    }
                    catch ( Exception ex)
                    {
                    }
                    debug.log( "Motor", "Scrolling", "Barcode receive failed");
                    return false;
                }
                if ( !ticketEnter( 2, 1, 1000, false))
                {
                    motorForward( 2000);
                    try
                    {
                        Thread.sleep( 2000);
                    }
                    catch ( Exception ex)
                    {
                    }
                    debug.log( "Motor", "Scrolling", "Barcode receive failed");
                    return false;
                }
                if ( !ticketLeave( 2, 1, 2000, false))
                {
                    motorForward( 2000);
                    try
                    {
                        Thread.sleep( 2000);
                    }
                    catch ( Exception ex)
                    {
                    }
                    debug.log( "Motor", "Scrolling", "Barcode receive failed");
                    return false;
                }
                // Only this last forward run is checked; if it fails, a longer 2 s run is tried
                // before false is returned.
                if ( !motorForward( 500))
                {
                    motorForward( 2000);
                    try
                    {
                        Thread.sleep( 2000);
                    }
                    catch ( Exception ex)
                    {
                    }
                    debug.log( "Motor", "Scrolling", "Barcode receive failed");
                    return false;
                }
                debug.log( 7, "Motor", "Scrolling", "Barcode received");
                try
                {
                    // The 500 ms pause lets the motor finish before the caller sends its next
                    // command.
                    Thread.sleep( 500);
                }
                catch ( Exception ex)
                {
                }
                return true;
        }
    }

    /**
     * Brings the ticket to rest under S1 after it has passed S2. In the default direction each of
     * four stages gets at most 5 short motor moves; running out of moves returns false with no
     * extra recovery run.
     */
    private boolean insertBarcode()
    {
        if ( null == readingDevice)
        {
            return false;
        }

        int retry;

        debug.log( 7, "Motor", "Scrolling", "Inserting barcode...");

        switch ( (((TicketReadingDevice)readingDevice.getDevice()).getControlDirection()))
        {
            case 1 :
                if ( !ticketEnter( 1, 0, 1000, false))
                {
                    motorStop();
                    debug.log( "Motor", "Scrolling", "Barcode insert failed");
                    return false;
                }
                if ( !ticketLeave( 2, 0, 500))
                {
                    motorStop();
                    debug.log( "Motor", "Scrolling", "Barcode insert failed");
                    return false;
                }
                debug.log( 7, "Motor", "Scrolling", "Barcode inserted");
                return true;

            default :
                retry = 5;
                do
                {
                    // The check comes before the move, so a stage makes at most 5 moves, and its
                    // 6th pass returns false.
                    if ( retry == 0)
                    {
                        return false;
                    }
                    motorForward( 100);
                    try
                    {
                        Thread.sleep( 100 + sendInterval + sendInterval);
                    }
                    catch ( Exception ex)
                    {
                    }
                    retry--;
                    debug.log( 7, "Motor", "Scrolling", "inserting step 1 : retry " + (5 - retry));
                } while ( !getIOState( IOBoardTriggerSource.S1));

                retry = 5;
                do
                {
                    if ( retry == 0)
                    {
                        return false;
                    }
                    motorForward( 200);
                    try
                    {
                        Thread.sleep( 200 + sendInterval + sendInterval);
                    }
                    catch ( Exception ex)
                    {
                    }
                    retry--;
                    debug.log( 7, "Motor", "Scrolling", "inserting step 2 : retry " + (5 - retry));
                } while ( !getIOState( IOBoardTriggerSource.S2));

                retry = 5;
                do
                {
                    if ( retry == 0)
                    {
                        return false;
                    }
                    motorForward( 200);
                    try
                    {
                        Thread.sleep( 200 + sendInterval + sendInterval);
                    }
                    catch ( Exception ex)
                    {
                    }
                    retry--;
                    debug.log( 7, "Motor", "Scrolling", "inserting step 3 : retry " + (5 - retry));
                } while ( getIOState( IOBoardTriggerSource.S1));

                // The ticket has overshot S1; it is stepped back in 100 ms moves until S1 covers
                // it again.
                retry = 5;
                do
                {
                    if ( retry == 0)
                    {
                        return false;
                    }
                    motorBackward( 100);
                    try
                    {
                        Thread.sleep( 100 + sendInterval + sendInterval);
                    }
                    catch ( Exception ex)
                    {
                    }
                    retry--;
                    debug.log( 7, "Motor", "Scrolling", "inserting step 4 : retry " + (5 - retry));
                } while ( !getIOState( IOBoardTriggerSource.S1));
                return true;
        }
    }

    /**
     * Stand-alone test start: sets up logging and monitors for one board, then turns the ticket
     * button on. Any exception is logged, not thrown.
     */
    public static void main( String[] args)
    {
        try
        {
            LookAndFeel.setDefault();
            Debug.enableTrayIcon();
            Debug.setFile( "iotest");
            Debug.setLogFile( "ioboard");
            ThreadTracer.enableTrayIcon();
            IOBoard iob;
            iob = new IOBoard();
            // Init runs before the board is added to the monitor and watch lists, so those never
            // see a board that is not yet initialised.
            iob.init();
            DeviceMonitor.enableTrayIcon();
            DeviceMonitor.addSystemMonitors();
            DeviceMonitor.addMonitor( iob);
            Watches.commonWatches().enableTrayIcon();
            Watches.addWatch( iob);
            iob.startMonitor();
            iob.setTicketButton( true);
        } catch ( Exception ex)
        {
            Debug.setLog(DebugItem.IOBOARD, ex);
        }
    }
}
