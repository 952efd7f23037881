/*
 * Checks card parsing rules without any device. It covers the actions each CardType supports,
 * OctopusMark encoding round trips, and how the Octopus, Macau Pass, QuickPass, credit card and
 * Klub.11 classes read their raw data and reject bad input. Raw reader replies are built by poll,
 * and failures are checked by their CardReaderException error codes.
 */
package dksh.card;

import static org.junit.jupiter.api.Assertions.*;

import dksh.DeviceType;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/** Card number/type parsing of the card classes, Octopus marks, masking and supported actions. */
class CardRulesTest {

	/**
	 * Copies the text's bytes in the platform's default charset and adds one zero byte at the end.
	 */
	private static byte[] poll(String text) {
		byte[] t = text.getBytes();
		byte[] data = new byte[t.length + 1];
		System.arraycopy(t, 0, data, 0, t.length);
		return data;
	}

	@Test
	void supportedActionsPerCardType() {
		assertTrue(CardType.getSupportedTypes(CardSupportedAction.PAYABLE).contains(CardType.OCTOPUS));
		assertFalse(CardType.getSupportedTypes(CardSupportedAction.PAYABLE).contains(CardType.BARCODE));
		// These lists are compared in order, so the order of types in getSupportedTypes matters.
		assertEquals(java.util.List.of(CardType.KLUB11), CardType.getSupportedTypes(CardSupportedAction.MEMBERSHIP_ACCESSIBLE));
		assertEquals(java.util.List.of(CardType.DISTRICT_PASS, CardType.ONE_LINK, CardType.SNBCOUPON),
				CardType.getSupportedTypes(CardSupportedAction.WRITABLE));
		for (CardSupportedAction a : CardSupportedAction.values()) {
			assertFalse(CardType.getSupportedTypes(a).contains(CardType.UNKNOWN));
			assertFalse(CardType.getSupportedTypes(a).contains(CardType.CREDITCARD));
		}
		assertEquals(CardType.KLUB11, CardType.getEnum("Klub.11"));
		assertEquals(CardType.KLUB11, CardType.getEnum("KLUB11"));
		// Matching is case sensitive: Klub.11 and KLUB11 give KLUB11, but klub11 gives null.
		assertNull(CardType.getEnum("klub11"));
	}

	@Test
	void octopusMarkRecordsAndCoupons() {
		// A record mark encodes to a 10-character hex string and decodes back to the same car park
		// number, FUID, vehicle type, hourly flag and serial. A record mark has no tariff, so
		// tariff type reads -1.
		OctopusMark entry = new OctopusMark(1023, 5, 3, true, 16383);
		String hex = entry.getServicsInfo();
		assertEquals(10, hex.length());
		OctopusMark read = new OctopusMark(hex);
		assertEquals(MarkType.RECORD, read.markType);
		assertEquals(RecordType.ENTRY_MARK, read.recordType);
		assertEquals(1023, read.getCPNo());
		assertEquals(5, read.getFUID());
		assertEquals(3, read.getVehicleType());
		assertTrue(read.isHourly());
		assertEquals(16383, read.getSerial());
		assertEquals(-1, read.getTariffType());

		// The B form builds a payment record that is not hourly and carries serial 42.
		OctopusMark payment = new OctopusMark(new OctopusMark("B", 7, 1, 2, false, 42).getServicsInfo());
		assertEquals(RecordType.PAYMENT_RECORD, payment.recordType);
		assertEquals(42, payment.getSerial());
		assertFalse(payment.isHourly());

		// Discounts are clamped to their fields and survive the round trip.
		OctopusMark coupon = new OctopusMark(new OctopusMark(15, 150, 99999, -5).getServicsInfo());
		assertEquals(MarkType.COUPON, coupon.markType);
		assertNull(coupon.recordType);
		assertEquals(15, coupon.getTariffType());
		assertEquals(100, coupon.getPercentDiscount());
		assertEquals(OctopusMark.MAX_CASH_DISCOUNT, coupon.getCashDiscount());
		assertEquals(0, coupon.getTimeDiscount());
		assertEquals(-1, coupon.getCPNo());
		// Short input is padded at the tail: "8" is a coupon mark with all numbers 0.
		assertEquals(MarkType.COUPON, new OctopusMark("8").markType);
	}

	@Test
	void octopusCardParsing() throws Exception {
		// Stored value 1234 tenths reads 123.4. getMaxRV gives 273.4, which is 150.0 more than
		// that balance.
		OctopusCard card = new OctopusCard(poll("12345678,1-A1B2-2-1-3,9F8E"), false, 1, 1234, DeviceType.OCTOPUS_READER);
		assertEquals("12345678", card.getTextID());
		assertEquals(12345678L, card.getID());
		assertEquals("123.4", card.getRVString());
		assertTrue(card.isSmartOctopus());
		assertEquals(2, card.getCardClass());
		assertEquals(new BigDecimal("273.4"), card.getMaxRV());
		assertEquals("9F8E", card.getManuID());
		assertFalse(card.isTransferred());

		// Extended reply: old card id and manufacturer id first.
		OctopusCard moved = new OctopusCard(poll("87654321,AB12,12345678,0-X-0-1-0,CD34"), true, 1, 50, DeviceType.OCTOPUS_READER);
		assertEquals("12345678", moved.getTextID());
		assertTrue(moved.isTransferred());
		assertEquals("87654321", moved.getOldCardId());

		// A type field of 2 reads as AAVS. A type field of 9 leaves no last add value information.
		card.setExtraAddValueInfo("2024-01-31,2,0A1B");
		assertTrue(card.anyLastAddValueInfo());
		assertEquals(OctopusAddValueType.AAVS, card.getLastAddValueType());
		card.setExtraAddValueInfo("2024-01-31,9,0A1B");
		assertFalse(card.anyLastAddValueInfo());

		// An empty card id is rejected with 300001.
		CardReaderException e = assertThrows(CardReaderException.class,
				() -> new OctopusCard(poll(",1-A"), false, 0, 0, DeviceType.OCTOPUS_READER));
		assertEquals(300001, e.getErrorCode());
	}

	@Test
	void macauPassAndQuickPassParsing() throws Exception {
		// The text id is read up to "<<", and the logic id 1a2b comes out upper case and padded to
		// 00001A2B. The value 995 reads 99.5, so updating to 900 gives a 9.5 difference.
		MacauPass pass = new MacauPass("0012345678<<,1a2b<".getBytes(), 995, DeviceType.MACAUPASS_READER);
		assertEquals("0012345678", pass.getTextID());
		assertEquals("00001A2B", pass.getLogicCardID());
		assertEquals("99.5", pass.getRVString());
		pass.updateRV(900);
		assertEquals(new BigDecimal("9.5"), pass.getDifferentRV());
		// Data with no card id before "<<" is rejected with 300001.
		assertEquals(300001, assertThrows(CardReaderException.class,
				() -> new MacauPass("<<,1a2b<".getBytes(), 0, DeviceType.MACAUPASS_READER)).getErrorCode());
		QuickPass qp = new QuickPass("6200000000000001,FFFFFFFF,MOP<<".getBytes(), 100, DeviceType.MACAUPASS_READER);
		assertEquals(CardType.UNION_QUICKPASS, qp.getCardType());
	}

	@Test
	void octopusShortHistoryWithFewerEntriesThanRows() throws Exception {
		// 43981 is hex ABCD, the same as the reader id 0000ABCD passed in, so row 0 is marked with
		// #. Its -25 tenths show as -2.5.
		OctopusCard card = new OctopusCard(poll("12345678,1-A1B2-2-1-3,9F8E,1,-25,0,43981,S1"), false, 2, 1234, DeviceType.OCTOPUS_READER);
		String[][] rows = card.getShortHistory(3, "0000ABCD");
		assertEquals("1 #", rows[0][0]);
		assertEquals("-2.5", rows[0][2]);
		// Unfilled entries give empty rows, not marked as this reader's.
		assertEquals("2", rows[1][0]);
		assertEquals("", rows[1][2]);
	}

	@Test
	void quickPassFromDeductKeepsValueBeforeIt() throws Exception {
		// A deduct of 5.0 (-50 tenths) that left 10.0 on the card started from 15.0.
		QuickPass qp = new QuickPass(100, "-50", "6200000000000001", DeviceType.QUICKPASS_READER);
		// getDifferentRV is positive 5, and compareTo ignores the scale of the BigDecimal.
		assertEquals("15.0", qp.getOriginalRVString());
		assertEquals("10.0", qp.getRVString());
		assertEquals(0, new BigDecimal("5").compareTo(qp.getDifferentRV()));
	}

	@Test
	void creditCardTypesAndMasking() throws Exception {
		// The number comes from track 1, and the receipt id shows only its last four digits.
		CreditCard visa = new CreditCard(new String[] { "%B4111111111111111^DOE/JOHN^3012101", "", "" }, DeviceType.KYT3XXX);
		assertEquals(CardType.VISA_CREDITCARD, visa.getCardType());
		assertEquals("XXXX XXXX XXXX 1111", visa.getReceiptCardID());
		assertFalse(visa.isExpired());
		// Track 2 is used when track 1 gives no number.
		CreditCard master = new CreditCard(new String[] { "", "5500000000000004=1001101", "" }, DeviceType.KYT3XXX);
		assertEquals(CardType.MASTER_CREDITCARD, master.getCardType());
		// Track 2 has expiry 1001, so this card is expired; the Visa's 3012 is not.
		assertTrue(master.isExpired());
		CardInfo info = new CardInfo();
		info.addCard(master);
		// CardInfo masks the credit card in the same way when asked for its receipt id.
		assertEquals("XXXX XXXX XXXX 0004", info.getReceiptID(CardType.CREDITCARD));
		// A 15-digit number starting with 34 is not an accepted type and gives 100024. A 5-digit
		// number is rejected as unreadable with 300001.
		assertEquals(100024, assertThrows(CardReaderException.class,
				() -> new CreditCard(new String[] { "", "3400000000000009=3012", "" }, DeviceType.KYT3XXX)).getErrorCode());
		assertEquals(300001, assertThrows(CardReaderException.class,
				() -> new CreditCard(new String[] { "", "41111=3012", "" }, DeviceType.KYT3XXX)).getErrorCode());
	}

	@Test
	void klub11CardFormats() throws Exception {
		// The old format needs '-' separators and a correct check digit. The new format uses '='
		// and must come from track 2.
		assertTrue(Klub11Card.isKlub11Card("%01-01-00001234-4-2-01?"));
		assertFalse(Klub11Card.isKlub11Card("01-01-00001234-5-2-01")); // wrong check digit
		assertFalse(Klub11Card.isKlub11Card("01=01=00001234=4=2=01")); // new format is on track 2
		assertTrue(Klub11Card.isNewKlub11Card(";01=01=00001234=4=2=01?"));
		assertFalse(Klub11Card.isNewKlub11Card(null));
		Klub11Card card = new Klub11Card("01-01-00001234-4-2-01", DeviceType.KYT3XXX);
		assertEquals("00001234", card.getTextID());
		assertEquals(CardType.KLUB11, card.getCardType());
		// A card number with only seven digits is rejected with 300001.
		assertEquals(300001, assertThrows(CardReaderException.class,
				() -> new Klub11Card("01-01-0000123-4-2-01", DeviceType.KYT3XXX)).getErrorCode());
	}
}
