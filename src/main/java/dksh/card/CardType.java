/*
 * Lists the card and medium types the system recognises, each with a display tag and the
 * CardSupportedAction values it allows. getSupportedTypes filters the types by one action, and
 * getEnum maps a text, either the constant name or its tag, back to a type. The action lists are
 * fixed when each constant is built and have no getter, so these two lookups are the only way to
 * query them.
 */
package dksh.card;

import java.util.ArrayList;

public enum CardType {

	/**
	 * CREDITCARD and UNKNOWN list no actions, so getSupportedTypes never returns them.
	 */
	CREDITCARD("CreditCard"),
	BARCODE("Ticket", CardSupportedAction.ENTRY_RECORD, CardSupportedAction.COUPONABLE, CardSupportedAction.SIMABLE),
	MIFARE("Mifare", CardSupportedAction.ENTRY_MEDIUM, CardSupportedAction.ENTRY_RECORD, CardSupportedAction.SIMABLE, CardSupportedAction.MONTHLY_ACCESSIBLE),
	OCTOPUS("Octopus", CardSupportedAction.ENTRY_MEDIUM, CardSupportedAction.ENTRY_RECORD, CardSupportedAction.PAYABLE, CardSupportedAction.SIMABLE, CardSupportedAction.MONTHLY_ACCESSIBLE),
	VISA_CREDITCARD("Visa", CardSupportedAction.ENTRY_MEDIUM, CardSupportedAction.ENTRY_RECORD, CardSupportedAction.PAYABLE, CardSupportedAction.SIMABLE),
	MASTER_CREDITCARD("Master", CardSupportedAction.ENTRY_MEDIUM, CardSupportedAction.ENTRY_RECORD, CardSupportedAction.PAYABLE, CardSupportedAction.SIMABLE),
	UNION_CREDITCARD("UnionPay", CardSupportedAction.ENTRY_MEDIUM, CardSupportedAction.ENTRY_RECORD, CardSupportedAction.PAYABLE),
	VISA_PAYWAVE("PayWave", CardSupportedAction.ENTRY_MEDIUM, CardSupportedAction.ENTRY_RECORD, CardSupportedAction.PAYABLE),
	MASTER_PAYPASS("PayPass", CardSupportedAction.ENTRY_MEDIUM, CardSupportedAction.ENTRY_RECORD, CardSupportedAction.PAYABLE),
	UNION_QUICKPASS("QuickPass", CardSupportedAction.ENTRY_MEDIUM, CardSupportedAction.ENTRY_RECORD, CardSupportedAction.PAYABLE),
	DISTRICT_PASS("Link - District Pass", CardSupportedAction.ENTRY_MEDIUM, CardSupportedAction.ENTRY_RECORD, CardSupportedAction.MONTHLY_ACCESSIBLE, CardSupportedAction.WRITABLE),
	ONE_LINK("Link - One Link", CardSupportedAction.ENTRY_MEDIUM, CardSupportedAction.ENTRY_RECORD, CardSupportedAction.MONTHLY_ACCESSIBLE, CardSupportedAction.WRITABLE),
	STORED_POINT("Link - Stored Point Card", CardSupportedAction.ENTRY_MEDIUM, CardSupportedAction.ENTRY_RECORD, CardSupportedAction.PAYABLE),
	RECYCLE_MIFARE("Recycle Mifare", CardSupportedAction.ENTRY_MEDIUM, CardSupportedAction.ENTRY_RECORD),
	IPASS("iPass",CardSupportedAction.ENTRY_MEDIUM, CardSupportedAction.ENTRY_RECORD, CardSupportedAction.MONTHLY_ACCESSIBLE),
	TAGMASTER("TagMaster", CardSupportedAction.ENTRY_MEDIUM, CardSupportedAction.ENTRY_RECORD, CardSupportedAction.MONTHLY_ACCESSIBLE),	
	INFRARED("Infrared", CardSupportedAction.ENTRY_MEDIUM, CardSupportedAction.ENTRY_RECORD, CardSupportedAction.MONTHLY_ACCESSIBLE),
	SNBTICKET("S&B Ticket",CardSupportedAction.ENTRY_RECORD), 
	
	SNBCOUPON("S&B Coupon", CardSupportedAction.COUPONABLE, CardSupportedAction.WRITABLE),
	MACAUPASS("MacauPass", CardSupportedAction.ENTRY_MEDIUM, CardSupportedAction.ENTRY_RECORD, CardSupportedAction.PAYABLE, CardSupportedAction.MONTHLY_ACCESSIBLE),
	QR_CODE("QR Code", CardSupportedAction.ENTRY_MEDIUM, CardSupportedAction.ENTRY_RECORD, CardSupportedAction.COUPONABLE, CardSupportedAction.MONTHLY_ACCESSIBLE),
	KLUB11("Klub.11", CardSupportedAction.MEMBERSHIP_ACCESSIBLE),	
	XG_TAG("XG Tag", CardSupportedAction.ENTRY_MEDIUM, CardSupportedAction.ENTRY_RECORD, CardSupportedAction.SIMABLE, CardSupportedAction.MONTHLY_ACCESSIBLE),
	ALI_PAY("Ali Pay", CardSupportedAction.PAYABLE),
	WECHAT_PAY("WeChat Pay", CardSupportedAction.PAYABLE),
	
	LPN("LicensePlate", CardSupportedAction.ENTRY_MEDIUM, CardSupportedAction.ENTRY_RECORD, CardSupportedAction.MONTHLY_ACCESSIBLE),
	COUPON("Coupon", CardSupportedAction.COUPONABLE, CardSupportedAction.SIMABLE),

	UNKNOWN("Unknown");
	
	private final String tag;
	/**
	 * Each enum constant is its own instance, so each one holds a separate list, filled once by
	 * the constructor.
	 */
	private final ArrayList<CardSupportedAction> actions = new ArrayList<CardSupportedAction>();
	
	/**
	 * Copies the actions in the order given. A duplicate would be added twice, which does not
	 * change contains checks.
	 */
	private CardType(String tag, CardSupportedAction...supportedActions) {
		this.tag = tag;
		for(CardSupportedAction action: supportedActions) {
			actions.add(action);
		}
	}
	
	public String getTag() {
		return tag;
	}
	
	/**
	 * Walks values() in declaration order and keeps each type whose list contains the action, so
	 * the result follows declaration order. For example, MEMBERSHIP_ACCESSIBLE gives only KLUB11,
	 * and COUPONABLE gives BARCODE, SNBCOUPON, QR_CODE and COUPON. Each call returns a new list,
	 * which is empty when no type has the action.
	 */
	public static ArrayList<CardType> getSupportedTypes(CardSupportedAction action) {
		ArrayList<CardType> supportedTypes = new ArrayList<CardType>();
		for(int i = 0; i < values().length; i++) {
			if(values()[i].actions.contains(action)) {
				supportedTypes.add(values()[i]);
			}
		}
		return supportedTypes;
	}
	
	/**
	 * Checks the constant name first, then the tag, both case-sensitively, and returns the first
	 * hit in declaration order. OCTOPUS and Octopus both give OCTOPUS, while octopus gives null.
	 * Any unmatched text, and a null tag, also give null.
	 */
	public static CardType getEnum(String tag) {
		for(int i= 0; i < CardType.values().length; i++) {
			if(CardType.values()[i].toString().equals(tag)) {
				return CardType.values()[i];
			} else if(CardType.values()[i].getTag().equals(tag)) {
				return CardType.values()[i];
			}
		}
		return null;
	}
	
}
