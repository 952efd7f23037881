/*
 * Turns magnetic-stripe track data into a Card, and while the reader is simulating, lets a user
 * build a card in a Swing dialog instead. getCard shows the simulator dialog first. If that dialog
 * yields no card, it falls through to parsing trackData, testing credit card, then SNB coupon,
 * then Klub11, in that order. Credit cards pass through checkList, which rejects card types the
 * reader does not poll. For Visa and Master it also takes a limit from the BIN file and rejects
 * cards found in the HOT or BLK lists. The static Swing fields are shared by every simulator
 * dialog and built once by prepareSimObjects.
 */
package dksh.card;

import dksh.debug.DebugItem;
import dksh.guitool.BorderTool;
import dksh.guitool.JCreditCardField;
import dksh.guitool.JDoubleField;
import dksh.guitool.JIntegerChooser;
import dksh.guitool.LookAndFeel;
import dksh.util.VM;

import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.util.Calendar;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class MagneticTapeAnalyser {
	/**
	 * All simulator widgets below are built together by prepareSimObjects, and a null cardNumber
	 * is the only test for whether they exist, so entered values persist from one dialog to the
	 * next.
	 */
	static JCreditCardField cardNumber;

	static JIntegerChooser expiryYear;

	static JIntegerChooser expiryMonth;

	static JCheckBox checkList;

	static JDoubleField limit;

	static JPanel pollingCardTypePanel;

	static JPanel cardNumberPanel;

	static JPanel expiryPanel;

	static JPanel checkPanel;

	static JPanel limitPanel;
	
	static JPanel klubPanel;
	
	static JTextField klubNumber;

	/**
	 * Returns the same card object with its limit set, or throws 100024 when the reader does not
	 * poll its type and 100019 when a Visa or Master card is listed as HOT or BLK.
	 */
	static CreditCard checkList(CardReader reader, CreditCard card)
			throws CardReaderException {
		// startTime stays 0 unless level 8 card logging is accepted, so the elapsed time below is
		// logged under the same test.
		long startTime = 0;
		card.printDetails(reader);
		if (DebugItem.CARD.accept(8)) {
			startTime = VM.upMillis();
			reader.log(8, "Check", "Start search time : "
					+ startTime);
		}
		switch (card.getCardType()) {
		case VISA_CREDITCARD:
			if (!reader.pollTheseType.contains(CardType.VISA_CREDITCARD)) {
				throw new CardReaderException(reader.id, reader.devType, card
						.getCardType(),
						100024);
			}
			// If the Visa list files fail checkVisaFiles, the limit is forced to zero and the HOT
			// and BLK lookups are skipped entirely.
			if (CreditCard.checkVisaFiles()) {
				card.setCardLimit(CreditCard.inBIN(reader,
						CardReaderPath.VISA_BIN, card));
				// With ||, the BLK list is searched only when the card is not already found in
				// HOT.
				if (CreditCard.inHOT(reader, CardReaderPath.VISA_HOT, card)
						|| CreditCard.inBLK(reader, CardReaderPath.VISA_BLK,
								card)) {
					throw new CardReaderException(reader.id, reader.devType,
							card.getCardType(),
							100019);
				}
			} else {
				card.setCardLimit(BigDecimal.ZERO);
			}
			break;
		case MASTER_CREDITCARD:
			if (!reader.pollTheseType.contains(CardType.MASTER_CREDITCARD)) {
				throw new CardReaderException(reader.id, reader.devType, card
						.getCardType(),
						100024);
			}
			if (CreditCard.checkMasterFiles()) {
				card.setCardLimit(CreditCard.inBIN(reader,
						CardReaderPath.MASTER_BIN, card));
				if (CreditCard.inHOT(reader, CardReaderPath.MASTER_HOT, card)
						|| CreditCard.inBLK(reader, CardReaderPath.MASTER_BLK,
								card)) {
					throw new CardReaderException(reader.id, reader.devType,
							card.getCardType(),
							100019);
				}
			} else {
				card.setCardLimit(BigDecimal.ZERO);
			}
			break;
		case UNION_CREDITCARD:
			if (!reader.pollTheseType.contains(CardType.UNION_CREDITCARD)) {
				throw new CardReaderException(reader.id, reader.devType, card
						.getCardType(),
						100024);
			}
			// Union cards get a zero limit without any list lookup.
			card.setCardLimit(BigDecimal.ZERO);
			break;
		// Any other type only has to be among the polled types; its limit is left as it was.
		default:
			if (!reader.pollTheseType.contains(card.getCardType())) {
				throw new CardReaderException(reader.id, reader.devType, card
						.getCardType(),
						100024);
			}
			break;
		}
		if (DebugItem.CARD.accept(8)) {
			reader.log(8, "Check", "Search time used : "
					+ (VM.upMillis() - startTime) + "ms");
		}
		return card;
	}

	private static void prepareSimObjects() {
		cardNumber = new JCreditCardField();
		cardNumberPanel = BorderTool.addTitledBorder(cardNumber, "Card Number");

		// The year chooser starts at the current two-digit year, e.g. 2031 % 100 gives 31, and
		// ranges 0 to 99.
		expiryYear = new JIntegerChooser(
				Calendar.getInstance().get(Calendar.YEAR) % 100, 00, 99, 1);
		// Calendar.MONTH counts from 0, so adding 1 gives the month range 1 to 12 used by the
		// chooser.
		expiryMonth = new JIntegerChooser(
				Calendar.getInstance().get(Calendar.MONTH) + 1, 1, 12, 1);

		JPanel panel = new JPanel(new GridLayout(1, 5, 5, 5));
		panel.add(new JLabel(""));
		panel.add(expiryMonth);
		panel.add(new JLabel("/", SwingConstants.CENTER));
		panel.add(expiryYear);
		panel.add(new JLabel(""));
		expiryPanel = BorderTool.addTitledBorder(panel, "Expiry (mm/yy)");

		checkList = new JCheckBox("Check card in BIN, BLK, HOT", true);
		checkList.setFocusable(false);
		checkPanel = BorderTool.addTitledBorder(checkList, "Validation");

		limit = new JDoubleField(500d);
		limitPanel = BorderTool.addTitledBorder(limit, "Card Limit");

		klubNumber = new JTextField("01-01-00001234-4-2-01");
		klubPanel = BorderTool.addTitledBorder(klubNumber, "Klub Card Data");
	}

	static Card getCard(final CardReader reader, String[] trackData)
			throws CardReaderException {
		if (reader.isSimulating()) {
			// Five rows match the five panels shown for the credit card types, the layout first
			// displayed.
			final JPanel panel = new JPanel(new GridLayout(5, 1, 5, 5));
			final JComboBox pollingCardType = new JComboBox(reader.pollTheseType
					.toArray(new CardType[reader.pollTheseType.size()]));
			pollingCardTypePanel = BorderTool.addTitledBorder(pollingCardType,
					"Card Type");
			// On each new selection the panel is rebuilt: credit card types show number, limit,
			// expiry and validation; KLUB11 shows only the Klub data field; any other type shows
			// just the chooser plus an error message.
			pollingCardType.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						if (pollingCardType.getSelectedIndex() != -1) {
							CardType type = (CardType) pollingCardType
									.getSelectedItem();
							if (null != type) {
								if (null == cardNumber) {
									prepareSimObjects();
								}
								switch (type) {
								case VISA_CREDITCARD:
								case MASTER_CREDITCARD:
								case UNION_CREDITCARD:
									panel.removeAll();
									panel.add(pollingCardTypePanel);
									panel.add(cardNumberPanel);
									panel.add(limitPanel);
									panel.add(expiryPanel);
									panel.add(checkPanel);
									panel.validate();
									panel.getTopLevelAncestor().repaint();
									break;
								case KLUB11:
									panel.removeAll();
									panel.add(pollingCardTypePanel);
									panel.add(klubPanel);
									panel.validate();									
									panel.getTopLevelAncestor().repaint();
									break;
								default:
									panel.removeAll();
									panel.add(pollingCardTypePanel);
									panel.validate();
									panel.getTopLevelAncestor().repaint();
									JOptionPane
											.showMessageDialog(
													LookAndFeel.MAINUI,
													type.getTag()
															+ " simulation not supported yet.",
													reader.getDeviceType()
															.getTag()
															+ " - Card Simulator",
													JOptionPane.ERROR_MESSAGE);
									break;
								}
							}
						}
					}
				}
			});
			// Widgets must exist before the panels are added, since the shared panel fields are
			// null until this first call.
			if (null == cardNumber) {
				prepareSimObjects();
			}
			panel.add(pollingCardTypePanel);
			panel.add(cardNumberPanel);
			panel.add(limitPanel);
			panel.add(expiryPanel);
			panel.add(checkPanel);

			int action = JOptionPane.showConfirmDialog(LookAndFeel.MAINUI,
					panel, reader.getDeviceType().getTag()
							+ " - Card Simulator", JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.PLAIN_MESSAGE);
			if (JOptionPane.OK_OPTION == action) {
				CardType type = (CardType) pollingCardType.getSelectedItem();
				if (null != type) {
					switch (type) {
					case VISA_CREDITCARD:
					case MASTER_CREDITCARD:
					case UNION_CREDITCARD:
						if (null != cardNumber.getCardNumber()) {
							// The expiry string is built as yymm: the month is zero-padded to two
							// digits, the year is put in front, then the whole is padded to four,
							// e.g. month 3 and year 7 give "03", "703", then "0703".
							String expiry = "" + expiryMonth.getValue();
							while (expiry.length() < 2) {
								expiry = "0" + expiry;
							}
							expiry = expiryYear.getValue() + expiry;
							while (expiry.length() < 4) {
								expiry = "0" + expiry;
							}
							CreditCard card = new CreditCard(type, cardNumber
									.getCardNumber(), expiry, "Simulation",
									new BigDecimal(500));
							// When the Validation box is cleared, the simulated card is returned
							// without the polled-type or list checks.
							if (checkList.isSelected()) {
								card = checkList(reader, card);
							}
							return card;
						} else {
							JOptionPane.showMessageDialog(LookAndFeel.MAINUI,
									"Check card number.", reader.getDeviceType()
											.getTag()
											+ " - Card Simulator",
									JOptionPane.ERROR_MESSAGE);
						}
						// Leaving the switch without a card falls through to the track data
						// parsing below.
						break;
					case KLUB11:
						if (klubNumber.getText().length() > 0) {
							Klub11Card card = new Klub11Card(klubNumber
									.getText(), reader
									.getDeviceType());
							return card;
						} else {
							JOptionPane.showMessageDialog(LookAndFeel.MAINUI,
									"Check card number.", reader.getDeviceType()
											.getTag()
											+ " - Card Simulator",
									JOptionPane.ERROR_MESSAGE);
						}
						break;
					default:
						JOptionPane.showMessageDialog(LookAndFeel.MAINUI, type
								.getTag()
								+ " simulation not supported yet.", reader
								.getDeviceType().getTag()
								+ " - Card Simulator", JOptionPane.ERROR_MESSAGE);
						break;
					}
				}
			}
		}
		// Reached when not simulating, or when the dialog was cancelled or gave no card; trackData
		// is expected to hold track 1 at index 0 and track 2 at index 1.
		if ((reader.pollTheseType.contains(CardType.VISA_CREDITCARD)
				|| reader.pollTheseType.contains(CardType.MASTER_CREDITCARD) || reader.pollTheseType
				.contains(CardType.UNION_CREDITCARD))
				&& (CreditCard.isCreditCard(trackData[0], 1) || CreditCard
						.isCreditCard(trackData[1], 2))) {
			CreditCard card = new CreditCard(trackData, reader.devType);
			// Unlike the simulator path, a credit card read from tracks always goes through
			// checkList.
			card = checkList(reader, card);
			return card;
		} else if (reader.pollTheseType.contains(CardType.SNBCOUPON)
				&& SNBCoupon.isCoupon(trackData)) {
			SNBCoupon coupon = new SNBCoupon(trackData, reader.devType);
			if (DebugItem.CARD.accept(7)) {
				coupon.printDetails(reader);
			}
			return coupon;
		} else if (reader.pollTheseType.contains(CardType.KLUB11)) {
			if (Klub11Card.isKlub11Card(trackData[0])) {
				Klub11Card card = new Klub11Card(trackData[0], reader.devType);
				if (DebugItem.CARD.accept(7)) {
					card.printDetails(reader);
				}
				return card;
			} else if (Klub11Card.isNewKlub11Card(trackData[1])) {
				Klub11Card card = new Klub11Card(trackData[1], reader.devType);
				if (DebugItem.CARD.accept(7)) {
					card.printDetails(reader);
				}
				return card;
			} else {
				// Unrecognised track data is reported as a generic CREDITCARD error with code
				// 100024, the same code used for unpolled types.
				throw new CardReaderException(reader.id, reader.devType,
						CardType.CREDITCARD,
						100024);
			}
		} else {
			throw new CardReaderException(reader.id, reader.devType,
					CardType.CREDITCARD,
					100024);
		}
	}
}
