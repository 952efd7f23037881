/*
 * Puts seven monthly-configuration function buttons on the left dock; it defines no action
 * handling of its own.
 */
package dksh.boxgui.panels;

import dksh.boxgui.elements.PBackPane;
import dksh.boxgui.elements.PDockButton;
import dksh.boxgui.elements.PFunction;

public class MonthlyConfigPanel extends AbstractPanel {

	private PDockButton[] buttons = new PDockButton[7];
	
	public MonthlyConfigPanel(PBackPane backPane) {
		super(backPane);
		
		buttons[0] = new PDockButton(PFunction.MONTHLY_GROUP_TYPE, null);
		buttons[1] = new PDockButton(PFunction.MONTHLY_SPACE_TYPE, null);
		buttons[2] = new PDockButton(PFunction.MONTHLY_TIME_PROFILE, null);
		buttons[3] = new PDockButton(PFunction.MONTHLY_TIME_SLOT, null);
		buttons[4] = new PDockButton(PFunction.MONTHLY_OVERRANGED_ACTION, null);
		buttons[5] = new PDockButton(PFunction.MONTHLY_EXTEND_PROFILE, null);
		buttons[6] = new PDockButton(PFunction.MONTHLY_CARPARK_PROFILE, null);
		
		// Buttons are added in index order, so array order is dock order.
		for (int i = 0; i < buttons.length; i++) {
			backPane.addLeftDockButton(dock, buttons[i]);
		}
	}

}
