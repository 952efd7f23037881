/*
 * Runs the Octopus card operations screen with four dock buttons: reload, history, print receipt
 * and clear screen. Reload and history swap their own panel into the center. Clear screen disables
 * reload, history and clear, then empties the center. The constructor calls clearScreen, so
 * recordPolled must run before reload, history or clear can be used.
 */
package dksh.boxgui.panels;

import dksh.boxgui.elements.PActionEvent;
import dksh.boxgui.elements.PBackPane;
import dksh.boxgui.elements.PDockButton;
import dksh.boxgui.elements.PFunction;
import dksh.card.CardEvent;
import dksh.card.CardReaderListener;
import dksh.printer.PrintObject;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class OctopusOperationPanel extends AbstractPanel implements CardReaderListener {

	private final JPanel reloadPanel = new JPanel(new BorderLayout(10, 10));
	private final JPanel historyPanel = new JPanel(new BorderLayout(10, 10));
	
	private PDockButton[] buttons = new PDockButton[4];
	
	public PrintObject lastPrintObject = null;
	
	public OctopusOperationPanel(PBackPane backPane) {
		super(backPane);
		
		buttons[0] = new PDockButton(PFunction.OCTOPUS_RELOAD, null);
		buttons[1] = new PDockButton(PFunction.OCTOPUS_HISTORY, null);
		buttons[2] = new PDockButton(PFunction.OCTOPUS_PRINT_RECEIPT, null);
		buttons[3] = new PDockButton(PFunction.OCTOPUS_CLEAR_SCREEN, null);
		
		// lastPrintObject is still null here, so all four buttons start disabled.
		clearScreen(null != lastPrintObject);
		
		for (int i = 0; i < buttons.length; i++) {
			backPane.addLeftDockButton(dock, buttons[i]);
		}
		
	}
	
	/**
	 * Replaces whatever is shown with one panel; revalidate is needed so the layout picks up the
	 * new child before repaint.
	 */
	private void changePanel(JPanel panel) {
		removeAll();
		add(panel, BorderLayout.CENTER);
		revalidate();
		repaint();
	}
	
	public void recordPolled(boolean havePrintObject) {
		buttons[0].setEnabled(true);
		buttons[1].setEnabled(true);
		buttons[2].setEnabled(havePrintObject);
		buttons[3].setEnabled(true);
	}
	
	public void clearScreen(boolean havePrintObject) {
		buttons[0].setEnabled(false);
		buttons[1].setEnabled(false);
		buttons[2].setEnabled(havePrintObject);
		buttons[3].setEnabled(false);
	}

	@Override
	public void cardActionPerformed(CardEvent ce) {
	}

	@Override
	public void pActionPerformed(PActionEvent pae) {
		switch (pae.funcBtn.getFunction()) {
		case OCTOPUS_RELOAD :
			// Skips the swap when the reload panel is already shown.
			if (! isAncestorOf(reloadPanel)) {
				changePanel(reloadPanel);
			}
			break;
			
		case OCTOPUS_HISTORY :
			if (! isAncestorOf(historyPanel)) {
				changePanel(historyPanel);
			}
			break;
		
		case OCTOPUS_PRINT_RECEIPT :
			if (null == lastPrintObject) {
			}
			break;
		
		case OCTOPUS_CLEAR_SCREEN :
			clearScreen(null != lastPrintObject);
			// Unlike changePanel, this leaves the center empty and calls no revalidate.
			removeAll();
			repaint();
			break;
			
		default : 
			break;
		}
		
	}
}
