/*
 * Declares starting and stopping a payment of an amount on a card, and a day-end job returning
 * files.
 */
package dksh.card;

import java.io.File;
import java.math.BigDecimal;

public interface CardPaymentDevice {
	public void startPaid(CardInfo card,BigDecimal bigDecimal);
	public void stopPaid();
	public File[] dayEndJob();
}
