package dksh;

import dksh.util.VM;

/**
* Base class for H/W device interaction notification events.
* Default critical state is false. Critical events require 
* immediate processing.
* Default constructor is execution of this(false), i.e. 
* non-critical event
**/
public class DeviceEvent{

	// Value of System.nanoTime() in nanosecond when this event object is created
	protected final long machineUpTime;
	// Difference between startup machine uptime and this event creation
	// i.e. up time since startup of the underlying Java VM.
	protected final long creationUpTime;
	// Epoch time in millisecond of event creation according 
	// to System.currentTimeMillis()
	protected final long creationTime;
	protected final boolean critical;
	
	/**
	* Create non-critical device event
	**/
	public DeviceEvent(){
		// Delegating keeps all timestamps captured in one constructor, so the three fields refer
		// to the same instant.
		this(false);
	}
	
	/**
	* Create a critical or non-critical device event
	**/
	public DeviceEvent(boolean critical){
		this.machineUpTime = System.nanoTime();
		// nanoTime has an arbitrary origin, so this difference is only meaningful against a
		// timestamp also taken from System.nanoTime(); it is in nanoseconds, not milliseconds.
		this.creationUpTime = machineUpTime - VM.getInitTimeStamp();
		this.creationTime = System.currentTimeMillis();
		this.critical = critical;
	}	

	/**
	 * Epoch milliseconds; may jump if the wall clock is adjusted, unlike the up time values.
	 */
	public long getWhen(){
		return creationTime;
	}
	
	/**
	* Get relative time span from startup of underlying Java VM
	**/
	public long getUpTime(){
		return creationUpTime;
	}
	
	/**
	* Get System.nanoTime() at event creation, converted to millisecond.
	* This up time would NOT be consistent with creationTime.
	**/
	public long getMachineUpTime(){
		// Integer division truncates, e.g. 2,999,999 ns gives 2 ms; the result can be negative
		// since nanoTime may be negative.
		return machineUpTime / 1000000;
	}

	/**
	* Criticality of this event, false for non-critical event
	**/
	public boolean isCritical(){
		return critical;
	}
	
}
