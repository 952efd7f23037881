package dksh;

/**
* Base interface methods for all type of devices, such as 
* card readers, sensors, input / output devices, etc.
**/
public interface DeviceListener{

	/**
	 * Called once per raised event; critical events are expected to be handled immediately by the
	 * implementation.
	 */
	public void deviceEventRaise(DeviceEvent e);

}
