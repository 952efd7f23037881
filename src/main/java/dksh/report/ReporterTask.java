/*
 * Timer task that generates a scheduled report and mails it. runTask asks the reporter for a file
 * using the XML parameter, then reads the Submit section for recipients, sender credentials,
 * subject and the SkipNoData option, and sends through GMail. Errors at each stage are logged, not
 * thrown.
 */
package dksh.report;

import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.mail.EMail;
import dksh.mail.GMail;
import dksh.util.TimerThread;
import dksh.util.UtilConstants;
import dksh.util.Xml;

import java.util.ArrayList;
import java.util.Date;

public class ReporterTask extends TimerThread {

	final Reporter reporter;
	final String parameter;

	public ReporterTask(Reporter reporter, String parameter) {
		this.reporter = reporter;
		this.parameter = parameter;
	}

	@Override
	public void runTask() {
		try {
			Reporter.ReportResult result = reporter.getScheduleReport(parameter);
			if (null != result.reportFile) {
				// Without a Submit element the report is generated but not delivered.
				String submitXml = Xml.get(parameter, "Submit");
				if (null != submitXml) {
					try {
						// Send the report by email
						ArrayList<String> addresses = Xml.get(submitXml, "Email", -1);
						if (addresses.size() > 0) {
							String gmailFrom = Xml.get(submitXml, "SenderGmail");
							String gmailPwd = Xml.get(submitXml, "SenderGmailPassword");
							String skipNoData = Xml.get(submitXml, "SkipNoData");
							// When SkipNoData is absent, a no-data notice is still sent.
							if (null == skipNoData) {
								skipNoData = "false";
							}

							// Mail goes out only when both the sender address and the password are
							// present.
							if (null != gmailFrom && null != gmailPwd) {
								String subject = reporter.getReporterTitle();
								String subjectSetting = Xml.get(submitXml, "Subject");
								// An empty or missing Subject falls back to the reporter title.
								if (null != subjectSetting && !"".equals(subjectSetting)) {
									subject = subjectSetting;
								}
								EMail email = new EMail(subject);
								// With no data the mail carries a notice and no attachment;
								// otherwise it attaches the report file.
								if (result.noData) {
									email.append("Reported on " + UtilConstants.STANDARD_DATE_FORMAT.format(new Date()));
									email.append("<br>No data for generating report.");
								} else {
									email.append("Generated on " + UtilConstants.STANDARD_DATE_FORMAT.format(new Date()));
									email.addFile(result.reportFile);
								}
								for (String address : addresses) {
									email.addTo(address);
								}
								// Sends whenever there is data; with no data it sends unless
								// SkipNoData is exactly "true", so "TRUE" still sends.
								if ((!result.noData) || (result.noData && !"true".equals(skipNoData))) {
									GMail.send(email, gmailFrom, gmailPwd);
								}
							}
						}
					} catch (Exception e) {
						Debug.setLog(DebugItem.REPORT, e);
					}

					try {
						if (!result.noData) {
							// Printer entries are read but nothing is printed
							ArrayList<String> printers = Xml.get(submitXml, "Printer", -1);
							for (String printer : printers) {
							}
						}

					} catch (Exception e) {
						Debug.setLog(DebugItem.REPORT, e);
					}
				}

			} else {
				// A null file is logged together with the reporter title.
				Debug.setLog(DebugItem.REPORT, "Failed to generate report : " + reporter.getReporterTitle());
			}
		} catch (Exception e) {
			Debug.setLog(DebugItem.REPORT, e);
		}

	}

}
