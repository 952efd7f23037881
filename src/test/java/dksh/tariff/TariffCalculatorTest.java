package dksh.tariff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dksh.util.FileOperation;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Fee calculation on the shipped sample profile (weekday day/night rates, weekend rate, bank holiday
 * program, cash coupon adjustment) and on small profiles for the rules, all written encoded into a
 * profile folder and read back through TariffProfileStore as TariffCalculator.calc does.
 */
class TariffCalculatorTest {

	static final String SAMPLE = "DemoPark-CP1-ED202601010000-CL1";
	final SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@TempDir
	File dir;
	File oriFolder, oriSpecialDay;

	@BeforeEach
	void setUp() throws Exception {
		oriFolder = TariffConstants.TARIFF_PROFILE_FOLDER;
		oriSpecialDay = TariffConstants.TARIFF_SPECIAL_DAY_XML;
		TariffConstants.TARIFF_PROFILE_FOLDER = dir;
		TariffConstants.TARIFF_SPECIAL_DAY_XML = new File(dir, "specialday.xml");
		TariffProfileStore.clearBuffer();
		TariffSpecialDayList.removeAllSpecialDay();
	}

	@AfterEach
	void tearDown() {
		TariffConstants.TARIFF_PROFILE_FOLDER = oriFolder;
		TariffConstants.TARIFF_SPECIAL_DAY_XML = oriSpecialDay;
		TariffProfileStore.clearBuffer();
		TariffSpecialDayList.removeAllSpecialDay();
	}

	static String sampleXml() throws Exception {
		try (InputStream in = TariffCalculatorTest.class.getResourceAsStream("/tariff/" + SAMPLE + ".xml")) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** writes a profile the way the editor saves it: encoded with the car park's key */
	void writeProfile(String name, String park, int cpNo, int tClass, String xml) throws Exception {
		byte key = new TariffParameter(park, cpNo, tClass, new Date(0), null).decodeKey;
		FileOperation.writeEncodedFile(new File(dir, name + ".tp2"), xml, key);
	}

	TariffResult calc(String entry, String pay, double cashCoupon) throws Exception {
		TariffParameter para = new TariffParameter("DemoPark", 1, 1, time.parse(entry), time.parse(pay));
		if (cashCoupon > 0)
			para.addCoupon(TariffCouponType.CASH_COUPON, cashCoupon);
		return TariffCalculator.calc(para);
	}

	@Test
	void sampleProfileFees() throws Exception {
		writeProfile(SAMPLE, "DemoPark", 1, 1, sampleXml());
		// 2026-01-01 (a Thursday) is a bank holiday; saved and loaded as the editor does
		TariffSpecialDayList.addSpecialDay(new TariffDateTime(time.parse("2026-01-01 12:00:00")), TariffDayType.BANK_HOLIDAY, new String[] { "New Year" });
		TariffSpecialDayList.saveSetting();
		TariffSpecialDayList.removeAllSpecialDay();
		TariffSpecialDayList.loadSetting();

		// weekday day rate, part hour charged as a full step: 3 x $10
		TariffResult weekday = calc("2026-01-05 09:00:00", "2026-01-05 11:30:00", 0);
		assertEquals(0, new BigDecimal("30").compareTo(weekday.getParkingFee()));
		// two full hours merge into one result step, the cut last half hour is a step of its own
		assertEquals(2, weekday.getResultSteps().size());
		String[] text = weekday.getResultSteps().get(0).getStepAnalysisText();
		assertTrue(text[2].startsWith("Day Hourly : $20"), text[2]);
		assertTrue(text[0].contains("Mon,Tue,Wed,Thu,Fri"), text[0]);

		// a step starting in the day slot keeps the day rate, the next one takes the night rate
		TariffResult evening = calc("2026-01-05 18:30:00", "2026-01-05 20:00:00", 0);
		assertEquals(0, new BigDecimal("15").compareTo(evening.getParkingFee()));
		assertEquals(2, evening.getResultSteps().size());
		assertTrue(evening.getResultSteps().get(1).getStepAnalysisText()[2].startsWith("Night Hourly : $5"));

		// weekend rate and the bank holiday program (listed first) on a Thursday
		assertEquals(0, new BigDecimal("60").compareTo(calc("2026-01-10 09:00:00", "2026-01-10 11:30:00", 0).getParkingFee()));
		TariffResult holiday = calc("2026-01-01 09:00:00", "2026-01-01 11:30:00", 0);
		assertEquals(0, new BigDecimal("45").compareTo(holiday.getParkingFee()));
		assertTrue(holiday.getResultSteps().get(0).getStepAnalysisText()[0].contains("[BH]"));

		// a $12 cash coupon comes off the weekday fee through adjustment type 2
		TariffResult coupon = calc("2026-01-05 09:00:00", "2026-01-05 11:30:00", 12);
		assertEquals(0, new BigDecimal("18").compareTo(coupon.getParkingFee()));
		assertEquals(2, coupon.getTariffType());
		assertEquals(0, new BigDecimal("12").compareTo(coupon.getCouponDiscounted()));
		assertEquals(0, new BigDecimal("30").compareTo(coupon.getRegularResult().getParkingFee()));
		// a coupon larger than the fee leaves nothing to pay
		assertEquals(0, BigDecimal.ZERO.compareTo(calc("2026-01-05 09:00:00", "2026-01-05 10:00:00", 50).getParkingFee()));
	}

	@Test
	void profileOfAnotherCarParkIsRefusedAsDamaged() throws Exception {
		// made (encoded) for OtherPark, then put under DemoPark's name: the key does not match
		byte otherKey = new TariffParameter("OtherPark", 1, 1, new Date(0), null).decodeKey;
		FileOperation.writeEncodedFile(new File(dir, SAMPLE + ".tp2"), sampleXml(), otherKey);
		Exception e = assertThrows(Exception.class, () -> calc("2026-01-05 09:00:00", "2026-01-05 10:00:00", 0));
		assertTrue(e.getMessage().contains("damaged"), e.getMessage());
		// no profile at all for the car park
		TariffProfileStore.clearBuffer();
		new File(dir, SAMPLE + ".tp2").delete();
		assertThrows(Exception.class, () -> calc("2026-01-05 09:00:00", "2026-01-05 10:00:00", 0));
	}

	@Test
	void dayTypeOfDateWithSpecialDays() throws Exception {
		TariffDateTime thursday = new TariffDateTime(time.parse("2026-01-01 23:59:59"));
		assertTrue(thursday.isType(TariffDayType.THURSDAY));
		assertTrue(thursday.isType(TariffDayType.DAILY));
		assertFalse(thursday.isType(TariffDayType.FRIDAY));
		assertFalse(thursday.isType(TariffDayType.BANK_HOLIDAY));
		TariffSpecialDayList.addSpecialDay(new TariffDateTime(time.parse("2026-01-01 00:00:00")), TariffDayType.BANK_HOLIDAY, new String[] { "New Year" });
		assertTrue(thursday.isType(TariffDayType.BANK_HOLIDAY));
		assertFalse(new TariffDateTime(time.parse("2026-01-02 00:00:00")).isType(TariffDayType.BANK_HOLIDAY));
		assertEquals(TariffDayType.MONDAY, TariffDayType.SUNDAY.getNextDay());
		assertEquals(null, TariffDayType.BANK_HOLIDAY.getNextDay());
		assertEquals(TariffDayType.BANK_HOLIDAY, TariffDayType.getEnum("Bank Holiday"));
		assertEquals(TariffDayType.BANK_HOLIDAY, TariffDayType.getEnum("BANK_HOLIDAY"));
	}

	static String rate(String title, int step, String amount, String checks) {
		return "<Rate><Title>" + title + "</Title><Amount>" + amount + "</Amount><StepLength>" + step + "</StepLength><StepInc>1</StepInc><StepDisable>0</StepDisable>"
				+ "<Rule></Rule>" + checks + "</Rate>";
	}

	static String slot(String cutMode, String rate, int[]... periods) {
		String xml = "<Slot><Color>0,0,255,255</Color><CutMode>" + cutMode + "</CutMode><PathMode>0</PathMode>" + rate;
		for (int[] p : periods)
			xml += "<Period><Start>" + p[0] + "</Start><Duration>" + (p[1] - p[0]) + "</Duration></Period>";
		return xml + "</Slot>";
	}

	/** one daily program: $10 an hour regular, and the given adjustment type 2 slots */
	static String profile(String adjustmentSlots) {
		return "<TariffProfile><Program><Available><Day>DAILY</Day></Available><Regular><Type>1</Type><TimeSlot>"
				+ "<Slot><Color>0,0,0,255</Color><CutMode>STEP_ABSOLUTE</CutMode>" + rate("Hourly", 3600, "10", "") + "<Period><Start>0</Start><Duration>86400</Duration></Period></Slot>"
				+ "</TimeSlot></Regular><Adjustment><Type>2</Type><TimeSlot>" + adjustmentSlots + "</TimeSlot></Adjustment></Program></TariffProfile>";
	}

	@Test
	void newestProfileInForceIsUsed() throws Exception {
		// $20 an hour from 2025, replaced by $10 an hour from 2026
		writeProfile("DemoPark-CP1-ED202501010000-CL1", "DemoPark", 1, 1, profile("").replace("<Amount>10</Amount>", "<Amount>20</Amount>"));
		writeProfile("DemoPark-CP1-ED202601010000-CL1", "DemoPark", 1, 1, profile(""));
		assertEquals(0, new BigDecimal("20").compareTo(calc("2026-01-05 09:00:00", "2026-01-05 11:00:00", 0).getParkingFee()));
	}

	@Test
	void slotCuttingAcrossRateChangeAndMidnight() throws Exception {
		// night park $25 for one step of 12 hours over 19:00-24:00 and 00:00-07:00
		String night = rate("Night Park", 43200, "25", "");
		writeProfile(SAMPLE, "DemoPark", 1, 1, profile(slot("STEP_ABSOLUTE", night, new int[] { 68400, 86400 }, new int[] { 0, 25200 })));
		// 20:00 to next day 09:00: the night step runs over midnight and is cut at 07:00 (11 hours
		// instead of 12), then 2 regular hours
		TariffResult result = calc("2026-01-05 20:00:00", "2026-01-06 09:00:00", 0);
		assertEquals(0, new BigDecimal("45").compareTo(result.getParkingFee()));
		assertEquals(2, result.getTariffType());
		TariffResultStep first = result.getResultSteps().get(0);
		assertEquals(11 * 3600, first.period.getDuration());
		assertEquals("Night Park", first.path.rate.title);

		// cut at a rate change: a 3 hour $12 step ending the slot at 12:00 is cut to 1 hour from 11:00
		TariffProfileStore.clearBuffer();
		String block = rate("Morning Block", 10800, "12", "");
		writeProfile(SAMPLE, "DemoPark", 1, 1, profile(slot("STEP_ABSOLUTE", block, new int[] { 0, 43200 })));
		TariffResult cut = calc("2026-01-05 11:00:00", "2026-01-05 14:00:00", 0);
		// 11:00-12:00 block $12 (cut to one hour) is dearer than one regular hour, so regular: $30
		assertEquals(0, new BigDecimal("30").compareTo(cut.getParkingFee()));
		TariffResult early = calc("2026-01-05 09:00:00", "2026-01-05 12:00:00", 0);
		assertEquals(0, new BigDecimal("12").compareTo(early.getParkingFee()));
		assertEquals(3 * 3600, early.getResultSteps().get(0).period.getDuration());

		// the same block with a relative cut keeps its full 3 hours past 12:00
		TariffProfileStore.clearBuffer();
		writeProfile(SAMPLE, "DemoPark", 1, 1, profile(slot("STEP_RELATIVE", block, new int[] { 0, 43200 })));
		TariffResult relative = calc("2026-01-05 11:00:00", "2026-01-05 14:00:00", 0);
		assertEquals(0, new BigDecimal("12").compareTo(relative.getParkingFee()));
	}

	@Test
	void stepChecksChangeTheStep() throws Exception {
		// before the step: 2 hours or more remaining -> step length 7200 at $15
		String before = "<Check><Mode>BEFORE_STEP_CALC</Mode>"
				+ "<Condition><Logic>NONE</Logic><Field>REMAIN_SECONDS</Field><Comparator>GREATER_EQUAL</Comparator><Value>7200</Value></Condition>"
				+ "<Execution><Action>SET</Action><Field>STEP_LENGTH</Field><Value>7200</Value></Execution>"
				+ "<Execution><Action>SET</Action><Field>STEP_AMOUNT</Field><Value>15</Value></Execution></Check>";
		writeProfile(SAMPLE, "DemoPark", 1, 1, profile(slot("STEP_RELATIVE", rate("Two Hours", 3600, "10", before), new int[] { 0, 86400 })));
		// 4 hours: two checked steps of 2 hours at $15 beat 4 regular hours at $10
		TariffResult result = calc("2026-01-05 08:00:00", "2026-01-05 12:00:00", 0);
		assertEquals(0, new BigDecimal("30").compareTo(result.getParkingFee()));
		assertEquals(7200, result.getResultSteps().get(0).path.stepLength);
		// 1 hour remaining: the check does not apply and the adjustment is no better than regular
		assertEquals(0, new BigDecimal("10").compareTo(calc("2026-01-05 08:00:00", "2026-01-05 09:00:00", 0).getParkingFee()));

		// conditions: logic combines, comparators compare
		TariffCondition and = new TariffCondition("<Logic>AND</Logic><Field>CURRENT_FEE</Field><Comparator>FACTORS</Comparator><Value>5</Value>");
		assertTrue(and.check(true, new BigDecimal("15"), false));
		assertFalse(and.check(false, new BigDecimal("15"), false));
		assertFalse(and.check(true, new BigDecimal("12"), false));
		TariffCondition or = new TariffCondition("<Logic>OR</Logic><Field>TIME_POINTER</Field><Comparator>LESS_EQUAL</Comparator><Value>3600</Value>");
		assertTrue(or.check(true, new BigDecimal("7200"), false));
		assertTrue(or.check(false, new BigDecimal("3600"), false));
		assertFalse(or.check(false, new BigDecimal("3601"), false));
	}

	@Test
	void stepAmountDividedByThree() throws Exception {
		String third = "<Check><Mode>BEFORE_STEP_CALC</Mode>"
				+ "<Condition><Logic>NONE</Logic><Field>REMAIN_SECONDS</Field><Comparator>GREATER_EQUAL</Comparator><Value>0</Value></Condition>"
				+ "<Execution><Action>DIVIDE</Action><Field>STEP_AMOUNT</Field><Value>3</Value></Execution></Check>";
		writeProfile(SAMPLE, "DemoPark", 1, 1, profile(slot("STEP_RELATIVE", rate("Third", 3600, "10", third), new int[] { 0, 86400 })));
		// $10 / 3 for the one hour step, beating the regular $10
		TariffResult result = calc("2026-01-05 08:00:00", "2026-01-05 09:00:00", 0);
		assertEquals("3.33", result.getParkingFee(2));
		assertEquals(2, result.getTariffType());
	}

	/** Rolling back a step that counted in no register keeps what the steps before it counted. */
	@Test
	void rollbackKeepsRegistersOfEarlierSteps() throws Exception {
		TariffParameter para = new TariffParameter("DemoPark", 1, 1, time.parse("2026-01-05 08:00:00"), time.parse("2026-01-05 12:00:00"));
		TariffNode node = new TariffNode(para, null, 0);
		for (String register : new String[] { "A", "A", "" })
			node.stepTransform(new TariffPath(new TariffRate("Hourly", 3600, 1, 0, 1, 0, BigDecimal.ONE, register), node.getCurrentTimePointer()), false);
		java.lang.reflect.Field registers = TariffNode.class.getDeclaredField("registers");
		registers.setAccessible(true);
		assertEquals(2, ((int[]) registers.get(node.rollbackNode()))[0]);
	}

	@Test
	void roundUpModes() throws Exception {
		TariffParameter para = new TariffParameter("DemoPark", 1, 1, time.parse("2026-01-05 08:15:42"), time.parse("2026-01-05 09:20:05"));
		para.roundEntryTime(TariffRoundUpMode.INC_TO_MINUTE);
		para.roundPaymentTime(TariffRoundUpMode.DEC_TO_MINUTE);
		assertEquals("2026-01-05 08:16:00", para.getEntryTime().toString());
		assertEquals("2026-01-05 09:20:00", para.getPaymentTime().toString());
		para.roundPaymentTime(TariffRoundUpMode.NONE);
		assertEquals("2026-01-05 09:20:00", para.getPaymentTime().toString());
		para = new TariffParameter("DemoPark", 1, 1, time.parse("2026-01-05 08:15:42"), time.parse("2026-01-05 09:20:05"));
		para.roundEntryTime(TariffRoundUpMode.DEC_TO_MINUTE);
		para.roundPaymentTime(TariffRoundUpMode.INC_TO_MINUTE);
		assertEquals(65 * 60 + 60, para.getDurationSeconds());
	}
}
