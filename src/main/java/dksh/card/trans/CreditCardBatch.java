/*
 * Builds one batch: a header record followed by up to 200 transaction records, each on its own
 * CRLF-separated line, with a running total of their amounts.
 */
package dksh.card.trans;

import dksh.util.StringTool;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class CreditCardBatch {
	
	private static final int transLimit = 200;
	
	private static final DecimalFormat batchNumberFormat = new DecimalFormat("0000000");
	private static final DecimalFormat transCountFormat = new DecimalFormat("000000");
	private static final DecimalFormat amountFormat = new DecimalFormat("00000000000");
	private static final BigDecimal amountMultiplier = new BigDecimal(100);
	private static final String tailSpaces = "                         ";
	
	final int batchNumber;
	final String batchDate;
	final String merchantDetails;
	final ArrayList<CreditCardTransaction> transactions = new ArrayList<CreditCardTransaction>();
	BigDecimal totalAmount = BigDecimal.ZERO;
	
	/**
	 * The date must be 6 characters, the organization 3 and the merchant number 9, else Exception.
	 * A description that isn't 22 characters goes to StringTool.adjustLength with target 22.
	 */
	public CreditCardBatch(int number, String batchDateDDMMYY, String merchantDescription, String merchantOrganization, String merchantNumber) throws Exception {
		this.batchNumber = number;
		if (batchDateDDMMYY.length() != 6) {
			throw new Exception("Invalid Date");
		}
		if (merchantDescription.length() != 22) {
			merchantDescription = StringTool.adjustLength(merchantDescription, 22, "tail", " ");
		}
		if (merchantOrganization.length() != 3) {
			throw new Exception("Invalid Merchant Organization");
		}
		if (merchantNumber.length() != 9) {
			throw new Exception("Invalid Merchant Number");
		}
		
		this.batchDate = batchDateDDMMYY;
		this.merchantDetails = merchantDescription + merchantOrganization + merchantNumber;
	}
	
	/**
	 * A transaction already in the list returns true without being added or totalled again. False
	 * means the batch already holds 200, and the caller must start a new batch.
	 */
	public boolean addTransaction(CreditCardTransaction trans) {
		if (this.transactions.contains(trans)) {
			return true;
		}
		if (this.transactions.size() >= transLimit) {
			return false;
		}
		this.transactions.add(trans);
		this.totalAmount = this.totalAmount.add(trans.amount);
		return true;
	}

	public String getBatchDetails() {
		// Header layout is "1", a 7-digit batch number, the date, a 6-digit count, an 11-digit
		// total in cents, the merchant details, then 25 spaces. For example, batch 12 with 3
		// transactions totalling 45.50 reads "1" + "0000012" + date + "000003" + "00000004550" +
		// merchant details + spaces.
		String data = "1"
		+ batchNumberFormat.format(this.batchNumber)
		+ this.batchDate
		+ transCountFormat.format(this.transactions.size())
		+ amountFormat.format(this.totalAmount.multiply(amountMultiplier))
		+ this.merchantDetails
		+ tailSpaces;
		for(CreditCardTransaction trans : this.transactions) {
			data += "\r\n" + trans.data;
		}
		return data;
	}
	
}
