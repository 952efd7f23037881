/*
 * Drives the tariff editor window the way a user would: it builds a profile, edits rates, saves
 * and reopens it, adds a special day and prices stays in the tester. The static profile folder and
 * special-day file are pointed at a temporary folder and restored in tearDown. Editor actions run
 * on the event thread through run(), which waits on a latch. Meanwhile a responder thread presses
 * OK or Yes on each option-pane dialog, so modal dialogs do not block the action. It fills the
 * save panel so the saved file name is known. testStay prices a one-hour stay and reads the fee
 * from the tester's message.
 */
package dksh.tariff.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import dksh.tariff.TariffCalculator;
import dksh.tariff.TariffConstants;
import dksh.tariff.TariffCouponType;
import dksh.tariff.TariffDayType;
import dksh.tariff.TariffLanguage;
import dksh.tariff.TariffParameter;
import dksh.tariff.TariffProfileStore;
import dksh.tariff.TariffSpecialDayList;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The tariff editor window as a user drives it: new profile, rate edit, save, open again, special
 * days, then a stay in the tester. Dialogs are answered by a responder thread (OK / Yes, filling the
 * save panel). Needs a display (xvfb-run).
 */
class TariffEditorGuiTest {

	@TempDir
	File dir;
	/**
	 * The original folder settings, kept so tearDown can put them back.
	 */
	File oriFolder, oriSpecialDay;
	TariffEditorFrame frame;
	/**
	 * Read by the responder thread on each round; tearDown clears it to end the loop.
	 */
	volatile boolean responding = true;
	/**
	 * Each answered dialog adds its message if it is a String, or the simple class name of its
	 * panel; the tests check which dialogs appeared.
	 */
	final List<String> answered = Collections.synchronizedList(new ArrayList<String>());

	@AfterEach
	void tearDown() throws Exception {
		// Stops the responder before the frame and its dialogs go away.
		responding = false;
		if (null != frame)
			SwingUtilities.invokeAndWait(() -> frame.dispose());
		// oriFolder stays null when a test is skipped before it changes the folders, and then
		// there is nothing to restore.
		if (null != oriFolder) {
			TariffConstants.TARIFF_PROFILE_FOLDER = oriFolder;
			TariffConstants.TARIFF_SPECIAL_DAY_XML = oriSpecialDay;
		}
		TariffSpecialDayList.removeAllSpecialDay();
		TariffProfileStore.clearBuffer();
	}

	/** runs on the event thread and waits (dialogs opened meanwhile are answered by the responder) */
	void run(Runnable r) throws Exception {
		// A latch with a 30 second limit makes a stuck editor action fail the test instead of
		// hanging it; a modal dialog opened by the action keeps r from returning until the
		// responder answers it.
		CountDownLatch done = new CountDownLatch(1);
		SwingUtilities.invokeLater(() -> {
			try {
				r.run();
			} finally {
				done.countDown();
			}
		});
		assertTrue(done.await(30, TimeUnit.SECONDS), "editor action did not finish");
	}

	/**
	 * Depth-first search that returns the first JOptionPane inside the container, or null.
	 */
	static JOptionPane findPane(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof JOptionPane)
				return (JOptionPane) child;
			if (child instanceof Container) {
				JOptionPane p = findPane((Container) child);
				if (null != p)
					return p;
			}
		}
		return null;
	}

	/**
	 * Generic form of the same depth-first search, matching by class.
	 */
	static <T> T find(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				return type.cast(child);
			if (child instanceof Container) {
				T t = find((Container) child, type);
				if (null != t)
					return t;
			}
		}
		return null;
	}

	/** answers every option pane dialog with OK / Yes; the save panel gets the profile's name and date */
	void startResponder() {
		Thread t = new Thread(() -> {
			while (responding) {
				for (Window w : Window.getWindows()) {
					if (!(w instanceof JDialog) || !w.isShowing())
						continue;
					JOptionPane pane = findPane(((JDialog) w).getContentPane());
					// A pane whose value is already set has been answered, so a dialog still
					// closing is not answered twice.
					if (null == pane || pane.getValue() != JOptionPane.UNINITIALIZED_VALUE)
						continue;
					try {
						// Reads and writes the pane on the event thread; the event thread still
						// runs this while a modal dialog is open.
						SwingUtilities.invokeAndWait(() -> {
							Object msg = pane.getMessage();
							// Filling in GuiPark, car park 2, class 1 and 2020-01-01 00:00 gives
							// the file name GuiPark-CP2-ED202001010000-CL1.tp2 that is checked
							// after the save.
							if (msg instanceof ProfileSavePanel) {
								ProfileSavePanel psp = (ProfileSavePanel) msg;
								psp.carkParkName.setText("GuiPark");
								psp.carkParkNo.setValue(2);
								psp.tariffClass.setValue(1);
								Calendar cal = Calendar.getInstance();
								// clear() zeroes the time fields, so the effective date is exactly
								// midnight.
								cal.clear();
								cal.set(2020, Calendar.JANUARY, 1);
								psp.effectDate.setDate(cal.getTime());
								psp.effectTime.setSecondsOfDay(0);
							}
							answered.add(msg instanceof String ? (String) msg : msg.getClass().getSimpleName());
							// Setting the value closes the option pane's dialog and lets the
							// blocked editor action go on.
							pane.setValue(JOptionPane.OK_OPTION);
						});
					} catch (Exception e) {
						// the dialog closed meanwhile
					}
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		}, "dialog responder");
		// A daemon thread, so a responder still running cannot keep the JVM alive.
		t.setDaemon(true);
		t.start();
	}

	@Test
	@Timeout(120)
	void newEditSaveOpenSpecialDayAndTest() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		oriFolder = TariffConstants.TARIFF_PROFILE_FOLDER;
		oriSpecialDay = TariffConstants.TARIFF_SPECIAL_DAY_XML;
		TariffConstants.TARIFF_PROFILE_FOLDER = dir;
		TariffConstants.TARIFF_SPECIAL_DAY_XML = new File(dir, "specialday.xml");
		TariffSpecialDayList.removeAllSpecialDay();
		startResponder();
		SwingUtilities.invokeAndWait(() -> {
			frame = new TariffEditorFrame();
			frame.setVisible(true);
		});
		TariffEditor editor = frame.editor;

		// new profile: one daily program; edit its rate, add a bank holiday program in front
		run(editor::newProfile);
		ProfileEditor.ProgramEditor programs = editor.pe.progEditor;
		assertEquals(1, programs.dayTypes.size());
		run(() -> {
			PaymentEditor.Slot slot = programs.programs.get(0).regular.timeSlot.slots.get(0);
			slot.rate.rateTitle.setText("Gui Hourly");
			slot.rate.amount.setValue(12.0);
			ProfileEditor.ProgramEditor.Program holiday = programs.addProgram();
			holiday.dayType.addType(TariffDayType.BANK_HOLIDAY);
			holiday.titleChanged();
			PaymentEditor.Slot hslot = holiday.regular.timeSlot.addSlot(holiday.regular.newRate());
			hslot.rate.rateTitle.setText("Holiday Hourly");
			hslot.rate.amount.setValue(50.0);
			// Moves the new program from index 1 to the front, so the bank holiday program is
			// listed first and the daily program moves to index 1.
			programs.list.setSelectedIndex(1);
			programs.up.doClick();
		});
		assertEquals("Program [ BH ]", programs.listModel.get(0));

		// save (answers: save panel, effective date warning, completed)
		run(editor::saveProfile);
		File saved = new File(dir, "GuiPark-CP2-ED202001010000-CL1.tp2");
		assertTrue(saved.exists(), "saved profile " + answered);
		assertTrue(answered.contains("ProfileSavePanel"));

		// open it again: discard confirm, then the open panel with the only profile
		run(() -> editor.openProfile());
		assertTrue(answered.contains("ProfileOpenPanel"), "" + answered);
		assertEquals(2, programs.programs.size());
		assertEquals("GuiPark", editor.pe.info.carParkName.getText());
		// Index 1 holds the daily program, because the holiday program was moved in front of it.
		RateEditor rate = programs.programs.get(1).regular.timeSlot.slots.get(0).rate;
		assertEquals("Gui Hourly", rate.rateTitle.getText());
		assertEquals(12.0, rate.amount.getValue(), 0.001);

		// special days: add today as a bank holiday (saved at once)
		run(editor::specialDay);
		SpecialDayEditor sde = find(editor, SpecialDayEditor.class);
		assertNotNull(sde);
		run(() -> sde.add.doClick());
		assertEquals(1, TariffSpecialDayList.size());
		assertEquals(TariffDayType.BANK_HOLIDAY, TariffSpecialDayList.get(0).getDayType());
		assertTrue(TariffConstants.TARIFF_SPECIAL_DAY_XML.exists());

		// tester: one hour today (bank holiday) and one hour yesterday (daily rate)
		run(editor::simulator);
		TariffTester ft = editor.ft;
		run(ft::refreshProfiles);
		assertEquals("GuiPark", ft.carPark.getSelectedItem());
		// Formatting and parsing the date alone gives today's local midnight in milliseconds.
		long today = new SimpleDateFormat("yyyy-MM-dd").parse(new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date())).getTime();
		// 09:00 to 10:00 today falls on the bank holiday just added, so the $50 holiday rate
		// applies; the same hour yesterday uses the daily $12 rate.
		assertEquals(0, new BigDecimal("50").compareTo(testStay(ft, today + 9 * 3600000L)));
		assertEquals(0, new BigDecimal("12").compareTo(testStay(ft, today - 86400000L + 9 * 3600000L)));
		assertTrue(ft.resultPanel.getComponentCount() >= 2, "result and its steps shown");
	}

	@Test
	@Timeout(60)
	void sampleProfileKeepsItsRulesThroughTheEditor() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		oriFolder = TariffConstants.TARIFF_PROFILE_FOLDER;
		oriSpecialDay = TariffConstants.TARIFF_SPECIAL_DAY_XML;
		TariffConstants.TARIFF_PROFILE_FOLDER = dir;
		TariffConstants.TARIFF_SPECIAL_DAY_XML = new File(dir, "specialday.xml");
		startResponder();
		// The frame is not made visible; openProfile and the program editor are used directly.
		SwingUtilities.invokeAndWait(() -> frame = new TariffEditorFrame());
		// the plain sample opened by name (as TariffEditorFrame's argument) and saved encoded
		File sample = new File(getClass().getResource("/tariff/DemoPark-CP1-ED202601010000-CL1.xml").toURI());
		run(() -> frame.openProfile(sample));
		ProfileEditor pe = frame.editor.pe;
		assertEquals(3, pe.progEditor.programs.size());
		AdjustmentEditor adjustment = pe.progEditor.programs.get(2).adjustments.get(0);
		assertTrue(adjustment.timeSlot.slots.get(0).rate instanceof AdjustmentLogicEditor);
		assertEquals(1, adjustment.timeSlot.slots.get(0).rate.steps.checks.size());
		// Saved with the encode key from the profile info, so TariffCalculator can read the file
		// back.
		pe.progEditor.saveProfile(new File(dir, "DemoPark-CP1-ED202601010000-CL1.tp2"), pe.info.getEncodeKey());
		TariffParameter para = new TariffParameter("DemoPark", 1, 1, new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-01-05 18:30"),
				new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-01-05 20:00"));
		para.addCoupon(TariffCouponType.CASH_COUPON, 4);
		// day hour $10 + night half hour $5 - $4 cash coupon
		assertEquals(0, new BigDecimal("11").compareTo(TariffCalculator.calc(para).getParkingFee()));
	}

	/** Special days that could not be read are shown but cannot be edited, so no save overwrites them. */
	@Test
	@Timeout(30)
	void unreadableSpecialDaysAreNotEdited() throws Exception {
		oriFolder = TariffConstants.TARIFF_PROFILE_FOLDER;
		oriSpecialDay = TariffConstants.TARIFF_SPECIAL_DAY_XML;
		TariffConstants.TARIFF_PROFILE_FOLDER = dir;
		TariffConstants.TARIFF_SPECIAL_DAY_XML = new File(dir, "specialday.xml");
		TariffSpecialDayList.removeAllSpecialDay();
		// A folder in place of the special-day file makes reading it fail.
		assertTrue(TariffConstants.TARIFF_SPECIAL_DAY_XML.mkdir()); // reading it fails
		SpecialDayEditor[] sde = new SpecialDayEditor[1];
		SwingUtilities.invokeAndWait(() -> sde[0] = new SpecialDayEditor());
		assertFalse(sde[0].add.isEnabled() || sde[0].edit.isEnabled() || sde[0].remove.isEnabled() || sde[0].importIcs.isEnabled());
	}

	/**
	 * Sets the message to a single space as a marker and the payment one hour after entry, then
	 * clicks calculate. It waits up to 10 seconds for a new message and a re-enabled button, then
	 * parses the amount after the '$'.
	 */
	BigDecimal testStay(TariffTester ft, long entry) throws Exception {
		run(() -> {
			ft.message.setText(" ");
			ft.entry.setDateTime(entry);
			ft.payment.setDateTime(entry + 3600000L);
			ft.calculate.doClick();
		});
		for (int i = 0; i < 100 && (" ".equals(ft.message.getText()) || !ft.calculate.isEnabled()); i++)
			Thread.sleep(100);
		// lets showResult finish on the event thread
		run(() -> {});
		// run(() -> {}) above has emptied the event queue, so the message is final.
		String message = ft.message.getText();
		assertTrue(message.startsWith(TariffLanguage.EDITOR_TESTER_CALCULATE_RESULT + " : $"), message);
		return new BigDecimal(message.substring(message.indexOf('$') + 1));
	}
}
