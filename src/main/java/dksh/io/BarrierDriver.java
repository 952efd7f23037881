/*
 * Contract for a barrier controller: per-direction readiness, signal-call recording with a long
 * getter, and success checks, plus absent-loop status, end-stop trigger and release callbacks, and
 * flags telling which end stops exist.
 */
package dksh.io;

public interface BarrierDriver {
	public boolean isReadyToArmUp();
	public void armUpSignalCalling();
	public void armUpSignalSuccess();
	public boolean isArmUpSuccess();
	public long getArmUpSignalCalling();
	
	public boolean isReadyToArmDown();
	public void armDownSignalCalling();
	public void armDownSignalSuccess();
	public boolean isArmDownSuccess();
	public long getArmDownSignalCalling();
	
	public boolean absentLoopTriggered();
	
	public void EndDownTriggered();
	public void EndDownReleased();
	public void EndUpTriggered();
	public void EndUpReleased();
	
	public boolean hasEndUpTrigger();
	public boolean hasEndDownTrigger();
	
}
