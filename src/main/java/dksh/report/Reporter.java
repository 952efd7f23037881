/*
 * Contract for a report source: a title, a condition panel, a report panel, and a scheduled run
 * that returns a file.
 */
package dksh.report;

import java.io.File;

import javax.swing.JComponent;
import javax.swing.JPanel;

public interface Reporter {

	public String getReporterTitle();

	public JComponent getConditionPanel();

	public JPanel getReportPanel();

	public ReportResult getScheduleReport(String parameter);

	public void setReportRatio();

	class ReportResult {
		public File reportFile;
		/**
		 * Starts true, so an implementation must set it to false before ReporterTask will attach
		 * the file.
		 */
		public boolean noData = true;
	}

}
