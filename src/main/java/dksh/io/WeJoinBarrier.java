/*
 * Decides when a barrier arm may be raised or lowered and whether a move succeeded. It compares
 * VM.upMillis() timestamps of commands, confirmed successes and end-up (EP) and end-down (ED)
 * switch edges. The IO board calls the signal methods and switch callbacks, and those calls fill
 * in the timestamps that the readiness and success checks read. When the EP switch fires after a
 * down that never reached ED, the arm has gone back up, which is logged as barrier protection. If
 * that happens inside a permission window, a thread asks the board to lower the arm again after a
 * delay. Measured up-travel times shorten the wait before a down is allowed.
 */
package dksh.io;

import dksh.util.VM;
import dksh.util.Watchable;
import dksh.util.XmlConfig;

public class WeJoinBarrier implements BarrierDriver, Watchable
{
    private final IOBoard iob;

    /**
     * Timestamps in VM.upMillis() milliseconds, -1 until the event first happens. The comparisons
     * treat -1 as earlier than any recorded time.
     */
    private long callingArmUp, callingArmDown, successArmUp, successArmDown, armArriveEP, armLeaveEP, armArriveED, armLeaveED, armDownProhibitedTimeAfterSuccessArmUp, maxArmUpTime;

    public WeJoinBarrier(IOBoard iob)
    {
        // Every field gets its default before the config is read, so any failure below leaves a
        // usable driver with these values.
        this.callingArmUp = -1;
        this.callingArmDown = -1;
        this.successArmUp = -1;
        this.successArmDown = -1;
        this.armArriveEP = -1;
        this.armLeaveEP = -1;
        this.armArriveED = -1;
        this.armLeaveED = -1;
        this.armDownProhibitedTimeAfterSuccessArmUp = 6000;
        this.maxArmUpTime = -1;
        this.armDownAfterBarrierProtectionDelayTime = 0;
        this.armDownAfterBarrierProtection = false;
        this.scheduleArmDownDelayPermissionTimeAfterSuccessArmDown = 6000;
        this.iob = iob;
        try
        {
            XmlConfig xmlConfig = new XmlConfig(BarrierType.WEJOIN.getConfig(), "Barrier");
            if (null == xmlConfig || "".equals(xmlConfig))
            {
                throw new Exception("Failed to load barrier config");
            }
            BarrierType configFor = BarrierType.getEnum(xmlConfig.getString("Type"));
            if (null == configFor || BarrierType.WEJOIN != configFor)
            {
                throw new Exception("config file not for WeJoin type");
            }

            // Each parameter has its own try block, so a missing key falls back alone and does not
            // stop the keys after it.
            try
            {
                this.armDownProhibitedTimeAfterSuccessArmUp = xmlConfig.getInt("Parameter", "ArmDownProhibitedTimeAfterSuccessArmUpWhenEPTriggerNotAvailable");
            }
            catch (Exception useDefault)
            {
                this.armDownProhibitedTimeAfterSuccessArmUp = 6000;
            }

            try
            {
                this.armDownAfterBarrierProtectionDelayTime = xmlConfig.getInt("Parameter", "ScheduleDownAfterBarrierProtection");
            }
            catch (Exception useDefault)
            {
                this.armDownAfterBarrierProtectionDelayTime = 0;
            }

            try
            {
                // Must run after the prohibited time is loaded, because the fallback copies that
                // loaded value. If the outer block throws before reaching here, the constructor's
                // 6000 stays.
                this.scheduleArmDownDelayPermissionTimeAfterSuccessArmDown = xmlConfig.getInt("Parameter", "ScheduleDownAfterBarrierProtectionPermissionTime");
            }
            catch (Exception useDefault)
            {
                this.scheduleArmDownDelayPermissionTimeAfterSuccessArmDown = armDownProhibitedTimeAfterSuccessArmUp;
            }
        }
        catch (Exception e)
        {
            iob.debug.log("Barrier", BarrierType.WEJOIN.getTag(), e);
        }
    }

    @Override
    public String getGroup()
    {
        return "IO Control";
    }

    @Override
    public boolean isWatchEnded()
    {
        return this.iob.isWatchEnded();
    }

    @Override
    public int replyRefreshRate()
    {
        return 1000;
    }

    @Override
    public boolean isReadyToArmUp()
    {
        // Refuses a raise only when a down has been requested, the arm is at EP and the last
        // success was not a down. For example, with successArmUp 5000, successArmDown 3000 and EP
        // on, the arm is already up from the last raise, so the result is false.
        if (this.callingArmDown == -1)
        {
            this.iob.debug.log(2, "Barrier", BarrierType.WEJOIN.getTag(), "Up Ready : ArmDown not called");
        }
        else
        {
            this.iob.debug.log(2, "Barrier", BarrierType.WEJOIN.getTag(), "Up Ready Check : ArmDown called");
            if (!this.iob.getIOState(IOBoardTriggerSource.EP))
            {
                this.iob.debug.log(2, "Barrier", BarrierType.WEJOIN.getTag(), "Up Ready : Arm not at EndUp");
            }
            else
            {
                this.iob.debug.log(2, "Barrier", BarrierType.WEJOIN.getTag(), "Up Ready Check : Arm at EndUp");
                if (this.successArmDown > this.successArmUp)
                {
                    this.iob.debug.log(2, "Barrier", BarrierType.WEJOIN.getTag(), "Up Ready : Last success call is Down");
                }
                else
                {
                    this.iob.debug.log(2, "Barrier", BarrierType.WEJOIN.getTag(), "Up Ready Check : Last success call is not Down");
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void armUpSignalCalling()
    {
        this.callingArmUp = VM.upMillis();
    }

    @Override
    public long getArmUpSignalCalling()
    {
        return this.callingArmUp;
    }

    @Override
    public void armUpSignalSuccess()
    {
        this.successArmUp = VM.upMillis();
    }

    @Override
    public boolean isArmUpSuccess()
    {
        // With no ED release recorded, success only needs the success time to be at or after the
        // call; two -1 values also pass. With ED known, the success must also come no later than
        // the arm leaving ED. For example, a call at 1000, success at 1200 and ED left at 1300
        // gives true.
        if (this.armLeaveED == -1)
        {
            this.iob.debug.log(2, "Barrier", BarrierType.WEJOIN.getTag(), "EndDown not triggered or connected");
            return this.callingArmUp <= this.successArmUp;
        }
        else
        {
            return this.callingArmUp <= this.successArmUp && this.successArmUp <= this.armLeaveED;
        }
    }

    @Override
    public boolean isReadyToArmDown()
    {
        // A lower is allowed at once if no raise was ever requested or the arm sits at EP.
        // Otherwise the method waits out a window counted from the last successful raise.
        if (this.callingArmUp == -1)
        {
            this.iob.debug.log(2, "Barrier", BarrierType.WEJOIN.getTag(), "Down Ready : ArmUp not called");
        }
        else
        {
            this.iob.debug.log(2, "Barrier", BarrierType.WEJOIN.getTag(), "Down Ready Check : ArmUp called");
            if (this.iob.getIOState(IOBoardTriggerSource.EP))
            {
                this.iob.debug.log(2, "Barrier", BarrierType.WEJOIN.getTag(), "Down Ready : Arm at EndUp");
            }
            else
            {
                this.iob.debug.log(2, "Barrier", BarrierType.WEJOIN.getTag(), "Down Ready Check : Arm not at EndUp");
                if (this.maxArmUpTime == -1)
                {
                    // With no learned travel time, it waits the prohibited time; with the default
                    // 6000 and successArmUp 20000, a lower is allowed only after 26000.
                    if (this.successArmUp + this.armDownProhibitedTimeAfterSuccessArmUp < VM.upMillis())
                    {
                        this.iob.debug.log(2, "Barrier", BarrierType.WEJOIN.getTag(), "Down Ready : ArmUp pulse over " + this.armDownProhibitedTimeAfterSuccessArmUp + "ms");
                    }
                    else
                    {
                        this.iob.debug.log(2, "Barrier", BarrierType.WEJOIN.getTag(), "Down Ready Check : ArmUp pulse not over " + this.armDownProhibitedTimeAfterSuccessArmUp + "ms");
                        return false;
                    }
                }
                else if (this.maxArmUpTime < this.armDownProhibitedTimeAfterSuccessArmUp)
                {
                    // A learned travel time under the prohibited time shortens the wait to that
                    // time plus 1000 ms. A learned 2500 with successArmUp 20000 allows a lower
                    // after 23500.
                    if (this.successArmUp + this.maxArmUpTime + 1000 < VM.upMillis())
                    {
                        this.iob.debug.log(2, "Barrier", BarrierType.WEJOIN.getTag(), "Down Ready : ArmUp pulse over max arm up time " + this.maxArmUpTime + " + 1000ms");
                    }
                    else
                    {
                        this.iob.debug.log(2, "Barrier", BarrierType.WEJOIN.getTag(), "Down Ready Check : ArmUp pulse not over max arm up time " + this.maxArmUpTime + " + 1000ms");
                        return false;
                    }
                }
                else
                {
                    this.iob.debug.log(2, "Barrier", BarrierType.WEJOIN.getTag(), "Down Ready Check : Max ArmUp time too high to use , use time from config");
                    // Drops the learned value so later checks use the configured time until
                    // EndUpTriggered learns a smaller one.
                    this.maxArmUpTime = -1;
                    if (this.successArmUp + this.armDownProhibitedTimeAfterSuccessArmUp < VM.upMillis())
                    {
                        this.iob.debug.log(2, "Barrier", BarrierType.WEJOIN.getTag(), "Down Ready : ArmUp pulse over " + this.armDownProhibitedTimeAfterSuccessArmUp + "ms");
                    }
                    else
                    {
                        this.iob.debug.log(2, "Barrier", BarrierType.WEJOIN.getTag(), "Down Ready Check : ArmUp pulse not over " + this.armDownProhibitedTimeAfterSuccessArmUp + "ms");
                        return false;
                    }
                }
            }
        }
        return true;
    }

    @Override
    public void armDownSignalCalling()
    {
        this.callingArmDown = VM.upMillis();
    }

    @Override
    public long getArmDownSignalCalling()
    {
        return this.callingArmDown;
    }

    @Override
    public void armDownSignalSuccess()
    {
        this.successArmDown = VM.upMillis();
        // Pending re-down is armed only when both ED edges have been seen, so an ED switch is
        // known to be wired, and only when a positive delay is configured.
        if (this.armArriveED != -1 && this.armLeaveED != -1 && this.armDownAfterBarrierProtectionDelayTime > 0)
        {
            this.iob.debug.log(2, "Barrier", BarrierType.WEJOIN.getTag(), "Schedule Down After Protection monitoring...");
            this.armDownAfterBarrierProtection = true;
        }
    }

    @Override
    public boolean isArmDownSuccess()
    {
        // Mirror of isArmUpSuccess: with EP release known, the down must be confirmed no later
        // than the arm leaving EP.
        if (this.armLeaveEP == -1)
        {
            this.iob.debug.log(2, "Barrier", BarrierType.WEJOIN.getTag(), "EndUp not triggered or connected");
            return this.callingArmDown <= this.successArmDown;
        }
        else
        {
            return this.callingArmDown <= this.successArmDown && this.successArmDown <= this.armLeaveEP;
        }
    }

    @Override
    public boolean absentLoopTriggered()
    {
        // Never reports an absent-loop trigger.
        return false;
    }

    @Override
    public void EndDownTriggered()
    {
        this.armArriveED = VM.upMillis();
        // Arriving at ED means the arm has left EP. If no later EP release is recorded, the
        // arrival time is used, so down-success checks work when the EP switch gives no release.
        if (this.armLeaveEP == -1 || this.armLeaveEP < this.armArriveED)
        {
            this.armLeaveEP = this.armArriveED;
        }
        // The arm reached the bottom, so any pending re-down after protection is cancelled.
        if (this.armDownAfterBarrierProtection)
        {
            this.iob.debug.log(2, "Barrier", BarrierType.WEJOIN.getTag(), "Schedule Down After Protection ended");
            this.armDownAfterBarrierProtection = false;
        }
    }

    @Override
    public void EndDownReleased()
    {
        this.armLeaveED = VM.upMillis();
    }

    /**
     * Set by armDownSignalSuccess and cleared by EndDownTriggered or EndUpTriggered, so it stays
     * true only while a confirmed down has not yet reached ED.
     */
    private boolean armDownAfterBarrierProtection;
    private int armDownAfterBarrierProtectionDelayTime;
    private long scheduleArmDownDelayPermissionTimeAfterSuccessArmDown;

    @Override
    public void EndUpTriggered()
    {
        // Taken when the arm left EP after every command, success and ED release. That means it
        // was going down and has come back up without a later arrival.
        if (this.armLeaveEP > this.callingArmDown && this.armLeaveEP > this.successArmDown && this.armLeaveEP > this.callingArmUp && this.armLeaveEP > this.successArmUp && this.armLeaveEP > this.armLeaveED)
        {
            // Counts as protection only if the last success was a down and ED was not reached
            // after that down.
            if (this.successArmUp < this.successArmDown && this.armArriveED < this.successArmDown)
            {
                // barrier protection
                this.iob.debug.log(1, "Barrier", BarrierType.WEJOIN.getTag(), "Barrier protection activated");

                if (this.armDownAfterBarrierProtection)
                {
                    // start delay after barrier protection and barrier not armDown'ed
                    this.armDownAfterBarrierProtection = false;
                    // The scheduled re-down fires only while the permission window after the last
                    // successful down is still open. By default that window equals the arm-down
                    // prohibited time.
                    if (this.successArmDown + this.scheduleArmDownDelayPermissionTimeAfterSuccessArmDown > VM.upMillis())
                    {
                        // The delay runs on a separate thread, so EndUpTriggered returns without
                        // waiting for iob.barrierDown.
                        new Thread("Schedule Down After Protection")
                        {
                            @Override
                            public void run()
                            {
                                iob.debug.log(2, "Barrier", BarrierType.WEJOIN.getTag(), "Schedule Down After Protection activated : " + armDownAfterBarrierProtectionDelayTime + "ms");
                                iob.barrierDown(armDownAfterBarrierProtectionDelayTime);
                            }
                        }.start();
                    }
                    else
                    {
                        this.iob.debug.log(2, "Barrier", BarrierType.WEJOIN.getTag(), "Schedule Down After Protection not activated : out of permission time");
                    }
                }
            }
        }
        else
        {
            // A normal arrival at the top. The ED release is set to this time if it is unset or
            // earlier, the same way EndDownTriggered fills in the EP release.
            this.armArriveEP = VM.upMillis();
            if (this.armLeaveED == -1 || this.armLeaveED < this.armArriveEP)
            {
                this.armLeaveED = this.armArriveEP;
            }
            // Travel time from the raise command to the top. Only a value larger than the learned
            // one and under the prohibited time is kept. For example, a call at 10000 and arrival
            // at 12500 gives 2500, which replaces -1 under the default 6000.
            long timeUsed = this.armArriveEP - this.callingArmUp;
            if (timeUsed > this.maxArmUpTime)
            {
                if (timeUsed < this.armDownProhibitedTimeAfterSuccessArmUp)
                {
                    this.maxArmUpTime = timeUsed;
                    this.iob.debug.log(2, "Barrier", BarrierType.WEJOIN.getTag(), "Update barrier max arm up time : " + timeUsed + "ms");
                }
                else
                {
                    this.iob.debug.log(2, "Barrier", BarrierType.WEJOIN.getTag(), "Max ArmUp time too high to use : " + timeUsed);
                }
            }
        }
    }

    @Override
    public void EndUpReleased()
    {
        this.armLeaveEP = VM.upMillis();
    }

    @Override
    public boolean hasEndUpTrigger()
    {
        // armLeaveEP is also filled in by EndDownTriggered, so this turns true after an ED arrival
        // even if EP never fired.
        return this.armArriveEP != -1 || this.armLeaveEP != -1;
    }

    @Override
    public boolean hasEndDownTrigger()
    {
        // Likewise, armLeaveED is filled in by the EP arrival branch of EndUpTriggered.
        return this.armArriveED != -1 || this.armLeaveED != -1;
    }
}
