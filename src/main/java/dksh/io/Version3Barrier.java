/*
 * Tracks arm command and confirmation times and end-position sensor edges in uptime milliseconds,
 * with -1 meaning not yet seen, and offers no absent-loop protection. The readiness checks return
 * true without condition, and arm success is judged only by comparing call and confirmation times.
 */
package dksh.io;

import dksh.util.VM;
import dksh.util.Watchable;

public class Version3Barrier implements BarrierDriver, Watchable {
    private long callingArmUp = -1;
    private long callingArmDown = -1;
    private long successArmUp = -1;
    private long successArmDown = -1;
    private long armArriveEP = -1;
    private long armLeaveEP = -1;
    private long armArriveED = -1;
    private long armLeaveED = -1;
    /**
     * Package-private, unlike the other fields; used here only for isWatchEnded.
     */
    final IOBoard iob;
    
    public Version3Barrier(IOBoard iob) {
        this.iob = iob;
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
        // True when the confirmation is at or after the latest call, including the start state
        // where both are -1.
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
        return callingArmDown <= successArmDown;
    }
    /**
     * Returns false, so this driver never starts barrier protection.
     */
    @Override public boolean absentLoopTriggered() {
        return false;
    }
    
    @Override public void EndUpTriggered() {
        // Keeps only the first end-up arrival after the latest arm-up call; e.g. callingArmUp 1000
        // and armArriveEP 1200, a second trigger at 1500 returns here and leaves 1200.
        if (armArriveEP > callingArmUp) {
            if (callingArmUp < callingArmDown) {
            }
            return;// keep for next detect signal
        }
        armArriveEP = VM.upMillis();
        // Arriving at end-up implies the arm left end-down, so armLeaveED is moved up if it was
        // never set or is older.
        if ((armLeaveED == -1) || (armLeaveED < armArriveEP)) {
            armLeaveED = armArriveEP;
        }
    }
    
    @Override public void EndUpReleased() {
        armLeaveEP = VM.upMillis();
    }
    
    @Override public void EndDownTriggered() {
        // Unlike end-up, every end-down arrival is recorded, and armLeaveEP is brought forward to
        // it if unset or older.
        armArriveED = VM.upMillis();
        if ((armLeaveEP == -1) || (armLeaveEP < armArriveED)) {
            armLeaveEP = armArriveED;
        }
    }
    
    @Override public void EndDownReleased() {
        armLeaveED = VM.upMillis();
    }
    
    @Override public boolean hasEndUpTrigger() {
        // True once either end-up edge has been recorded since construction.
        return (armArriveEP != -1) || (armLeaveEP != -1);
    }
    
    @Override public boolean hasEndDownTrigger() {
        return (armArriveED != -1) || (armLeaveED != -1);
    }
}
