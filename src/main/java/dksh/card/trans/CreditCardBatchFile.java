/*
 * Collects up to 20 batches for one card scheme and writes them as one text file in a temporary
 * folder. That file is then copied to the upload folder or a given folder, and finally moved into
 * a backup folder; all three locations use the same file name.
 */
package dksh.card.trans;

import dksh.card.CardReaderPath;
import dksh.util.FileOperation;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class CreditCardBatchFile {

	private static final int batchLimit = 20;
	
	final File batchFile;
	final File finalBatchFile;
	final File backupBatchFile;
	final ArrayList<CreditCardBatch> batches = new ArrayList<CreditCardBatch>();
	
	public CreditCardBatchFile(String batchDateYYMMDD, String visaOrMaster, int batchNo) throws Exception {
		if (batchDateYYMMDD.length() != 6) {
			throw new Exception("Invalid Date");
		}
		if (!"V".equals(visaOrMaster) && !"M".equals(visaOrMaster)) {
			throw new Exception("Invalid Card Type");
		}
		
		// The name joins the yyMMdd date, "V" or "M", "S", the batch file number and ".VIN", so
		// Visa file 3 becomes "<date>VS3.VIN".
		this.batchFile = new File(CardReaderPath.CREDITCARD_UPLOAD_PATH_TEMP, batchDateYYMMDD + visaOrMaster + "S" + batchNo + ".VIN");
		this.finalBatchFile = new File(CardReaderPath.CREDITCARD_UPLOAD_PATH, batchDateYYMMDD + visaOrMaster + "S" + batchNo + ".VIN");
		this.backupBatchFile = new File(CardReaderPath.CREDITCARD_UPLOAD_PATH_BACKUP, batchDateYYMMDD + visaOrMaster + "S" + batchNo + ".VIN");
	}
	
	/**
	 * Same contract as CreditCardBatch.addTransaction: a batch already held returns true, and
	 * false means the file already has 20.
	 */
	public boolean addBatch(CreditCardBatch batch) {
		if (this.batches.contains(batch)) {
			return true;
		}
		if (this.batches.size() >= batchLimit) {
			return false;
		}
		this.batches.add(batch);
		return true;
	}
	
	public void writeFile() throws Exception {
		this.batchFile.getParentFile().mkdirs();
		RandomAccessFile file = null;
		try {
			// "rw" does not truncate, so the length is reset to drop any old trailing
			// bytes.
			file = new RandomAccessFile(this.batchFile, "rw");
			file.setLength(0);
			// Batches are joined with CRLF, and the file ends without a trailing line break.
			for(int i = 0; i < this.batches.size(); i++) {
				if (i != 0) {
					file.writeBytes("\r\n");
				}
				file.writeBytes(this.batches.get(i).getBatchDetails());
			}
		}
		finally {
			if (null != file) {
				file.close();
			}
		}
	}
	
	public void copyFile() throws Exception {
		FileOperation.copyFile(this.batchFile, this.finalBatchFile);
	}
	
	public void copyFile(File finalBatchOutputFolder) throws Exception {
		FileOperation.copyFile(this.batchFile, new File(finalBatchOutputFolder, this.finalBatchFile.getName()));
	}
	
	/**
	 * Moves the temp file away, so it must run after copyFile.
	 */
	public void backupFile() {
		this.backupBatchFile.getParentFile().mkdirs();
		this.batchFile.renameTo(this.backupBatchFile);
	}
	
}
