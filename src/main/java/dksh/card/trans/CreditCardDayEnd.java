/*
 * Runs the credit-card day end for one scheme. genBatchFiles groups transactions into batches of
 * at most 200 and batches into files of at most 20, then writes every file to the temp folder and
 * copies and backs up each one. Each step is logged both to a returned list and to the debug log,
 * and writeLogs appends such a list to a per-day text file.
 */
package dksh.card.trans;

import dksh.card.CardReaderPath;
import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.util.UtilConstants;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;

public class CreditCardDayEnd {

	public static void writeLogs(CreditCardConfig config, ArrayList<String> logs) throws Exception {
		writeLogs(config.getGenerateDate(), logs);
	}
	
	public static void writeLogs(Date logDate, ArrayList<String> logs) throws Exception {
		File logFile = new File(CardReaderPath.CREDITCARD_LOG_PATH, UtilConstants.STANDARD_DATE_FORMAT.format(logDate) + ".txt");
		RandomAccessFile raf;
		// An existing day file is appended to after a dashed separator line; a new file is created
		// together with its parent folders.
		if (logFile.exists()) {
			raf = new RandomAccessFile(logFile, "rw");
			raf.seek(raf.length());
			raf.writeBytes("-----------------------------------------------\r\n");
		}
		else {
			logFile.getParentFile().mkdirs();//create parent folders
			logFile.createNewFile();
			raf = new RandomAccessFile(logFile, "rw");
		}
		for(String log : logs) {
			raf.writeBytes(log + "\r\n");
		}
		raf.close();
	}
	
	
	private static void log(ArrayList<String> logs, String msg) {
		// Only the list entry carries the timestamp prefix; the debug log gets the bare message.
		logs.add(UtilConstants.getStandardDateString() + " : " + msg);
		Debug.setLog(DebugItem.CARD, 1, msg);
	}
	
	/**
	 * Batch numbers come from config.getBatchNumber, which advances and saves the counter on each
	 * call, so one number is used per batch created. File indexes start at config.getBatchIndex
	 * and rise by one per file. An empty list writes nothing and only logs.
	 */
	public static ArrayList<String> genBatchFiles(CreditCardConfig config, ArrayList<CreditCardTransaction> transactions, String VorM) throws Exception {
		ArrayList<String> logs = new ArrayList<String>();
		if (transactions.size() > 0) {
			if ("V".equals(VorM)) {
				log(logs, "Start generates " + transactions.size() + " Visa transaction");
			}
			else if ("M".equals(VorM)) {
				log(logs, "Start generates " + transactions.size() + " Master transaction");
			}
			else {
				log(logs, "Start generates " + transactions.size() + " " + VorM + " Type transaction");
			}
			
			int x = config.getBatchIndex(VorM);
			log(logs, "Batch File Index start from " + x);
			
			//start grouping
			ArrayList<CreditCardBatchFile> files = new ArrayList<CreditCardBatchFile>();
			CreditCardBatch batch = null;
			CreditCardBatchFile file = null;
			log(logs, "Start grouping creditcard batch details...");
			file = new CreditCardBatchFile(config.getBatchFileDate(), VorM, x++);
			files.add(file);
			log(logs, "New Batch File : " + file.batchFile + " created");
			batch = new CreditCardBatch(config.getBatchNumber(VorM), config.getBatchDate(), config.merchantDescription, config.merchantOrganization, config.merchantNumber);
			log(logs, "New Batch : " + batch.batchNumber + " created");
			for(CreditCardTransaction trans : transactions) {
				// A full batch is closed into the current file, or into a new file when that one
				// already holds 20 batches. A new batch is then opened and the same transaction
				// retried. Example: 4001 transactions fill 20 batches of 200 in file x; the 4001st
				// goes into batch 21, which the last-batch step puts into file x+1.
				while (!batch.addTransaction(trans)) {
					//close previous batch
					if (!file.addBatch(batch)) {
						log(logs, "Batch File " + file.batchFile + " fulled");
						file = new CreditCardBatchFile(config.getBatchFileDate(), VorM, x++);
						files.add(file);
						log(logs, "New Batch File : " + file.batchFile + " created");
						file.addBatch(batch);
						log(logs, "Batch " + batch.batchNumber + " fulled, add to file : " + file.batchFile);
					}
					else {
						log(logs, "Batch " + batch.batchNumber + " fulled, add to file : " + file.batchFile);
					}
					batch = new CreditCardBatch(config.getBatchNumber(VorM), config.getBatchDate(), config.merchantDescription, config.merchantOrganization, config.merchantNumber);
					log(logs, "New Batch : " + batch.batchNumber + " created");
				}
				log(logs, "Transaction $" + trans.amount + " grouped to Batch " + batch.batchNumber);
			}
			//add last batch
			if (batch.transactions.size() > 0) {
				if (!file.addBatch(batch)) {
					log(logs, "Batch File " + file.batchFile + " fulled");
					file = new CreditCardBatchFile(config.getBatchFileDate(), VorM, x++);
					files.add(file);
					log(logs, "New Batch File : " + file.batchFile + " created");
					file.addBatch(batch);
					log(logs, "Batch " + batch.batchNumber + " add to file : " + file.batchFile);
				}
				else {
					log(logs, "Batch " + batch.batchNumber + " add to file : " + file.batchFile);
				}
			}
			//grouping completed
			log(logs, "Finish grouping creditcard batch details, start write to disk...");
			// Every file is written before any is copied, so a write failure leaves nothing from
			// this run in the output folder.
			for(CreditCardBatchFile batchFile : files) {
				log(logs, "Batch File : " + batchFile.batchFile + " start generating to TEMP...");
				batchFile.writeFile();
				log(logs, "Batch File : " + batchFile.batchFile + " generated to TEMP");
			}
			//copy to output folder
			for(CreditCardBatchFile batchFile : files) {
				// A configured BatchFileOutput folder takes precedence over the default upload
				// path.
				if (null != config.finalBatchOutput) {
					batchFile.copyFile(config.finalBatchOutput);
				}
				else {
					batchFile.copyFile();
				}
				log(logs, "Batch File : " + batchFile.batchFile + " moved to Output folder");
				batchFile.backupFile();
				log(logs, "Batch File : " + batchFile.batchFile + " backup to BACKUP");
			}
			//all completed
			log(logs, "Finish");
		}
		else {
			if ("V".equals(VorM)) {
				log(logs, "No Visa transaction");
			}
			else if ("M".equals(VorM)) {
				log(logs, "No Master transaction");
			}
			else {
				log(logs, "No Type transaction");
			}
		}
		return logs;
	}
	
	
}
