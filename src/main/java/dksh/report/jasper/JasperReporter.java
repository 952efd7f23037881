/*
 * Shows and schedules JasperReports output for a date period. The constructor reads Template,
 * Connection and Output from the parameter XML and presets the two date spinners to the last day.
 * In the interactive path, getConditionPanel shows those spinners, getReportPanel fills the
 * template with their dates and wraps the result in a viewer, and setReportRatio later zooms that
 * viewer. getScheduleReport instead fills the template for the last N days and exports a PDF into
 * the output folder. Both paths go through fill, which compiles the template on every call and
 * reads data over JDBC only when a Connection URL is set.
 */
package dksh.report.jasper;

import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.report.Reporter;
import dksh.util.Xml;

import java.awt.GridLayout;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.swing.JRViewer;

/**
 * A report from a JasperReports template. Its parameter holds the Template (a .jrxml file), an
 * optional JDBC Connection URL and the Output folder of the generated PDF files. The report gets
 * the period it covers as the parameters FROM and TO.
 */
public class JasperReporter implements Reporter {

	private final Debug debug = new Debug(DebugItem.REPORT, "Jasper");
	private final String title;
	private final String template;
	private final String connection;
	private final File output;
	private final JSpinner from = new JSpinner(new SpinnerDateModel());
	private final JSpinner to = new JSpinner(new SpinnerDateModel());
	/**
	 * Set only by a successful getReportPanel, so setReportRatio has nothing to zoom before then.
	 */
	private JRViewer viewer;

	public JasperReporter(String title, String parameter) {
		this.title = title;
		this.template = Xml.get(parameter, "Template");
		this.connection = Xml.get(parameter, "Connection");
		String folder = Xml.get(parameter, "Output");
		// An absent or empty Output falls back to a relative "report" folder, resolved against the
		// working directory.
		this.output = new File(null == folder || "".equals(folder) ? "report" : folder);
		// Default period is the last day: to is now and from is the same time of day one calendar
		// day earlier.
		Calendar cal = Calendar.getInstance();
		to.setValue(cal.getTime());
		cal.add(Calendar.DATE, -1);
		from.setValue(cal.getTime());
	}

	@Override
	public String getReporterTitle() {
		return title;
	}

	@Override
	public JComponent getConditionPanel() {
		JPanel panel = new JPanel(new GridLayout(2, 2, 3, 3));
		panel.add(new JLabel("From :"));
		panel.add(from);
		panel.add(new JLabel("To :"));
		panel.add(to);
		return panel;
	}

	@Override
	public JPanel getReportPanel() {
		try {
			// The spinner values are read at this moment, so dates changed in the condition panel
			// take effect on the next call.
			viewer = new JRViewer(fill((Date) from.getValue(), (Date) to.getValue()));
		} catch (Exception e) {
			// Any failure, whether compiling, connecting or filling, gives a panel with the
			// message instead of a viewer; the viewer field keeps what it held before.
			debug.log(e);
			JPanel panel = new JPanel();
			panel.add(new JLabel("Failed to generate report : " + e.getMessage()));
			return panel;
		}
		return viewer;
	}

	@Override
	public void setReportRatio() {
		if (null != viewer) {
			viewer.setFitWidthZoomRatio();
		}
	}

	/**
	 * Generates the report of the last Days (default 1) days before now into the Output folder.
	 */
	@Override
	public ReportResult getScheduleReport(String parameter) {
		ReportResult result = new ReportResult();
		try {
			// Days "7" gives a period from seven calendar days before now up to now. A non-numeric
			// value throws NumberFormatException, which the catch below logs, and the result then
			// carries no report file.
			int days = 1;
			String daySetting = Xml.get(parameter, "Days");
			if (null != daySetting && !"".equals(daySetting)) {
				days = Integer.parseInt(daySetting.trim());
			}
			Calendar cal = Calendar.getInstance();
			Date end = cal.getTime();
			cal.add(Calendar.DATE, -days);
			JasperPrint print = fill(cal.getTime(), end);
			// A fill without pages is still exported; noData lets the caller tell it apart.
			result.noData = print.getPages().isEmpty();
			output.mkdirs();
			// Every character outside letters, digits, underscore and hyphen becomes "_", and the
			// current milliseconds keep runs apart, e.g. "Daily Sales" gives
			// "Daily_Sales_<millis>.pdf".
			File file = new File(output, title.replaceAll("[^A-Za-z0-9_-]", "_") + "_" + System.currentTimeMillis() + ".pdf");
			JasperExportManager.exportReportToPdfFile(print, file.getPath());
			result.reportFile = file;
		} catch (Exception e) {
			// Failures are only logged; the result is returned with whatever fields were set
			// before the failure.
			debug.log(e);
		}
		return result;
	}

	private JasperPrint fill(Date start, Date end) throws Exception {
		// Compiled on every fill, so edits to the .jrxml file apply without a restart.
		JasperReport report = JasperCompileManager.compileReport(template);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("FROM", start);
		params.put("TO", end);
		if (null == connection || "".equals(connection)) {
			// Without a Connection URL the report is filled from JREmptyDataSource, so it shows
			// only the FROM and TO parameters and static content.
			return JasperFillManager.fillReport(report, params, new JREmptyDataSource());
		}
		// try-with-resources closes the connection once fillReport has returned.
		try (Connection conn = DriverManager.getConnection(connection)) {
			return JasperFillManager.fillReport(report, params, conn);
		}
	}

}
