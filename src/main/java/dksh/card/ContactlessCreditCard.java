/*
 * Credit card whose method field is set to CONTACTLESS.
 */
package dksh.card;

public class ContactlessCreditCard extends CreditCard {

	ContactlessCreditCard(CardType type, String maskedPan) {
		
		super(type, maskedPan);
		method = "CONTACTLESS";
		
	}
	
}
