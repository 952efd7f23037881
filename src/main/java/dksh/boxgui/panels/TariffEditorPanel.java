/*
 * Hosts a TariffEditor in the panel center, with five dock buttons. pActionPerformed forwards each
 * button to the matching editor call. Save starts disabled and is enabled only after New or Open,
 * so a profile must be created or loaded before saving.
 */
package dksh.boxgui.panels;

import dksh.boxgui.elements.PActionEvent;
import dksh.boxgui.elements.PBackPane;
import dksh.boxgui.elements.PDockButton;
import dksh.boxgui.elements.PFunction;
import dksh.tariff.gui.TariffEditor;

import java.awt.BorderLayout;

import javax.swing.Box;
import javax.swing.JPanel;

public class TariffEditorPanel extends AbstractPanel {
	
	private JPanel calcPanel;
	
	private final Box vert = Box.createVerticalBox();
	private final TariffEditor editor = new TariffEditor();
	private final PDockButton save;
	
	public TariffEditorPanel(PBackPane backPane) {
		super(backPane);
		
		add(editor, BorderLayout.CENTER);
		
		backPane.addLeftDockButton(dock, new PDockButton(PFunction.TARIFF_NEW, null));
		backPane.addLeftDockButton(dock, new PDockButton(PFunction.TARIFF_OPEN, null));
		save = new PDockButton(PFunction.TARIFF_SAVE, null);
		// Disabled until TARIFF_NEW or TARIFF_OPEN is handled.
		save.setEnabled(false);
		backPane.addLeftDockButton(dock, save);
		
		backPane.addLeftDockButton(dock, new PDockButton(PFunction.TARIFF_SPECIAL_DAY, null));
		backPane.addLeftDockButton(dock, new PDockButton(PFunction.TARIFF_TEST, null));
	}

	@Override
	public void pActionPerformed(PActionEvent pae) {
		switch (pae.funcBtn.getFunction()) {
		
		case TARIFF_NEW :
			editor.newProfile();
			save.setEnabled(true);
			break;
		case TARIFF_OPEN :
			editor.openProfile();
			save.setEnabled(true);
			break;
		case TARIFF_TEST :
			editor.simulator();
			break;
		// The save button stays enabled after saving, so further saves of the same profile remain
		// possible.
		case TARIFF_SAVE :
			editor.saveProfile();
			break;
		case TARIFF_SPECIAL_DAY :
			editor.specialDay();
			break;
		default :
			break;
		}
	}
}
