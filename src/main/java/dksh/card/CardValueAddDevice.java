/*
 * Contract for devices that add value to a card and run day-end jobs.
 */
package dksh.card;

import java.io.File;
import java.math.BigDecimal;

public interface CardValueAddDevice {

	public void startAdd(CardInfo lastCard, BigDecimal money);
	
	public void stopAdd();
	
	public File[] dayEndJob();
		
}
