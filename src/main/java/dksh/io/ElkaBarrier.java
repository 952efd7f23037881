/*
 * Implements the barrier contract without driving any output itself: ready and success checks
 * report true, the absent loop reports false, both end stops are reported present, and the
 * end-stop callbacks do nothing. Only the arm-up and arm-down signal calls keep state, each
 * stamping its own field, which the matching getter returns. As a Watchable it reports the "IO
 * Control" group and a refresh rate of 1000.
 */
package dksh.io;

import dksh.util.VM;
import dksh.util.Watchable;

public class ElkaBarrier implements BarrierDriver, Watchable {
	private final IOBoard iob;
	/**
	 * Both stamps stay -1 until the first matching signal call, so a -1 from a getter means that
	 * direction was never signalled.
	 */
	private long callingArmUp = -1;
	private long callingArmDown = -1;

	
	public ElkaBarrier(IOBoard iob) {
		this.iob = iob;
	}
	
	public String getGroup() { return "IO Control"; }
	/**
	 * Delegates to the board, so watching this driver ends when the board's watch ends.
	 */
	public boolean isWatchEnded() {
		return iob.isWatchEnded();
	}
	public int replyRefreshRate() { return 1000; }

	/* (non-Javadoc)
	 * @see dksh.io.BarrierDriver#isReadyToArmUp()
	 */
	@Override
	public boolean isReadyToArmUp() {
		return true;
	}

	/* (non-Javadoc)
	 * @see dksh.io.BarrierDriver#armUpSignalCalling()
	 */
	@Override
	public void armUpSignalCalling() {	
		// Records the call time from VM.upMillis(); nothing is sent here, and a later call
		// overwrites the earlier stamp.
		callingArmUp = VM.upMillis();
	}

	@Override
	public void armUpSignalSuccess() {
	}
	
	/* (non-Javadoc)
	 * @see dksh.io.BarrierDriver#isArmUpSuccess()
	 */
	@Override
	public boolean isArmUpSuccess() {
		return true;
	}

	/* (non-Javadoc)
	 * @see dksh.io.BarrierDriver#getArmUpSignalCalling()
	 */
	@Override
	public long getArmUpSignalCalling() {
		return callingArmUp;
	}

	/* (non-Javadoc)
	 * @see dksh.io.BarrierDriver#isReadyToArmDown()
	 */
	@Override
	public boolean isReadyToArmDown() {
		return true;
	}

	/* (non-Javadoc)
	 * @see dksh.io.BarrierDriver#armDownSignalCalling()
	 */
	@Override
	public void armDownSignalCalling() {
		callingArmDown = VM.upMillis();;
	}

	@Override
	public void armDownSignalSuccess() {
	}

	/* (non-Javadoc)
	 * @see dksh.io.BarrierDriver#isArmDownSuccess()
	 */
	@Override
	public boolean isArmDownSuccess() {
		return true;
	}

	/* (non-Javadoc)
	 * @see dksh.io.BarrierDriver#getArmDownSignalCalling()
	 */
	@Override
	public long getArmDownSignalCalling() {
		return callingArmDown;
	}
	
	/* (non-Javadoc)
	 * @see dksh.io.BarrierDriver#absentLoopTriggered()
	 */
	@Override
	public boolean absentLoopTriggered() {
		return false;
	}

	/* (non-Javadoc)
	 * @see dksh.io.BarrierDriver#EndDownTriggered()
	 */
	@Override
	public void EndDownTriggered() {
	}


	/* (non-Javadoc)
	 * @see dksh.io.BarrierDriver#EndDownReleased()
	 */
	@Override
	public void EndDownReleased() {
	}


	/* (non-Javadoc)
	 * @see dksh.io.BarrierDriver#EndUpTriggered()
	 */
	@Override
	public void EndUpTriggered() {
	}

	/* (non-Javadoc)
	 * @see dksh.io.BarrierDriver#EndUpReleased()
	 */
	@Override
	public void EndUpReleased() {
	}

	/* (non-Javadoc)
	 * @see dksh.io.BarrierDriver#hasEndUpTrigger()
	 */
	@Override
	public boolean hasEndUpTrigger() {return true;}
	
	@Override
	public boolean hasEndDownTrigger() {return true;}
	
}
