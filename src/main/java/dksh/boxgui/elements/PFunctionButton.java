/*
 * Contract for a button that reports its PFunction, its parameter string and its enabled state.
 */
package dksh.boxgui.elements;

public interface PFunctionButton {

	public PFunction getFunction();

	public String getParameter();

	public boolean isEnabled();
}
