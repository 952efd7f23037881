/*
 * TariffResultStep merges consecutive tariff path steps that share a path code into one result
 * entry and renders it for display. The constructor copies the period, increments and amount from
 * a path. attachable decides whether another path may be merged without passing the one-day limit
 * of 86400 seconds, and attachStep does the merge. attachStep does not check the path code or the
 * day limit itself, since attachable holds those rules. The merged entry is shown either as plain
 * text lines or as a Swing panel with one timeline bar per day and an HTML detail label.
 */
package dksh.tariff;

import dksh.guitool.DashBorder;
import dksh.tariff.gui.PeriodEditor;
import dksh.tariff.gui.TariffEditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class TariffResultStep
{
	/**
	 * Every panel returned by getStepAnalysis shares this one border instance.
	 */
	private static final DashBorder analysisBorder = new DashBorder(Color.LIGHT_GRAY, 3, -1, -1, 0, -1);
	/**
	 * The period is a new copy, so extending its duration in attachStep leaves the source path's
	 * period unchanged.
	 */
	final TariffPeriod period;
	private BigDecimal stepAmount = BigDecimal.ZERO;
	int globalStepInc = 0;
	int localStepInc = 0;
	/**
	 * Starts at 1 for the path given to the constructor and grows by one for each attached path.
	 */
	int applyCount = 1;
	private TariffParameter para;
	ArrayList<TariffResultStep> regularShift;
	final TariffPath path;

	TariffResultStep(TariffPath path)
	{
		this.path = path;
		period = new TariffPeriod(path.period.getStart(), path.period.getDuration());
		globalStepInc = path.globalStepInc;
		localStepInc = path.localStepInc;
		stepAmount = path.stepAmount;
	}

	/**
	 * Merging needs the same path code and a period that does not yet reach the end of the day.
	 * The current duration plus the incoming step length must also stay within 86400. Example:
	 * with a duration of 82800 and a step of 3600 the total is 86400, so the result is true; with
	 * a step of 7200 it is false.
	 */
	boolean attachable(TariffPath path)
	{
		if (this.path.getPathCode().equals(path.getPathCode()))
		{
			if (period.getEnd() >= 86400)
				return false;
			if (period.getDuration() + path.getStepLength() <= 86400)
				return true;
			return false;
		}
		else
			return false;
	}

	void attachStep(TariffPath path)
	{
		// The incoming path's own period duration is added here, while attachable tested its step
		// length.
		period.setDuration(period.getDuration() + path.period.getDuration());
		stepAmount = stepAmount.add(path.stepAmount);
		globalStepInc += path.globalStepInc;
		localStepInc += path.localStepInc;
		applyCount++;
	}

	/**
	 * The first line is the date plus the program label, with "Program " removed and all spaces
	 * stripped, so "Program A 1" becomes "A1". A fourth coupon line appears only when a coupon was
	 * used, and the last entry is always an "&nbsp;" spacer.
	 */
	public String[] getStepAnalysisText()
	{
		String line1 = path.timePointer.toString(TariffConstants.DATE_FORMAT) + (null == path.getProgram() ? ""
				: " " + path.getProgram().toString().replace("Program ", "").replace(" ", ""));
		String line2 = period.toString() + " (" + localStepInc + (localStepInc > 1 ? " units)" : " unit)");
		String line3 = path.rate.title + " : $" + stepAmount;
		if (null != path.couponUsed)
		{
			String line4 = "(coupon discount : -$" + path.couponUsed.feeReclaim + ")";
			return new String[] { line1, line2, line3, line4, "&nbsp;" };
		}
		return new String[] { line1, line2, line3, "&nbsp;" };
	}

	/**
	 * The timeline bars go in the centre and an HTML detail label goes on the east side. A period
	 * ending after 86400 seconds is split into one bar per day.
	 */
	public JPanel getStepAnalysis()
	{
		/**
		 * More than 1 day
		 */
		final int finalheightAdjust;
		JPanel periodPanel;
		int heightAdjust = 0;
		if (this.period.getEnd() > 86400)
		{
			periodPanel =
					new JPanel(new GridLayout(this.period.getEnd() / 86400 + 1, 1, 0, 0));
			PeriodEditor period = new PeriodEditor(true);
			period.setCutMode(path.getTimeslot().cutMode);
			period.setColor(path.getTimeslot().color);
			// The first bar runs from the period start to the end of its day; in the single-bar
			// branch the third argument is the period end.
			period.setPeriod(0, this.period.getStart(), 86400);
			periodPanel.add(period);
			int max = this.period.getEnd() / 86400;
			for (int i = 0; i < (max); i++)
			{
				PeriodEditor period2 = new PeriodEditor(true);
				period2.setCutMode(path.getTimeslot().cutMode);
				period2.setColor(path.getTimeslot().color);
				// This is the time left after i + 1 whole days. A full-day bar is used while more
				// than a day remains, otherwise the remainder. With an end of 100000 and i = 0,
				// this gives a bar from 0 to 13600.
				if (this.period.getEnd() - (86400 * (i + 1)) > 86400)
					period2.setPeriod(0, 0, 86400);
				else
					period2.setPeriod(0, 0, (this.period.getEnd() - (86400 * (i + 1))));
				periodPanel.add(period2);
				// The heights of the extra rows are summed so the label can grow to match them and
				// paint can place the first date above them.
				heightAdjust += period2.getPreferredSize().height;
			}
		}
		else
		{
			periodPanel = new JPanel(new GridLayout(1, 1, 0, 0));
			PeriodEditor period = new PeriodEditor(true);
			period.setCutMode(path.getTimeslot().cutMode);
			period.setColor(path.getTimeslot().color);
			period.setPeriod(0, this.period.getStart(), this.period.getEnd());
			periodPanel.add(period);
			heightAdjust = 5;
		}
		// The anonymous paint override below can only capture a final local, so the computed
		// adjustment is copied here.
		finalheightAdjust = heightAdjust;
		periodPanel.setOpaque(false);
		String detail = "<html>" + path.timePointer.toString(TariffConstants.DATE_FORMAT);
		if (null != path.getProgram())
			detail += " : " + path.getProgram().toString().replaceAll("Program ", "");
		if (path.isAdjustmentRate())
			detail += " - adjustment";
		else
			detail += " - regular";
		// The period here is the field, because the PeriodEditor locals named period exist only
		// inside the branches above.
		detail += "<br>" + period.toString() + " (" + period.getDuration() + "s, " + globalStepInc + " GSI ";
		detail += ", " + localStepInc + " LSI";
		detail += ")";
		detail += "<br>" + path.rate.title + " : $" + stepAmount;

		if (null != path.couponUsed)
		{
			detail += " (coupon : -$" + path.couponUsed.feeReclaim + ")";
		}
		detail += "</html>";

		JLabel details = new JLabel(detail);
		// The label keeps its current font face and style and only drops the size to 10.
		details.setFont(new Font(details.getFont().getFontName(), details.getFont().getStyle(), 10));
		details.setVerticalTextPosition(JLabel.TOP);
		details.setPreferredSize(new Dimension(TariffEditor.RESULT_STEP_DETAILS_WIDTH,
				details.getPreferredSize().height + heightAdjust));
		// Date labels are drawn before super.paint, so the child bars and label paint over them on
		// this non-opaque panel.
		JPanel panel = new JPanel(new BorderLayout()) {
			@Override
			public void paint(Graphics g)
			{
				g.setColor(Color.LIGHT_GRAY);
				g.setFont(new Font("DialogInput", Font.ITALIC, 18));
				if (period.getEnd() > 86400)
				{
					// In the multi-day case the first date sits above the extra day rows. The
					// following calendar day, the pointer plus 86400000 ms, is drawn at the
					// bottom. Subtracting 5 pixels per character roughly centres each date under
					// the bars.
					String date = path.timePointer.toString("d/M");
					g.drawString(date, periodPanel.getPreferredSize().width / 2 - date.length() * 5, getSize().height
							- finalheightAdjust - 11);
					Date nextDate = new Date(path.timePointer.getDate().getTime() + 86400000);
					date = new SimpleDateFormat("d/M").format(nextDate);
					g.drawString(date, periodPanel.getPreferredSize().width / 2 - date.length() * 5, getSize().height - 5);
				}
				else
				{
					String date = path.timePointer.toString("d/M");
					g.drawString(date, periodPanel.getPreferredSize().width / 2 - date.length() * 5, getSize().height - 5);
				}
				super.paint(g);
			}
		};
		panel.setOpaque(false);
		panel.add(periodPanel, BorderLayout.CENTER);
		panel.add(details, BorderLayout.EAST);
		panel.setBorder(analysisBorder);
		return panel;
	}
}
