/*
 * Shows a TariffTester, built with a null argument, in the panel center; no dock buttons are
 * added.
 */
package dksh.boxgui.panels;

import dksh.boxgui.elements.PBackPane;
import dksh.tariff.gui.TariffTester;

import java.awt.BorderLayout;

import javax.swing.Box;

public class TariffCalculatorPanel extends AbstractPanel {
	
	private final TariffTester ft = new TariffTester(null);
	private final Box vert = Box.createVerticalBox();
	
	public TariffCalculatorPanel(PBackPane backPane) {
		super(backPane);
		
		// Tariff Tester
		add(ft, BorderLayout.CENTER);
		
	}

}
