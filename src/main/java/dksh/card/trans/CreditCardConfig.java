/*
 * Loads the credit-card day-end settings from an XML file: merchant fields, the last Visa and
 * Master batch numbers, an optional output folder and the starting file index per scheme. The
 * generation time is fixed at construction, so every date this class formats comes from one
 * instant. getBatchNumber and updateGenerateDate write back to the same file by splicing text
 * between tags of the raw XML, not by reparsing it.
 */
package dksh.card.trans;

import dksh.util.FileOperation;
import dksh.util.UtilConstants;
import dksh.util.Xml;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class CreditCardConfig {
	
	/**
	 * ddMMyy date for batch headers; the file-name date below uses yyMMdd from the same instant.
	 */
	SimpleDateFormat batctDateFormat = new SimpleDateFormat("ddMMyy", Locale.ENGLISH);
	SimpleDateFormat batctFileDateFormat = new SimpleDateFormat("yyMMdd", Locale.ENGLISH);
	
	final File usingConfig;
	final Date generateDate;
	
	final String merchantDescription;
	final String merchantOrganization;
	final String merchantNumber;
	int numberM;
	int numberV;
	
	final File finalBatchOutput;
	
	final HashMap<String, Integer> initIndex = new HashMap<String, Integer>();
	
	/**
	 * The Merchant and LastBatchNo sections are required: a missing or non-numeric Master or Visa
	 * count makes Integer.parseInt throw. The Path and BatchIndex sections are optional.
	 */
	public CreditCardConfig(File configFile) throws Exception {
		this.usingConfig = configFile;
		this.generateDate = new Date();
		
		String xmlData = Xml.read(configFile);
		
		// DATA
		xmlData = Xml.get(xmlData, "DATA");
		
		// DATA->Merchant
		String merchant = Xml.get(xmlData, "Merchant");
		this.merchantDescription = Xml.get(merchant, "Description");
		this.merchantOrganization = Xml.get(merchant, "Organization");
		this.merchantNumber = Xml.get(merchant, "Number");
		
		// DATA->LastBatchNo
		String number = Xml.get(xmlData, "LastBatchNo");
		this.numberM = Integer.parseInt(Xml.get(number, "Master"));
		this.numberV = Integer.parseInt(Xml.get(number, "Visa"));
		
		// DATA->Path
		String path = Xml.get(xmlData, "Path");
		if (null != path) {
			String output = Xml.get(path, "BatchFileOutput");
			if (null != output) {
				this.finalBatchOutput = new File(output);
			}
			else {
				this.finalBatchOutput = null;
			}
		}
		else {
			this.finalBatchOutput = null;
		}
		
		// DATA->BatchIndex
		String index = Xml.get(xmlData, "BatchIndex");
		if (null != index) {
			String visa = Xml.get(index, "Visa");
			try {
				if (null != visa) {
					this.initIndex.put("V", Integer.parseInt(visa));
				}
				else {
					this.initIndex.put("V", 0);
				}
			}
			catch (Exception e) {
				this.initIndex.put("V", 0);
			}
			String master = Xml.get(index, "Master");
			try {
				if (null != master) {
					this.initIndex.put("M", Integer.parseInt(master));
				}
				else {
					this.initIndex.put("M", 0);
				}
			}
			catch (Exception e) {
				this.initIndex.put("M", 0);
			}
		}
		else {
			this.initIndex.put("V", 0);
			this.initIndex.put("M", 0);
		}
	}
	
	public Date getGenerateDate() {
		return this.generateDate;
	}
	
	public void updateGenerateDate() throws Exception {
		String xmlData = Xml.read(this.usingConfig, false);
		if (null == xmlData) {
			return;
		}
		// The offset skips the opening tag, since "<LastProcessDate>" is 15 + 2 characters long.
		// Only the first matching pair is replaced, and nothing is written when either tag is
		// absent or Xml.read returns null.
		int start = xmlData.indexOf("<LastProcessDate>");
		if (start > -1) {
			start += "LastProcessDate".length() + 2;
			int end = xmlData.indexOf("</LastProcessDate>", start);
			if (end > -1) {
				xmlData = xmlData.substring(0, start) + UtilConstants.STANDARD_DATE_FORMAT.format(this.generateDate) + xmlData.substring(end);
				FileOperation.writeFile(this.usingConfig, xmlData);
			}
		}
	}
	
	/**
	 * Same splice for any tag name; for example, tag "X" skips the 3 characters of "<X>".
	 */
	public void updateGenerateDate(String tag) throws Exception {
		String xmlData = Xml.read(this.usingConfig, false);
		if (null == xmlData) {
			return;
		}
		int start = xmlData.indexOf("<" + tag + ">");
		if (start > -1) {
			start += tag.length() + 2;
			int end = xmlData.indexOf("</" + tag + ">", start);
			if (end > -1) {
				xmlData = xmlData.substring(0, start) + UtilConstants.STANDARD_DATE_FORMAT.format(this.generateDate) + xmlData.substring(end);
				FileOperation.writeFile(this.usingConfig, xmlData);
			}
		}
	}
	
	int getBatchIndex(String VorM) {
		if (!this.initIndex.containsKey(VorM)) {
			return 0;
		}
		return this.initIndex.get(VorM);
	}
	
	int getBatchNumber(String VorM) throws Exception {
		// The in-memory counter is incremented before the file is touched, so the new number is
		// returned even when the file can't be read. The file gets the value in the first <Visa>
		// or <Master> pair of the raw text. Any VorM other than "V" counts as Master. Example:
		// Visa 41 returns 42, and the file then holds 42.
		if ("V".equals(VorM)) {
			this.numberV++;
			String xmlData = Xml.read(this.usingConfig, false);
			if (null == xmlData) {
				return this.numberV;
			}
			int start = xmlData.indexOf("<Visa>");
			if (start > -1) {
				start += "Visa".length() + 2;
				int end = xmlData.indexOf("</Visa>", start);
				if (end > -1) {
					xmlData = xmlData.substring(0, start) + this.numberV + xmlData.substring(end);
					FileOperation.writeFile(this.usingConfig, xmlData);
				}
			}
			return this.numberV;
		}
		else {
			this.numberM++;
			String xmlData = Xml.read(this.usingConfig, false);
			if (null == xmlData) {
				return this.numberM;
			}
			int start = xmlData.indexOf("<Master>");
			if (start > -1) {
				start += "Master".length() + 2;
				int end = xmlData.indexOf("</Master>", start);
				if (end > -1) {
					xmlData = xmlData.substring(0, start) + this.numberM + xmlData.substring(end);
					FileOperation.writeFile(this.usingConfig, xmlData);
				}
			}
			return this.numberM;
		}
	}
	
	String getBatchDate() {
		return batctDateFormat.format(this.generateDate);
	}
	
	String getBatchFileDate() {
		return batctFileDateFormat.format(this.generateDate);
	}
	
	
	
}
