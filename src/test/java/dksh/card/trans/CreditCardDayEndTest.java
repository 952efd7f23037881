/*
 * Checks credit card day end output end to end. A config XML is written to a temp folder,
 * CreditCardDayEnd splits the transactions into numbered batches inside one batch file, and the
 * file, the config updates and the day end log are read back. The record classes are also checked
 * for rejected fields and for a rewrite that leaves no stale bytes. remember and cleanUp work as a
 * pair: if the credit card folder was absent before the test, its whole tree is removed
 * afterwards; otherwise only the files listed in made are deleted.
 */
package dksh.card.trans;

import static org.junit.jupiter.api.Assertions.*;

import dksh.card.CardReaderPath;
import dksh.util.UtilConstants;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Credit card day end: batches and batch files written and read back, and the day end log. The
 * TEMP, BACKUP and LOG folders are fixed below the working folder; what the test makes there is
 * removed afterwards.
 */
class CreditCardDayEndTest {

	@TempDir
	Path dir;
	/**
	 * Files the tests create under the fixed credit card folders; these are deleted one by one
	 * only when that folder existed before the test.
	 */
	private final List<File> made = new ArrayList<>();
	private boolean hadCreditCardFolder;

	@BeforeEach
	void remember() {
		hadCreditCardFolder = new File(CardReaderPath.CREDITCARD_PATH).exists();
	}

	@AfterEach
	void cleanUp() throws Exception {
		if (!hadCreditCardFolder) {
			// Walks the paths deepest first by sorting in reverse order, so each file is deleted
			// before its folder. A missing folder throws NoSuchFileException, which is ignored
			// because the test then made nothing there.
			try (Stream<Path> s = Files.walk(new File(CardReaderPath.CREDITCARD_PATH).toPath())) {
				s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			} catch (java.nio.file.NoSuchFileException e) {
			}
		} else {
			made.forEach(File::delete);
		}
	}

	private File config(Path out) throws Exception {
		File cfg = dir.resolve("dayend_creditcard.xml").toFile();
		// Visa last batch 9 and batch index 3 produce the expected batch numbers 10 and 11 and the
		// file name. The Master values 5 and 0 must come back unchanged.
		Files.writeString(cfg.toPath(), "<DATA><Merchant><Description>CAR PARK</Description><Organization>HKG</Organization>"
				+ "<Number>123456789</Number></Merchant><LastBatchNo><Visa>9</Visa><Master>5</Master></LastBatchNo>"
				+ "<Path><BatchFileOutput>" + out + "</BatchFileOutput></Path><BatchIndex><Visa>3</Visa><Master>0</Master></BatchIndex>"
				+ "<LastProcessDate>2000-01-01</LastProcessDate></DATA>");
		return cfg;
	}

	@Test
	void batchFileAndDayEndLogWrittenAndReadBack() throws Exception {
		Path out = Files.createDirectories(dir.resolve("out"));
		File cfgFile = config(out);
		CreditCardConfig config = new CreditCardConfig(cfgFile);
		ArrayList<CreditCardTransaction> trans = new ArrayList<>();
		// 201 transactions of 12.50 with sequence numbers 0 to 200, one more than the 200 that
		// fill a batch.
		for (int i = 0; i < 201; i++)
			trans.add(new CreditCardTransaction("311224", "4111111111111111", new BigDecimal("12.50"), i, "2359", "1230"));

		ArrayList<String> logs = CreditCardDayEnd.genBatchFiles(config, trans, "V");
		// The 3 in the name matches the Visa BatchIndex written by config.
		String name = config.getBatchFileDate() + "VS3.VIN";
		made.add(new File(CardReaderPath.CREDITCARD_UPLOAD_PATH_BACKUP, name));
		List<String> lines = Files.readAllLines(out.resolve(name));
		// 200 transactions fill batch 10; the last one goes to batch 11 in the same file.
		assertEquals(203, lines.size());
		String date = config.getBatchDate();
		// Header of batch 10: count 000200 and total 00000250000, which is 200 × 12.50 = 2500.00
		// in cents.
		assertEquals("1" + "0000010" + date + "000200" + "00000250000" + "CAR PARK              HKG123456789" + " ".repeat(25), lines.get(0));
		assertEquals("2" + "311224" + "4111111111111111" + "40" + "0001250" + "+HKVEPS" + "0000000000000"
				+ "X".repeat(25) + "     " + "2359" + "1230", lines.get(1));
		// Batch 11 holds the single leftover transaction: count 000001 and total 00000001250 for
		// 12.50.
		assertTrue(lines.get(201).startsWith("1" + "0000011" + date + "000001" + "00000001250"));
		// The last line is the detail for sequence number 200, padded to 13 digits.
		assertTrue(lines.get(202).contains("0000000000200"));
		// The temp file is moved to BACKUP, and the last batch number is kept in the config.
		assertTrue(new File(CardReaderPath.CREDITCARD_UPLOAD_PATH_BACKUP, name).exists());
		assertFalse(new File(CardReaderPath.CREDITCARD_UPLOAD_PATH_TEMP, name).exists());
		assertEquals(11, new CreditCardConfig(cfgFile).numberV);
		assertEquals(5, new CreditCardConfig(cfgFile).numberM);

		config.updateGenerateDate();
		assertTrue(Files.readString(cfgFile.toPath()).contains(
				"<LastProcessDate>" + UtilConstants.STANDARD_DATE_FORMAT.format(config.getGenerateDate()) + "</LastProcessDate>"));
		CreditCardDayEnd.writeLogs(config, logs);
		// An empty Master list still yields log lines, which are appended to the same dated log
		// after the Visa lines.
		CreditCardDayEnd.writeLogs(config, CreditCardDayEnd.genBatchFiles(config, new ArrayList<>(), "M"));
		File log = new File(CardReaderPath.CREDITCARD_LOG_PATH, UtilConstants.STANDARD_DATE_FORMAT.format(config.getGenerateDate()) + ".txt");
		made.add(log);
		String text = Files.readString(log.toPath());
		assertTrue(text.contains("Start generates 201 Visa transaction"));
		assertTrue(text.contains("-----------------------------------------------\r\n"));
		assertTrue(text.trim().endsWith("No Master transaction"));
	}

	@Test
	void batchFileRewriteDropsLongerOldTempCopy() throws Exception {
		CreditCardBatchFile file = new CreditCardBatchFile("311224", "V", 7);
		made.add(file.batchFile);
		file.batchFile.getParentFile().mkdirs();
		// 1000 bytes, longer than one batch, so a rewrite that kept the old file length would
		// leave trailing X characters.
		Files.writeString(file.batchFile.toPath(), "X".repeat(1000));
		CreditCardBatch batch = new CreditCardBatch(1, "311224", "A", "HKG", "123456789");
		batch.addTransaction(new CreditCardTransaction("311224", "4111111111111111", BigDecimal.ONE, 1, "2359", "1230"));
		file.addBatch(batch);
		file.writeFile();
		assertEquals(batch.getBatchDetails(), Files.readString(file.batchFile.toPath()));
	}

	@Test
	void recordsRejectBadFields() throws Exception {
		// Each of these must throw: a card number starting 62, a negative amount, a four-digit
		// date, batch type X and file type U.
		assertThrows(Exception.class, () -> new CreditCardTransaction("311224", "6200000000000005", BigDecimal.ONE, 1, "2359", "1230"));
		assertThrows(Exception.class, () -> new CreditCardTransaction("311224", "4111111111111111", new BigDecimal("-1"), 1, "2359", "1230"));
		assertThrows(Exception.class, () -> new CreditCardBatch(1, "3112", "X", "HKG", "123456789"));
		assertThrows(Exception.class, () -> new CreditCardBatchFile("241231", "U", 0));
		CreditCardBatch batch = new CreditCardBatch(1, "311224", "A", "HKG", "123456789");
		CreditCardTransaction t = new CreditCardTransaction("311224", "5500000000000004", new BigDecimal("1.05"), 7, "0001", "0130");
		assertTrue(batch.addTransaction(t));
		assertTrue(batch.addTransaction(t)); // counted once
		// The same transaction added twice still leaves the total at a single 1.05.
		assertEquals(new BigDecimal("1.05"), batch.totalAmount);
		assertTrue(batch.getBatchDetails().contains("+HKQPSM0000000000007"));
	}
}
