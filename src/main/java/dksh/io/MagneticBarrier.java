/*
 * Tracks a magnetic barrier arm through time stamps from VM.upMillis, where -1 means the event has
 * not happened yet. The board records when it calls and confirms arm up or down, and when the
 * end-up and end-down sensors trigger or release. The ready checks enforce a configured delay
 * after the opposite command, and the success checks compare the stamps. Both delays come from the
 * magnetic barrier config in the constructor and otherwise stay at 250 milliseconds.
 */
package dksh.io;

import dksh.util.VM;
import dksh.util.Watchable;
import dksh.util.XmlConfig;

public class MagneticBarrier implements BarrierDriver, Watchable {
	
	private final IOBoard iob;
	
	private long callingArmUp = -1;
	private long callingArmDown = -1;
	private long successArmUp = -1;
	private long successArmDown = -1;
	
	private long armArriveEP = -1;
	private long armLeaveEP = -1;
	private long armArriveED = -1;
	private long armLeaveED = -1;
	
	private long armUpAfterArmDownBlocking = 250;
	private long armDownAfterArmUpBlocking = 250;
	
	/**
	 * Each delay is read on its own, so a missing one keeps its default; a load failure or a
	 * config for another barrier type is logged and leaves both defaults.
	 */
	public MagneticBarrier( IOBoard iob ) {
		this.iob = iob;
		try {
			XmlConfig xmlConfig = new XmlConfig( BarrierType.MAGNETIC.getConfig(), "Barrier" );
			if ( ( null == xmlConfig ) || "".equals( xmlConfig ) ) throw new Exception( "Failed to load barrier config" );
			
			BarrierType configFor = BarrierType.getEnum( xmlConfig.getString( "Type" ) );
			if ( ( null == configFor ) || ( BarrierType.MAGNETIC != configFor ) ) throw new Exception( "config file not for Magnetic type" );
			
			try { armUpAfterArmDownBlocking = xmlConfig.getInt( "Parameter", "armUpAfterArmDownBlocking" ); }
			catch ( Exception e ) {}
			
			try { armDownAfterArmUpBlocking = xmlConfig.getInt( "Parameter", "armDownAfterArmUpBlocking" ); }
			catch ( Exception e ) {}
		} catch ( Exception e ) {
			iob.debug.log( "Barrier", BarrierType.MAGNETIC.getTag(), e );
		}
	}
	
	// implements Watchable //

	@Override
	public String getGroup() { return "IO Control"; }

	/**
	 * The watch ends when the board's watch ends.
	 */
	@Override
	public boolean isWatchEnded() { return iob.isWatchEnded(); }

	@Override
	public int replyRefreshRate() { return 1000; }
	
	// implements BarrierDriver //
	
	@Override
	public boolean isReadyToArmUp() {
		// Arm up waits armUpAfterArmDownBlocking after the last arm-down call, so a down call at
		// 10000 with 250 blocks until 10250; a delay of 0, or no down call yet, means ready at
		// once.
		if ( armUpAfterArmDownBlocking == 0 ) {
			iob.debug.log( 2, "Barrier", BarrierType.MAGNETIC.getTag(), "Up Ready : Delay function not enabled" );
			return true;
		}
		if ( callingArmDown == -1 ) {
			iob.debug.log( 2, "Barrier", BarrierType.MAGNETIC.getTag(), "Up Ready : Arm Down not called" );
			return true;
		}
		if ( ( callingArmDown + armUpAfterArmDownBlocking ) <= VM.upMillis() ) {
			iob.debug.log( 2, "Barrier", BarrierType.MAGNETIC.getTag(), "Up Ready : Blocking time passed" );
			return true;
		}
		return false;
	}
	
	@Override
	public void armUpSignalCalling() { callingArmUp = VM.upMillis(); }
	@Override
	public void armUpSignalSuccess() { successArmUp = VM.upMillis(); }
	@Override
	public boolean isArmUpSuccess() {
		// Success needs the confirmation to come no earlier than the call and, once an end-down
		// release is stamped, no later than it; before any call both stamps are -1, which counts
		// as success.
		if ( armLeaveED == -1 ) {
	 		iob.debug.log( 2, "Barrier", BarrierType.MAGNETIC.getTag(), "EndDown not triggered or connected" );
			return callingArmUp <= successArmUp;
		}
 		return callingArmUp <= successArmUp && successArmUp <= armLeaveED;
	}
 	@Override
 	public long getArmUpSignalCalling() { return callingArmUp; }
	
	@Override
	public boolean isReadyToArmDown() {
		// Same rule as isReadyToArmUp, timed from the last arm-up call.
		if ( armDownAfterArmUpBlocking == 0 ) {
			iob.debug.log( 2, "Barrier", BarrierType.MAGNETIC.getTag(), "Down Ready : Delay function not enabled" );
			return true;
		}
		if ( callingArmUp == -1 ) {
			iob.debug.log( 2, "Barrier", BarrierType.MAGNETIC.getTag(), "Down Ready : Arm Up not called" );
			return true;
		}
		if ( ( callingArmUp + armDownAfterArmUpBlocking ) <= VM.upMillis() ) {
			iob.debug.log( 2, "Barrier", BarrierType.MAGNETIC.getTag(), "Down Ready : Blocking time passed" );
			return true;
		}
		return false;
	}
	
	@Override
	public void armDownSignalCalling() { callingArmDown = VM.upMillis(); }
	@Override
	public void armDownSignalSuccess() { successArmDown = VM.upMillis(); }
	@Override
	public boolean isArmDownSuccess() {
		if ( armLeaveEP == -1 ) {
	 		iob.debug.log( 2, "Barrier", BarrierType.MAGNETIC.getTag(), "EndUp not triggered or connected" );
			return callingArmDown <= successArmDown;
		}
 		return callingArmDown <= successArmDown && successArmDown <= armLeaveEP;
	}
 	@Override
 	public long getArmDownSignalCalling() { return callingArmDown; }
	
	/**
	 * This barrier never reports an absent-loop trigger.
	 */
	@Override
	public boolean absentLoopTriggered() { return false; }
	
	@Override
	public void EndDownTriggered() {
		// Reaching the bottom means the arm has left the top, so a missing or older end-up release
		// stamp moves to this arrival; hasEndUpTrigger therefore turns true after an end-down
		// trigger too.
		armArriveED = VM.upMillis();
		if ( ( armLeaveEP == -1 ) || ( armLeaveEP < armArriveED ) ) armLeaveEP = armArriveED;
	}
	
	@Override
	public void EndDownReleased() {
		armLeaveED = VM.upMillis();
	}
	
	@Override
	public void EndUpTriggered() {
		// Mirror of EndDownTriggered: reaching the top moves a missing or older end-down release
		// stamp to this arrival.
		armArriveEP = VM.upMillis();
 		if ( ( armLeaveED == -1 ) || ( armLeaveED < armArriveEP ) ) armLeaveED = armArriveEP;
	}
	
	@Override
	public void EndUpReleased() {
		armLeaveEP = VM.upMillis();
	}
	
	@Override
	public boolean hasEndUpTrigger() {
		return ( armArriveEP != -1 ) || ( armLeaveEP != -1 );
	}
	
	@Override
	public boolean hasEndDownTrigger() {
		return ( armArriveED != -1 ) || ( armLeaveED != -1 );
	}
	
}
