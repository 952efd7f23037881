/*
 * Callback that PKeypad invokes with its bound text component when the enter key is released.
 */
package dksh.boxgui.elements;

import javax.swing.text.JTextComponent;

public interface PKeyListener {

	public void keyEnterPressed(JTextComponent comp);
}
