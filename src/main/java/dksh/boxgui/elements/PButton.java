package dksh.boxgui.elements;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * Common part of PDockButton and PChannelButton: a button of a PFunction and its parameter, drawn
 * without border or filled area (the subclasses paint their own hover).
 */
@SuppressWarnings("serial")
abstract class PButton extends JButton implements PFunctionButton {

	private final PFunction function;

	private final String parameter;

	PButton(String text, Icon icon, PFunction function, String parameter) {
		super(text, icon);
		this.function = function;
		this.parameter = parameter;
		// Not focusable, so pressing it leaves keyboard focus where it was.
		setFocusable(false);
		// Drawn bare; subclasses paint their own hover.
		setContentAreaFilled(false);
		setBorderPainted(false);
		setOpaque(false);
		setRolloverEnabled(true);
	}

	@Override
	public PFunction getFunction() {
		return function;
	}

	@Override
	public String getParameter() {
		return parameter;
	}
}
