/*
 * Validates one card payment and formats it as a fixed-layout record, starting with "2", for a
 * CreditCardBatch.
 */
package dksh.card.trans;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class CreditCardTransaction {

	private static final DecimalFormat amountFormat = new DecimalFormat("0000000");
	private static final DecimalFormat referenceFormat = new DecimalFormat("0000000000000");
	private static final BigDecimal amountMultiplier = new BigDecimal(100);
	
	final String data;
	final BigDecimal amount;
	
	public CreditCardTransaction(String transDateDDMMYY, String cardNumber, BigDecimal transAmount, int reference, String transTimeHHMM, String cardExpiryDateMMYY) throws Exception {
		if (transDateDDMMYY.length() != 6) {
			throw new Exception("Invalid Date");
		}
		if (cardNumber.length() != 16) {
			throw new Exception("Invalid Card number");
		}
		// The amount in cents must fit 7 digits, so valid amounts run from 0 to 99999.99; for
		// example, 12.34 becomes "0001234".
		if (transAmount.compareTo(BigDecimal.ZERO) < 0 || amountFormat.format(transAmount.multiply(amountMultiplier)).length() > 7) {
			throw new Exception("Invalid Amount");
		}
		if (transTimeHHMM.length() != 4) {
			throw new Exception("Invalid Time");
		}
		if (cardExpiryDateMMYY.length() != 4) {
			throw new Exception("Invalid Expiry Date");
		}
		this.amount = transAmount;
		// The first card digit picks the scheme code: 4 gives "HKVEPS", 5 gives "HKQPSM", and any
		// other digit is rejected. A non-digit throws NumberFormatException.
		int type = Integer.parseInt(cardNumber.substring(0, 1));
		if (type != 4 && type != 5) {
			throw new Exception("Unsupported card type");
		}
		// With valid input the record is 90 characters long: 1+6+16+2+7+1+6+13+25+5+4+4.
		this.data = "2"
		+ transDateDDMMYY
		+ cardNumber
		+ "40"
		+ amountFormat.format(transAmount.multiply(amountMultiplier))
		+ "+"
		+ ((type == 4) ? "HKVEPS" : "HKQPSM")
		+ referenceFormat.format(reference)
		+ "XXXXXXXXXXXXXXXXXXXXXXXXX"
		+ "     "
		+ transTimeHHMM
		+ cardExpiryDateMMYY
		;		
	}
	
}
