package dksh.boxgui.elements;

import java.util.EventObject;

/**
 * Event of a pressed function button: funcBtn carries the PFunction and its parameter.
 */
@SuppressWarnings("serial")
public class PActionEvent extends EventObject {

	/**
	 * The pressed button; listeners read its function and parameter.
	 */
	public final PFunctionButton funcBtn;

	public PActionEvent(Object source, PFunctionButton funcBtn) {
		super(source);
		this.funcBtn = funcBtn;
	}

}
