package dksh.io;
import dksh.card.CardEvent;
import dksh.card.CardReader;
import dksh.card.CardReaderListener;
import dksh.card.CardType;
import dksh.card.TaskType;
import dksh.card.TicketDrivingDevice;
import dksh.card.TicketReadingDevice;
import dksh.dataport.DataPort;
import dksh.dataport.DataPortListener;
import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.devmon.DeviceMonitorListener;
import dksh.devmon.Monitorable;
import dksh.fieldnet.FieldNetListener;
import dksh.sound.SystemSound;
import dksh.util.VM;
import dksh.util.Watchable;

public class IOBoard implements DataPortListener, TicketDrivingDevice, CardReaderListener, FieldNetListener, Watchable, Monitorable, DeviceMonitorListener
{
    private DataPort port;
    protected final Debug	debug = new Debug(DebugItem.IOBOARD);
    
    private boolean locked = false;		         // true for Barrier locked
    private int vehicleCount = 0;                // number of vehicles passing local vehicle loop
    private int remoteVehicleCount = 0;          // number of vehicles passing remote vehicle loop, used for checking only
    
    private int barrierControlSequence = 0;
    
    /*
     * This thread is used to release the ArmUp / ArmDown pin
     * after some time specified by upDownPulseWidth. 
     */
    private Thread barrierSignalReleaseThread = new Thread("Dummy");
    
    /*
     * Flags to handle DSR override arm-up
     */
    private boolean dsrPresenceOverride = false;	    // store whether DSR override arm-down happened
    private boolean dsrWaitRemoteFalling = false;		// DSR override arm-down also needs confirmation of event "dsr is released" from remote side
    
    private BarrierType barrierType = BarrierType.VIRTUAL;
    private BarrierDriver barrierDriver = null;
    private boolean protectionActivated = false;
    
    private int upDownPulseWidth = 1000;
    private int sendInterval = 30;
    
    private int version = 1;
    
    private boolean forceArmUpIgnoringDSR = false;
    
    protected CardReader readingDevice = null;
    
    private boolean beamEnable = false;
    
    private TicketDrivingThread ticketDrivingThread = null;
    
    private boolean captureEject = false;
    
    private boolean autoGenOctopusSound = true;
    
    private IOControlMonitor monitor = null;
    
    /*********************************************/
    /*          CONTROLLING BARRIER ARM          */
    /*********************************************/
    
    private final Object updownLock = new Object();
    
    public boolean barrierUp(boolean incCounter, boolean enableRetry)
    {
        synchronized (updownLock)
        {
            // Version 3 boards count vehicles and time the arm themselves. Only the command with
            // its sequence number is sent, and the local DSR, protection and pulse logic is
            // skipped.
            if (version == 3)
            {
                if (incCounter)
                {
                    if (incVehicleCount())
                    {
                        if (enableRetry)
                        {
                            startArmUpRetry();
                        }
                        return true;
                    }
                }
                else
                {
                    // Slot 1 carries a fresh sequence number so the board can tell a new command
                    // from a repeated one.
                    IOControlCommand.BARRIER_UP_ONLY.setValue(1, getBarrierControlSequence());
                    if (sendAndWait(IOControlCommand.BARRIER_UP_ONLY))
                    {
                        if (enableRetry)
                        {
                            startArmUpRetry();
                        }
                        return true;
                    }
                }
                return false;
            }
            
            // Any explicit arm command cancels software barrier protection.
            protectionActivated = false;
            
            // == add: solution to resolve DSR conflict "by forcing vehicle to go OVER DSR(WHEN IT IS ON) if it is allowed to do so" ==
            if (dsrPresenceOverride && forceArmUpIgnoringDSR)        // in such a situation, we ignore all our busy job & wait for DSR being released
            {
                debug.log(1, "DSR", "Force ArmUp", "Force ArmUp ignoring DSR override");
                dsrWaitRemoteFalling   = false;
                // The remote DSR is counted as released only when the local DSR falls after now
                // plus one debounce period. If that never happens, the loop gives up after five
                // debounce periods.
                long targetDsrDownTime = VM.upMillis() + port.getDsrDebouncing();
                long waitTimeout = VM.upMillis() + (port.getDsrDebouncing() * 5L);
                
                cutOtherSidePresent("Force ArmUp");
                // This polls every 50 ms while still holding updownLock, so barrierDown and other
                // barrierUp calls block for up to five debounce periods.
                while (VM.upMillis() < waitTimeout)
                {
                    try
                    {
                        Thread.sleep(50);
                    }
                    catch (InterruptedException e1)
                    {
                    }
                    // wait for the local DSR to be on AGAIN & later off
                    if (port.lastDSRDownTime() > targetDsrDownTime)
                    {
                        debug.log(1, "DSR", "Restore", "Remote side released DSR");
                        break;
                    }
                }
                
                // Both override flags are cleared whether the release was seen or the wait timed
                // out. Without this the vehicle could never be let over the DSR.
                dsrWaitRemoteFalling  = false;                
                dsrPresenceOverride     = false;
            }
            
            if (incCounter == true)
            {
                incVehicleCount();
            }
            
            // When an override is active and forcing is off, ArmUp is deferred by 500 ms instead
            // of failing. It retries until the override is cleared.
            if (dsrPresenceOverride == false || forceArmUpIgnoringDSR)
            {
                if (barrierDriver.isReadyToArmUp())
                {
                    barrierSignalStop();
                    debug.log(2, "Barrier", "Up", barrierType.getTag()+" barrier ready, sending ArmUp");
    
                    barrierDriver.armUpSignalCalling();
                    
                    
                    // Version 1 drives two levels: ARM_DOWN_RELEASE must succeed before ARM_UP is
                    // sent. Version 2 sends a single pulse. The locked and unlocked version 2
                    // branches send the same ARM_UP_PULSE, so a failed first send is tried once
                    // more before giving up.
                    if ( (version == 1 && sendAndWait(IOControlCommand.ARM_DOWN_RELEASE) && 
                         sendAndWait(IOControlCommand.ARM_UP))                            ||
                         
                         (version == 2 && locked && sendAndWait(IOControlCommand.ARM_UP_PULSE)) ||
                         
                         (version == 2 && sendAndWait(IOControlCommand.ARM_UP_PULSE))
                       )
                    {
                        debug.log(2, "Barrier", "Up", "ArmUp Echo OK");
                        barrierDriver.armUpSignalSuccess();
                        
                        // only in Dynarail V1 board, we need send pulse periodically
                        if (!locked && version == 1)
                        {
                            // The release thread drops the ArmUp level after upDownPulseWidth ms,
                            // with up to 3 attempts. While locked it is not started, so the ArmUp
                            // level stays held.
                            barrierSignalReleaseThread = new Thread("ArmUp Release Thread")
                            {
                                public void run()
                                {
                                    try {sleep(upDownPulseWidth);} catch (Exception e) {}
                                    boolean releaseResult = false;
                                    int retry = 3;
                                    while (releaseResult == false && retry > 0)
                                    {
                                        releaseResult = sendAndWait(IOControlCommand.ARM_UP_RELEASE);
                                        retry--;
                                        if (interrupted() == true)
                                        {
                                            break;
                                        }
                                    }
                                    
                                    if (interrupted() == true)
                                    {
                                        debug.log(2, "Barrier", "Up", "ArmUp Release Thread killed , Result = " + releaseResult);
                                    }
                                    else
                                    {
                                        debug.log(2, "Barrier", "Up", "ArmUp Release Thread ended , Result = " + releaseResult);
                                    }
                                    // Clearing the field marks that no release is still pending. A
                                    // later ArmUp or ArmDown may already have replaced it.
                                    barrierSignalReleaseThread = null;
                                }                            
                            };
                            barrierSignalReleaseThread.start();
                        }
                        
                        cutOtherSidePresent("ArmUp sent");
                        startCountArmUpTooLong("ArmUp sent");
                        if (enableRetry)
                        {
                            startArmUpRetry();
                        }
                        return true;
                    }
                    else
                    {
                        debug.log(2, "Barrier", "Up", "ArmUp Echo missing");       
                        
                        // we dont have to do retry here because the "updown retry" thread may be on
                    }
                }
                else
                {
                    debug.log(2, "Barrier", "Up", barrierType.getTag()+" barrier not ready for ArmUp , task to 100ms later");
                    // This reschedules through the overload taking a delay in ms and reports true.
                    // The caller sees success even though ArmUp has not been sent yet.
                    barrierUp(100, enableRetry);
                    return true;
                }
            }
            else
            {
                debug.log(2, "Barrier", "Up", "DSR overriding , task delay 500ms later");
                barrierUp(500, enableRetry);
                return true;
            }
            
            return false;
        }
    }
    
    public boolean barrierDown()
    {
        synchronized (updownLock)
        {
            if (version == 3)
            {
                // On version 3 the board lowers the arm itself once its count allows. Here only
                // the local retry is stopped.
                stopArmUpRetry("Calling ArmDown");
                return true;
            }
            
            protectionActivated = false;
            
            // A locked arm must stay up. ArmDown is refused until barrierLock(false) clears the
            // lock.
            if (locked == true)
            {
                debug.log(2, "Barrier", "Down", "ArmDown not sent because arm is locked (lock state="+locked+")");
                return false;
            }
            
            stopArmUpRetry("Calling ArmDown");
            // ArmDown is sent only when no vehicle is still expected. A count of 1 or more leaves
            // the arm up and returns false.
            if (0 >= vehicleCount)
            {
                // sideway integration: ASS: auto sideway selection, AS: AddOn sensor, CR:Conter roller, BBS: bump barrier switch
                // even when vehicle count <= 0, ArmDown is delayed while the AddOn sensor or bump barrier switch is active
                if ( this.getIOState(IOBoardTriggerSource.AS) == true)
                {
                    debug.log(2, "Barrier", "Down", "ArmDown scheduled because AS closed");
                    // While the AddOn sensor or bump barrier switch is active, ArmDown is retried
                    // every 1000 ms until both clear.
                    this.barrierDown(1000);
                    return true;
                }
                else if (this.getIOState(IOBoardTriggerSource.BBS) == true)
                {
                    debug.log(2, "Barrier", "Down", "ArmDown scheduled because BBS blocked");
                    this.barrierDown(1000);
                    return true;
                }
                
                if (barrierDriver.isReadyToArmDown())
                {
                    barrierSignalStop();
                    debug.log(2, "Barrier", "Down", barrierType.getTag()+" barrier ready, sending ArmDown");
                    
                    barrierDriver.armDownSignalCalling();

                    // For version 1, the ArmUp level is released before ArmDown is raised so that
                    // the two levels are never held together.
                    if ( (version == 1 && sendAndWait(IOControlCommand.ARM_UP_RELEASE) && 
                         sendAndWait(IOControlCommand.ARM_DOWN))                   ||
                         
                         (version == 2 && sendAndWait(IOControlCommand.ARM_DOWN_PULSE))
                       )
                    {
                        debug.log(2, "Barrier", "Down", "ArmDown Echo OK");
                        barrierDriver.armDownSignalSuccess();
                        
                        // only in Dynarail V1 board, we need send pulse periodically
                        if (version == 1)
                        {
                            barrierSignalReleaseThread = new Thread("ArmDown Release Thread")
                            {
                                public void run()
                                {
                                    try {sleep(upDownPulseWidth);} catch (Exception e) {}
                                    boolean releaseResult = false;
                                    int retry = 3;
                                    while (releaseResult == false && retry > 0)
                                    {
                                        releaseResult = sendAndWait(IOControlCommand.ARM_DOWN_RELEASE);
                                        retry--;
                                        if (interrupted() == true)
                                        {
                                            break;
                                        }
                                    }
                                    
                                    if (interrupted() == true)
                                    {
                                        debug.log(2, "Barrier", "Down", "ArmDown Release Thread killed , Result = " + releaseResult);
                                    }
                                    else
                                    {
                                        debug.log(2, "Barrier", "Down", "ArmDown Release Thread ended , Result = " + releaseResult);
                                    }
                                    barrierSignalReleaseThread = null;
                                }    
                            };    
                            barrierSignalReleaseThread.start();
                        }

                        
                        // The vehicle is supposed to have entered the free flow lane after we send this ArmDOWN command.
                        // Enable the other side vehicle loop detection 
                        // NOTE: some disabled EntryBarrier is not aware of the removal of the other side card. 
                        //       This ArmDOWN is necessary to trigger the free flow system to look for the card on other side.
                        restoreOtherSidePresent("ArmDown sent");
                        // A barrier with no end-position feedback never reports reaching the top.
                        // The ArmUp-too-long timer is stopped here instead of on an end-up event.
                        if (barrierDriver.hasEndUpTrigger() == false && barrierDriver.hasEndDownTrigger() == false)
                        {
                            stopCountArmUpTooLong("ArmDown sent for Barrier without EP and ED trigger");
                        }
                        
                        return true;
                    }
                    else
                    {
                        debug.log(2, "Barrier", "Down", "ArmDown Echo missing");
                    }
                }
                else
                {
                    debug.log(2, "Barrier", "Down", barrierType.getTag()+" barrier not ready for ArmDown , task to 100ms later");
                    // A barrier that is not ready is retried 100 ms later, and true is returned as
                    // if ArmDown had been sent.
                    barrierDown(100);
                    return true;
                }
            }
            else
            {
                debug.log(2, "Barrier", "Down", "ArmDown not sent because vehicle count = "+vehicleCount);
            }
            
            return false;
        }
    }
    
    public boolean barrierLock(boolean setLock)
    {
        // Version 3 leaves lock state to the board. The local locked flag and the monitor are not
        // updated, and isBarrierLocked reads the BL input instead.
        if (version == 3)
        {
            if (setLock)
            {
                return sendAndWait(IOControlCommand.BARRIER_LOCK);
            }
            else
            {
                return sendAndWait(IOControlCommand.BARRIER_UNLOCK);
            }
        }
        
        protectionActivated = false;
        
        // Repeating the current state sends nothing but still reports it to the monitor, which
        // keeps the monitor in sync.
        if (locked == setLock)
        {
            if (null != monitor)
            {
                monitor.barrierLock(locked);
            }
            return true;
        }
        
        if (setLock)
        {
            debug.log(2, "Barrier", "Lock", "Locking Arm");
            // On version 2 the lock is set before raising the arm so that barrierUp takes its
            // locked path. If the arm fails to rise, the lock is cleared again.
            if (version == 2)
            {
                locked = true;
            }
            if (barrierUp(false))
            {
                locked = true;
                
                if (null != monitor)
                {
                    monitor.barrierLock(locked);
                }
                
                return true;
            }
            else
            {
                locked = false;
                
                if (null != monitor)
                {
                    monitor.barrierLock(locked);
                }
                
                return false;
            }
        }
        else
        {
            debug.log(2, "Barrier", "Unlock", "Un-Locking Arm");
            // The count is zeroed before unlocking so that the following barrierDown is not
            // refused for a leftover count.
            setVehicleCount(0);
            locked = false;
            
            if (null != monitor)
            {
                monitor.barrierLock(locked);
            }
            
            return barrierDown();
        }
    }
    
    public boolean isBarrierLocked()
    {
        if (version == 3)
        {
            return getIOState(IOBoardTriggerSource.BL);
        }
        else
        {
            return locked;
        }
    }
    
    boolean barrierProtection()
    {
        boolean result = true;
        
        debug.log(1, "Barrier", "Protect", "Activating software barrier protection");
        // Protection raises the arm by pulse no matter what the version is. It tries at most twice
        // and sounds the fail beep whether or not an echo came back.
        barrierDriver.armUpSignalCalling();
        
        if (!sendAndWait(IOControlCommand.ARM_UP_PULSE))
        {
            if (!sendAndWait(IOControlCommand.ARM_UP_PULSE))
            {
                debug.log(1, "Barrier", "Protect", "ArmUp Echo no echo");
                result = false;
            }
            else
            {
                barrierDriver.armUpSignalSuccess();
                
                debug.log(1, "Barrier", "Protect", "Barrier protection activated at retry");
            }
        }
        else
        {
            barrierDriver.armUpSignalSuccess();
            
            debug.log(1, "Barrier", "Protect", "Barrier protection activated");
        }
        
        SystemSound.failBeep(true);
        
        return result;
    }
    
    private int getBarrierControlSequence()
    {
        barrierControlSequence++;
        
        // The sequence runs 1..255 and never returns 0. Reaching 255 resets the counter, so the
        // next call returns 1 again.
        if (barrierControlSequence >= 255)
        {
            barrierControlSequence = 0;
            return 255;
        }
        else
        {
            return barrierControlSequence;
        }
    }
    
    public boolean incVehicleCount()
    {
        if (version == 3)
        {
            IOControlCommand.BARRIER_UP_INC_VEHICLE_COUNT.setValue(1, getBarrierControlSequence());
            if (sendAndWait(IOControlCommand.BARRIER_UP_INC_VEHICLE_COUNT))
            {
                // Vehicles from the other side are only held off once the board has confirmed the
                // increment.
                cutOtherSidePresent("ArmUp sent"); // notice the remote end that we are ready to accept vehicles from the other side
                return true;
            }
            return false;
        }
        
        int oldCount = vehicleCount;
        
        // A negative count from surplus decrements is raised to 0 first. For example, -2 becomes
        // 1, not -1.
        if (vehicleCount < 0)
        {
            vehicleCount = 0;
        }
        vehicleCount++;
        
        debug.log(2, "VehicleCount", "INC", "INC : "+oldCount+" -> "+vehicleCount);
        
        if (null != monitor)
        {
            monitor.vehicleCount(vehicleCount);
        }
                
        return true;
    }
    
    public void decVehicleCount()
    {
        if (version == 3)
        {
            //do nothing in the new algorithm
            return;
        }
        
        int oldCount = vehicleCount;
        
        // The count may go below zero here. incVehicleCount and the check in barrierDown (count <=
        // 0) allow for this.
        vehicleCount--;
        
        debug.log(2, "VehicleCount", "DEC", "DEC : "+oldCount+" -> "+vehicleCount);
         
        if (null != monitor)
        {
            monitor.vehicleCount(vehicleCount);
        }
    }
    
    public boolean setVehicleCount(int newCount)
    {
        if (version == 3)
        {
            if (newCount == 0)
            {
                // The zero command is sent only when the local or remote count is nonzero, so
                // repeated resets do not flood the board. A nonzero newCount is ignored on version
                // 3.
                if (vehicleCount+remoteVehicleCount != 0) //avoid duplicated command setting loops
                {
                    return sendAndWait(IOControlCommand.BARRIER_DOWN_ZERO_VEHICLE_COUNT);
                }
            }
            return false;
        }
        
        if (vehicleCount != newCount)
        {
            int oldCount = vehicleCount;
            
            vehicleCount = newCount;
            debug.log(2, "VehicleCount", "SET", "SET : "+oldCount+" -> "+vehicleCount);
        }
        
        // The monitor is told the count even when it has not changed.
        if (null != monitor)
        {
            monitor.vehicleCount(vehicleCount);
        }
                
        return true;
    }
    
    public int getVehicleCount()
    {
        return vehicleCount;
    }
    
    public void cardActionPerformed(CardEvent ce)
    {
        switch (ce.eventType)
        {
            case ERROR:
            {
                // The Octopus error tone is skipped for code 999999 and for codes up to 100010.
                if (autoGenOctopusSound && (CardType.OCTOPUS.equals(ce.cardType)) && ce.errorCode != 999999 && ce.errorCode > 100010)
                {
                    beepTone(0);
                }
                break;
            }
            case PAID:
            {
                if (autoGenOctopusSound && (CardType.OCTOPUS.equals(ce.cardType)))
                {
                    beepTone(1);
                }
                break;
            }
            case ADDED:
            {
                if (autoGenOctopusSound && (CardType.OCTOPUS.equals(ce.cardType)))
                {
                    beepTone(1);
                }
                break;
            }
            case POLLED:
            case POLLING:
            case DISPENSING:
            {
                setTicketButton(false);
                break;
            }
            case DISPENSED:
            {
                setTicketButton(false);
                // With no reader attached, the IO board drives the ticket itself: after dispensing
                // it polls, and after the ticket is taken it returns to idle.
                if (null == readingDevice)
                {
                    sendAndWait(IOControlCommand.TICKET_POLL);
                }
                break;
            }
            case TAKEN:
            {
                if (null == readingDevice)
                {
                    sendAndWait(IOControlCommand.TICKET_IDLE);
                }
                break;
            }
        }
    }
    
    /*
     * Waits while the reader is capturing and returns the capture result.
     */
    public boolean capture()
    {
        if (null == readingDevice)
        {
            return false;
        }
        
        // This blocks, checking at sendInterval ms, for as long as the reader stays in CAPTURE. If
        // the reader never leaves that task, it never returns.
        while (TaskType.CAPTURE == readingDevice.getTaskType())
        {
            try 
            {
                Thread.sleep(sendInterval);
            } 
            catch (Exception e) 
            {
            }
        }
        
        // captureEject is shared by capture and eject, so it reports the outcome of whichever
        // finished last.
        return captureEject;
    }
    
    /*
     * Waits while the reader is ejecting and returns the eject result.
     */
    public boolean eject()
    {
        if (null == readingDevice)
        {
            return false;
        }
        
        while (TaskType.EJECT == readingDevice.getTaskType())
        {
            try 
            {
                Thread.sleep(sendInterval);
            } 
            catch (Exception e) 
            {
            }
        }
        
        return captureEject;
    }
    
    /*
     * poll mode, especially for handling only one ticket reader(no contactless reader).
     *   returns false when no ticket reader is attached
     */
    public boolean motorPoll()
    {
       if (null == readingDevice)
       {
           return false;
       }
       
       return true;
    }
    
    /*
     * only Omron MPD, not MUX1000.
     */
    public boolean motorDispense()
    {
        return false;
    }
    
    /*
     * command flow from reader to IO board.
     *  reader's task type is passed to the driving device for deciding what next movement.
     */
    public boolean motorStop(TaskType targetTaskType)
    {
        if (null == readingDevice)
        {
           return false;
        }
        // Stopping the motor also turns the beam off.
        beamEnable = false;
        return true;
    }
    
    public boolean getBeamEnable()
    {
        return beamEnable;
    }

    public void setTicketReader(CardReader cardReader)
    {
        // A reader whose device is not a TicketReadingDevice is ignored. The driving thread is
        // started once, on the first valid reader.
        if (cardReader.getDevice() instanceof TicketReadingDevice)
        {
            this.readingDevice = cardReader;
            ((TicketReadingDevice)readingDevice.getDevice()).registerDrivingDevice(this);
            if (null == ticketDrivingThread)
            {
                ticketDrivingThread = new TicketDrivingThread();
                ticketDrivingThread.start();
            }
        }
    }
    
    public CardReader getTicketReader()
    {
        return this.readingDevice;
    }
    
    public TicketReadingDevice getReadingDevice()
    {
        // This throws if no ticket reader has been set.
        return (TicketReadingDevice)readingDevice.getDevice();
    }
}
