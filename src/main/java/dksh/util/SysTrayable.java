/*
 * Implemented by components that SysTray.add asks to add themselves.
 */
package dksh.util;

public interface SysTrayable {
	
	public void addToTray();

}
