package dksh.boxgui.elements;

import java.util.EventListener;

/**
 * Receives the PActionEvent of a dock, popup or channel button.
 */
public interface PActionListener extends EventListener {

	/**
	 * Called from Swing button handlers, so on the event dispatch thread.
	 */
	public void pActionPerformed(PActionEvent pae);
}
