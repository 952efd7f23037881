/*
 * Builds the hourly-parking cashier dock and switches which of its buttons are usable. The dock
 * has five popup groups (search, cash coupon, time coupon, tariff type, payment) and two plain
 * buttons (print receipt, clear screen). All of them sit in one sparse array: slot n holds the
 * n-th top-level dock entry, and slot n*10+k holds the k-th child of that popup. pActionPerformed
 * maps a search to recordPolled and a clear to clearScreen. Both of those set the top-level slots
 * 1 to 7 only, and they enable print only while lastPrintObject is non-null.
 */
package dksh.boxgui.panels;

import dksh.boxgui.elements.PActionEvent;
import dksh.boxgui.elements.PBackPane;
import dksh.boxgui.elements.PDockButton;
import dksh.boxgui.elements.PDockPopup;
import dksh.boxgui.elements.PFunction;
import dksh.printer.PrintObject;

public class HourlyCashierPanel extends AbstractPanel {
	
	/**
	 * Sized 99 but filled only at slots 1-7, 11-13, 21-22, 31-33, 41 and 51-53; every other slot
	 * stays null, so any code that walks the whole array must skip nulls.
	 */
	private PDockButton[] buttons = new PDockButton[99];
	
	/**
	 * Decides whether slot 6 (print receipt) is enabled; each search resets it to null.
	 */
	public PrintObject lastPrintObject = null;
	
	public HourlyCashierPanel(PBackPane backPane) {
		super(backPane);
		
		// Search
		buttons[1] = new PDockPopup(PFunction.HOURLY_SEARCH_MANUAL_POPUP, null);
		// dock is inherited from AbstractPanel; top-level entries appear in the order they are
		// added here.
		backPane.addLeftDockButton(dock, buttons[1]);
		
		buttons[11] = new PDockButton(PFunction.HOURLY_SEARCH_BARCODE, null); 
		// The cast is needed because the array is typed PDockButton; it succeeds only because slot
		// 1 was just filled with a PDockPopup.
		backPane.addPopupDockButton((PDockPopup) buttons[1], buttons[11]);
		
		buttons[12] = new PDockButton(PFunction.HOURLY_SEARCH_OCTOPUS, null);
		backPane.addPopupDockButton((PDockPopup) buttons[1], buttons[12]);
		
		buttons[13] = new PDockButton(PFunction.HOURLY_SEARCH_CREDIT_CARD, null);
		backPane.addPopupDockButton((PDockPopup) buttons[1], buttons[13]);
		
		// Cash Coupon
		buttons[2] = new PDockPopup(PFunction.HOURLY_COUPON_CASH_POPUP, null);
		backPane.addLeftDockButton(dock, buttons[2]);
		
		// The third argument is the coupon value as text and matches the dollar label, so "$10"
		// carries "10".
		buttons[21] = new PDockButton("$8", PFunction.HOURLY_COUPON_CASH, "8", "$8 Cash Coupon", true);
		backPane.addPopupDockButton((PDockPopup) buttons[2], buttons[21]);
		
		buttons[22] = new PDockButton("$10", PFunction.HOURLY_COUPON_CASH, "10", "$10 Cash Coupon", true);
		backPane.addPopupDockButton((PDockPopup) buttons[2], buttons[22]);
		
		// Time Coupon
		buttons[3] = new PDockPopup(PFunction.HOURLY_COUPON_TIME_POPUP, null);
		backPane.addLeftDockButton(dock, buttons[3]);
		
		// The value is in minutes at 60 per hour: the 2-hour coupon carries "120" and the 3-hour
		// one "180".
		buttons[31] = new PDockButton("1 小時免費", PFunction.HOURLY_COUPON_TIME, "60", "1 Hr Time Coupon", true);
		backPane.addPopupDockButton((PDockPopup) buttons[3], buttons[31]);
		buttons[32] = new PDockButton("2 小時免費", PFunction.HOURLY_COUPON_TIME, "120", "2 Hr Time Coupon", true);
		backPane.addPopupDockButton((PDockPopup) buttons[3], buttons[32]);
		buttons[33] = new PDockButton("3 小時免費", PFunction.HOURLY_COUPON_TIME, "180", "3 Hr Time Coupon", true);
		backPane.addPopupDockButton((PDockPopup) buttons[3], buttons[33]);
		
		// Special Tariff Type
		buttons[4] = new PDockPopup(PFunction.HOURLY_TARIFF_TYPE_POPUP, null);
		backPane.addLeftDockButton(dock, buttons[4]);
		
		// The only tariff choice offered is the normal one, with value "0".
		buttons[41] = new PDockButton("正常收費", PFunction.HOURLY_TARIFF_TYPE, "0", "Normal Tariff", true);
		backPane.addPopupDockButton((PDockPopup) buttons[4], buttons[41]);
		
		// Payment
		buttons[5] = new PDockPopup(PFunction.HOURLY_PAYMENT_POPUP, null);
		backPane.addLeftDockButton(dock, buttons[5]);
		
		buttons[51] = new PDockButton(PFunction.HOURLY_PAYMENT_CASH, null);
		backPane.addPopupDockButton((PDockPopup) buttons[5], buttons[51]);
		
		buttons[52] = new PDockButton(PFunction.HOURLY_PAYMENT_OCTOPUS, null);
		backPane.addPopupDockButton((PDockPopup) buttons[5], buttons[52]);
		
		buttons[53] = new PDockButton(PFunction.HOURLY_PAYMENT_CREDIT_CARD, null);
		backPane.addPopupDockButton((PDockPopup) buttons[5], buttons[53]);
		
		// Print receipt
		buttons[6] = new PDockButton(PFunction.HOURLY_PRINT_RECEIPT, null);
		backPane.addLeftDockButton(dock, buttons[6]);
		
		// Clear screen
		buttons[7] = new PDockButton(PFunction.HOURLY_CLEAR_SCREEN, null);
		backPane.addLeftDockButton(dock, buttons[7]);
		
	}
	
	public void prepareCashCouponList() {
		
	}
	
	public void prepareTimeCouponList() {
		
	}
	
	/**
	 * Enables every top-level entry; print follows the flag alone.
	 */
	public void recordPolled(boolean havePrintObject) {
		buttons[1].setEnabled(true);
		buttons[2].setEnabled(true);
		buttons[3].setEnabled(true);
		buttons[4].setEnabled(true);
		buttons[5].setEnabled(true);
		buttons[6].setEnabled(havePrintObject);
		buttons[7].setEnabled(true);
	}
	
	/**
	 * Leaves only search (and print, if the flag is set) usable, so a new search must come first.
	 */
	public void clearScreen(boolean havePrintObject) {
		buttons[1].setEnabled(true);
		buttons[2].setEnabled(false);
		buttons[3].setEnabled(false);
		buttons[4].setEnabled(false);
		buttons[5].setEnabled(false);
		buttons[6].setEnabled(havePrintObject);
		buttons[7].setEnabled(false);
	}

	@Override
	public void pActionPerformed(PActionEvent pae) {
		switch (pae.funcBtn.getFunction()) {
		
		case HOURLY_SEARCH_BARCODE : 
		case HOURLY_SEARCH_OCTOPUS :
		case HOURLY_SEARCH_CREDIT_CARD : 
			// Reset happens before the call, so recordPolled always gets false here and print
			// stays disabled after every search.
			lastPrintObject = null;
			recordPolled(null != lastPrintObject);
			break;
			
			
		case HOURLY_PRINT_RECEIPT :
			if (null == lastPrintObject) {
			}
			break;
			
		case HOURLY_CLEAR_SCREEN :
			// Print stays enabled across a clear if a print object is still held.
			clearScreen(null != lastPrintObject);
			break;
			
		default :
			break;
		}		
	}
	
}
