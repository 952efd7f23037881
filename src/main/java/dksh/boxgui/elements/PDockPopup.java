package dksh.boxgui.elements;

import java.util.ArrayList;

/**
 * Dock button opening a popup of further buttons above it (added by
 * PBackPane.addPopupDockButton) instead of sending its own action.
 */
@SuppressWarnings("serial")
public class PDockPopup extends PDockButton {

	/**
	 * Item buttons this popup shows above its dock button.
	 */
	final ArrayList<PDockButton> items = new ArrayList<>();

	public PDockPopup(PFunction function, String parameter) {
		super(function, parameter);
	}
}
