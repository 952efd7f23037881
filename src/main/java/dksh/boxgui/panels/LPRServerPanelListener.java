/*
 * Callback through which an edited alert list is reported as one string.
 */
package dksh.boxgui.panels;

public interface LPRServerPanelListener {
	public void alertListEdited(String alertList);
}
