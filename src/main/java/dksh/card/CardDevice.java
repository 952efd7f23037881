/*
 * Common lifecycle for card devices: init, close and the task type served.
 */
package dksh.card;

public interface CardDevice {
	public TaskType getTaskType();

	public void init()	throws CardReaderException;
	public void close() throws CardReaderException;
	
}
