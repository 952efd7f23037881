/*
 * Contract for a panel that exposes its task dock and receives hooks while panels switch.
 */
package dksh.boxgui.elements;

public interface PFunctionPanel {

	public PDock getTaskDock();

	public void panelSwitching();

	public void panelSwitched();
}
