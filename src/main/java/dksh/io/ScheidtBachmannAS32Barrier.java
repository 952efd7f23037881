/*
 * Records uptime-millisecond timestamps for each arm command, its confirmation and each
 * end-position sensor edge, and uses them to decide whether an absent-loop event should start
 * barrier protection. The constructor reads the SNB_AS32 barrier config, which switches protection
 * on and sets its time window; any config error is logged and leaves protection off. The
 * controller calls the arm signal methods and the End* sensor callbacks as events happen.
 * absentLoopTriggered then compares the stored timestamps and starts a thread calling
 * iob.barrierProtection() only if every check passes.
 */
package dksh.io;

import dksh.util.VM;
import dksh.util.Watchable;
import dksh.util.XmlConfig;

public class ScheidtBachmannAS32Barrier implements BarrierDriver, Watchable {
    /**
     * Each timestamp comes from VM.upMillis(); -1 means the event has not happened since
     * construction, so a -1 compares lower than any real time.
     */
    private long callingArmUp = -1;
    private long callingArmDown = -1;
    private long successArmUp = -1;
    private long successArmDown = -1;
    /**
     * EP fields are set by EndUpTriggered/EndUpReleased and ED fields by
     * EndDownTriggered/EndDownReleased.
     */
    private long armArriveEP = -1;
    private long armLeaveEP = -1;
    private long armArriveED = -1;
    private long armLeaveED = -1;
    private boolean protection = false;
    /**
     * Window in milliseconds after successArmDown during which an absent-loop event may still
     * start protection; 5000 stays unless config enables protection and supplies a time.
     */
    private int protectionTime = 5000;
    private final IOBoard iob;
    
    public ScheidtBachmannAS32Barrier(IOBoard iob) {
        this.iob = iob;
        try {
            final XmlConfig xmlConfig = new XmlConfig(BarrierType.SNB_AS32.getConfig(),"Barrier");
            if ((null != xmlConfig) && !"".equals(xmlConfig)) {
                final BarrierType configFor = BarrierType.getEnum(xmlConfig.getString("Type"));
                if ((null != configFor) && (BarrierType.SNB_AS32 == configFor)) {
                    // The protection time is read only when protection is enabled; a missing or
                    // bad value throws into the catch below, which also turns protection off.
                    protection = xmlConfig.getBoolean("Parameter","AbsentLoopProtectionWhenArmDown");
                    if (protection) {
                        protectionTime = xmlConfig.getInt("Parameter","AbsentLoopProtectionTime");
                    }
                } else {
                    throw new Exception("config file not for S&B-AS32 type");
                }
            } else {
                throw new Exception("Failed to load barrier config");
            }
        } catch (final Exception e) {
            // Any failure, including a config written for another barrier type, is logged and
            // forces protection off, so absentLoopTriggered then only logs and returns false.
            iob.debug.log("Barrier",BarrierType.SNB_AS32.getTag(),e);
            protection = false;
        }
    }
    
    /********************************************************************
     * Interface Watchable
     */
    @Override public String getGroup() {
        return "IO Control";
    }
    
    @Override public boolean isWatchEnded() {
        return iob.isWatchEnded();
    }
    
    @Override public int replyRefreshRate() {
        return 1000;
    }
    
    /********************************************************************
     * Interface BarrierDriver
     */
    @Override public boolean isReadyToArmUp() {
        return true;
    }
    
    @Override public void armUpSignalCalling() {
        callingArmUp = VM.upMillis();
    }
    
    @Override public long getArmUpSignalCalling() {
        return callingArmUp;
    }
    
    @Override public void armUpSignalSuccess() {
        successArmUp = VM.upMillis();
    }
    
    @Override public boolean isArmUpSuccess() {
        // True when the confirmation is at or after the latest call; before either event both are
        // -1, so this also reports true.
        return callingArmUp <= successArmUp;
    }
    
    @Override public boolean isReadyToArmDown() {
        return true;
    }
    
    @Override public void armDownSignalCalling() {
        callingArmDown = VM.upMillis();
    }
    
    @Override public long getArmDownSignalCalling() {
        return callingArmDown;
    }
    
    @Override public void armDownSignalSuccess() {
        successArmDown = VM.upMillis();
    }
    
    @Override public boolean isArmDownSuccess() {
        // Same ordering rule as arm-up: a down call made after the last confirmation makes this
        // false until armDownSignalSuccess runs again.
        return callingArmDown <= successArmDown;
    }
    
    /**
     * Each branch that does not qualify logs its reason at level 1 and returns false. Protection
     * needs the end-down sensor to have fired at least once, a confirmed arm-down within
     * protectionTime, no arm-up call or confirmation since that arm-down call, an end-down arrival
     * older than the down command, the end-down input off right now, and an end-down arrival no
     * later than the end-up arrival and release.
     */
    @Override public boolean absentLoopTriggered() {
        if (protection) {
            if (armArriveED == -1) {
                iob.debug.log(1,"Barrier",BarrierType.SNB_AS32.getTag(),"Barrier protection not activated - EndDown not triggered once");
                return false;
            } else {
                if (callingArmDown == -1 || successArmDown == -1) {
                    iob.debug.log(1,"Barrier",BarrierType.SNB_AS32.getTag(),"Barrier protection not activated - arm down not successfully called");
                    return false;
                } else {
                    // Example: successArmDown 10000 and protectionTime 5000; at upMillis 15000 the
                    // check still passes, and at 15001 the window has passed.
                    if (successArmDown + protectionTime < VM.upMillis()) {
                        iob.debug.log(1,"Barrier",BarrierType.SNB_AS32.getTag(),"Barrier protection not activated - protection time passed");
                        return false;
                    } else {
                        if (callingArmUp > callingArmDown) {
                            iob.debug.log(1,"Barrier",BarrierType.SNB_AS32.getTag(),"Barrier protection not activated - last action is arm up");
                            return false;
                        } else {
                            if (successArmUp > callingArmDown) {
                                iob.debug.log(1,"Barrier",BarrierType.SNB_AS32.getTag(),"Barrier protection not activated - last action is arm up");
                                return false;
                            } else {
                                // The last end-down arrival must be older than both the down call
                                // and its confirmation, so the arm has not reached the bottom
                                // since this down command.
                                if ((armArriveED >= callingArmDown) || (armArriveED >= successArmDown)) {
                                    iob.debug.log(1,"Barrier",BarrierType.SNB_AS32.getTag(),"Barrier protection not activated - arm reach EndDown after calling ArmDown");
                                    return false;
                                } else {
                                    // Reads the live input, which catches an arm that is down even
                                    // if the sensor edge callback was missed.
                                    if (iob.getIOState(IOBoardTriggerSource.ED)) {
                                        iob.debug.log(1,"Barrier",BarrierType.SNB_AS32.getTag(),"Barrier protection not activated - arm already at EndDown");
                                        return false;
                                    } else {
                                        // The arm must have been at end-up after its last end-down
                                        // arrival; e.g. armArriveED 5000 with armArriveEP 7000 and
                                        // armLeaveEP 8000 passes.
                                        if ((armArriveED > armArriveEP) || (armArriveED > armLeaveEP)) {
                                            iob.debug.log(1,"Barrier",BarrierType.SNB_AS32.getTag(),"Barrier protection not activated - arm reach EndDown finally");
                                            return false;
                                        } else {
                                            // Protection runs on its own thread so the caller gets
                                            // true at once instead of waiting for
                                            // iob.barrierProtection().
                                            new Thread("Barrier Protection Thread") {
                                                @Override public void run() {
                                                    iob.barrierProtection();
                                                }
                                            }.start();
                                            return true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            iob.debug.log(1,"Barrier",BarrierType.SNB_AS32.getTag(),"Barrier protection disabled - by config");
            return false;
        }
    }
    
    @Override public void EndUpTriggered() {
        // Reaching end-up means the arm has left end-down, so armLeaveED moves up to this arrival
        // time if that release was never recorded or is older.
        armArriveEP = VM.upMillis();
        if ((armLeaveED == -1) || (armLeaveED < armArriveEP)) {
            armLeaveED = armArriveEP;
        }
    }
    
    @Override public void EndUpReleased() {
        armLeaveEP = VM.upMillis();
    }
    
    @Override public void EndDownTriggered() {
        armArriveED = VM.upMillis();
        // Symmetric to EndUpTriggered: arriving at end-down implies leaving end-up, so armLeaveEP
        // is brought forward if unseen or older.
        if ((armLeaveEP == -1) || (armLeaveEP < armArriveED)) {
            armLeaveEP = armArriveED;
        }
    }
    
    @Override public void EndDownReleased() {
        armLeaveED = VM.upMillis();
    }
    
    @Override public boolean hasEndUpTrigger() {
        // True once either end-up edge has been seen; it never returns to false because no code
        // here resets the timestamps to -1.
        return (armArriveEP != -1) || (armLeaveEP != -1);
    }
    
    @Override public boolean hasEndDownTrigger() {
        return (armArriveED != -1) || (armLeaveED != -1);
    }
}
