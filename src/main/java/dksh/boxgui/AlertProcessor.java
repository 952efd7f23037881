package dksh.boxgui;

import dksh.card.CardEvent;
import dksh.card.CardReaderListener;
import dksh.printer.PrinterEvent;
import dksh.printer.PrinterListener;

/**
* Listener for printer and card reader events; currently takes no action.
**/
public class AlertProcessor implements PrinterListener, CardReaderListener{

	/**
	 * Intentionally empty; implementing both listeners lets one instance be registered for printer
	 * and card reader events.
	 */
	@Override
	public void printerStatusChanged(PrinterEvent pe){
	}
	
	@Override
	public void cardActionPerformed(CardEvent ce){
		
	}
	
}
