package dksh.tariff;

import dksh.tariff.gui.PeriodEditor;
import dksh.tariff.gui.TariffEditor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.math.BigDecimal;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Result of a tariff calculation: the final node, its steps, and the regular result when an
 * adjustment was applied.
 */
public class TariffResult
{
	final TariffParameter para;
	final TariffNode resultNode; 
	final ArrayList<TariffResultStep> steps = new ArrayList<TariffResultStep>();
	TariffResult regularResult;
	
	/**
	 * This class is used to store tariff calculation results.
	 *
	 * @param para tariff parameter {@link TariffParameter} instance
	 * @param resultNode tariff node
	 */
	TariffResult(final TariffParameter para,final TariffNode resultNode)
	{
		this.para = para;
		this.resultNode = resultNode;
	}
	
	/**
	 * Store the calculation step results.
	 * @param step tariff result step details
	 */
	void addStep(final TariffResultStep step)
	{
		steps.add(step);
	}
	
	/**
	 * Store the results of regular tariff calculation steps.
	 * @param regResult regular result of overall tariff calculation
	 */
	void setRegularResult(final TariffResult regResult)
	{
		regularResult = regResult;
	}
	
	/**
	 * Get the regular result of regular tariff calculation.
	 * @return result of regular tariff calculation
	 */
	public TariffResult getRegularResult()
	{
		// When no adjustment happened this result is itself the regular result.
		if (null == regularResult) return this;
		return regularResult;
	}
	
	/**
	 * Get the details of calculation steps.
	 * @return details of calculation steps
	 */
	public ArrayList<TariffResultStep> getResultSteps()
	{
		return steps;
	}
	
	/**
	 * Get the coupon used in tariff calculation.
	 * @return list of coupon used in tariff calculation
	 */
	public ArrayList<TariffCoupon> getCoupon()
	{
		return para.coupons;
	}
	
	/**
	 * Get the charged hours in seconds
	 * @return charged hours in seconds
	 */
	public long getChargedSeconds() {
		return resultNode.getChargedSeconds();
	}

	/**
	 * Get the charged hours in minutes
	 * The minutes will double pointer if the seconds is not mod 60
     * @return charged hours in minutes
     */
	public double getChargedMinutes()
	{
		long seconds = getChargedSeconds();
		double minutes = seconds/60.0;
		return minutes;
	}
	
	/**
	 * Get the charged hours in hours (double pointer).
	 * @return charged hours in hours double
	 */
	public double getChargedHours()
	{
		long seconds = getChargedSeconds();
		double hours = seconds/3600.0;
		return hours;
	}
	
	/**
	 * Get the charged hours in string.
	 * @return charged hours in string
	 */
	public String getChargedDurationString()
	{
		// For example, 3725 s gives 1 h, 2 min and 5 s. The values replace the %h%, %m% and %s%
		// placeholders.
		long seconds = getChargedSeconds();
		int hr = (int)(seconds / 3600L);
		int min = (int)( seconds % 3600L / 60L );
		int sec = (int)( seconds % 60L );
		return TariffLanguage.PARKING_DURATION_STRING.replaceAll("%h%",""+hr).replaceAll("%m%",""+min).replaceAll("%s%",""+sec);
	}
	
	/**
	 * Get the charged hours in string.
	 * @param format charged hours format
	 * @return charged hours in string
	 */
	public String getChargedDurationString(final String format)
	{
		long seconds = getChargedSeconds();
		int hr = (int)(seconds / 3600L);
		int min = (int)( seconds % 3600L / 60L );
		int sec = (int)( seconds % 60L );
		return format.replaceAll("%h%",""+hr).replaceAll("%m%",""+min).replaceAll("%s%",""+sec);
	}
	
	/**
	 * Get coupon reclaimed time
	 * @return seconds of coupon reclaimed time
	 */
	public int getCouponTimeReclaim()
	{
		int couponTimeReclaimed = 0;
		for (TariffCoupon coupon : para.coupons)
		{
			if (null != coupon.periodReclaim) 
			{
				couponTimeReclaimed += coupon.periodReclaim.getDuration();
			}
		}
		return couponTimeReclaimed;
	}
	
	/**
	 * Get coupon reclaimed time in string format.
	 * @param format coupon reclaimed time format
	 * @return string of coupon reclaimed time
	 */
	public String getCouponTimeReclaimString(final String format) {
		long seconds = getCouponTimeReclaim();
		int hr = (int)(seconds / 3600L);
		int min = (int)( seconds % 3600L / 60L );
		int sec = (int)( seconds % 60L );
		return format.replaceAll("%h%",""+hr).replaceAll("%m%",""+min).replaceAll("%s%",""+sec);
	}
	
	/**
	 * Get discounted value after calculation
	 * @return BigDecimal object of discounted value
	 */
	public BigDecimal getDiscounted()
	{
		return resultNode.overallDiscounted;
	}
	
	/**
	 * Get discounted in string format and reserved 
	 * number of decimal places
	 * @param dp number of decimal place
	 * @return discounted in string format
	 */
	public String getDiscounted(final int dp)
	{
		String fee = "" + resultNode.overallDiscounted;
		if (fee.indexOf(".") == -1) {
			return fee;
		}
		
		fee = fee.substring(0,fee.indexOf("."));
		// Compares the integer part with the full amount, so a value like 12.00 prints as "12".
		if ((new BigDecimal(fee)).doubleValue() == resultNode.overallDiscounted.doubleValue())
		{
			// Integer Amount
			return "" + resultNode.overallDiscounted.intValue();
		}
		
		fee = "" + resultNode.overallDiscounted;
		fee = fee.substring(0,Math.min(fee.length(),fee.indexOf(".")+1+dp));
		return fee;
	}
	
	/**
	 * Get coupon discounted value.
	 * @return coupon discounted value in BigDecimal format
	 */
	public BigDecimal getCouponDiscounted()
	{
		return resultNode.getCouponDiscounted();
	}
	
	/**
	 * Get structure discounted value.
	 * @return structure discounted in BigDecimal format
	 */
	public BigDecimal getStructureDiscounted()
	{
		return resultNode.getStructureDiscounted();
	}
	
	/**
	 * Get the tariff type of the calculation.
	 * @return tariff type
	 */
	public int getTariffType() 
	{
		return resultNode.tariffType;
	}
	
	/**
	 * Get whether adjustment happened or not
	 * @return true if adjustment happened, otherwise false
     */
	public boolean isTariffTypeChanged() 
	{
		// A regular result is only set when the tariff type was adjusted.
		return null != regularResult;
	}
	
	/**
	 * Get parking fee.
	 * @return parking fee value
	 */
	public BigDecimal getParkingFee()
	{
		return resultNode.currentParkingFee;
	}
	
	/**
	 * Get parking fee in string format.
	 * @param dp number of decimal places
	 * @return parking fee in string format
	 */
	public String getParkingFee(final int dp)
	{
		String fee = "" + resultNode.currentParkingFee;
		if (fee.indexOf(".") == -1) {
			return fee;
		}
		
		fee = fee.substring(0,fee.indexOf("."));
		if ((new BigDecimal(fee)).doubleValue() == resultNode.currentParkingFee.doubleValue())
		{
			// Integer Amount
			return "" + resultNode.currentParkingFee.intValue();
		}
		
		fee = "" + resultNode.currentParkingFee;
		fee = fee.substring(0,Math.min(fee.length(),fee.indexOf(".")+1+dp));
		return fee;
		
	}
	
	/**
	 * Get parameter used for this tariff calculation.
	 * @return tariff parameter {@link TariffParameter}
	 */
	public TariffParameter getParameter() {
		return para;
	}
	
	/**
	 * Builds a panel summarising the parking details and the calculated fee.
	 */
	public JPanel getStepAnalysis()
	{
		JPanel panel = new JPanel(new BorderLayout());
		panel.setOpaque(false);
		
		String parkingDetail = "<html><b>Entry Time&#9;&#58;&nbsp;</b>"+para.entryTime.toString(TariffConstants.DATE_FORMAT)+"&nbsp;"+para.entryTime.toString(TariffConstants.PERIOD_FORMAT);
		parkingDetail += ("<br><b>Pay Time&#9;&#58;&nbsp;</b>"+para.paymentTime.toString(TariffConstants.DATE_FORMAT)+"&nbsp;"+para.paymentTime.toString(TariffConstants.PERIOD_FORMAT));
		parkingDetail += ("<br><b>Duration&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&thinsp;&#58;&nbsp;</b>"+para.getParkingDurationString().replaceAll(" ","&nbsp;")+"&nbsp;("+para.getDurationSeconds()+"s)");
		parkingDetail += ("<br><b>Served Minutes&nbsp;&nbsp;&nbsp;&nbsp;&#58;&nbsp;</b>"+para.getOverallParkingMinutes());
		parkingDetail += ("<br><b>Charged Minutes&nbsp;&thinsp;&#58;&nbsp;</b>"+getChargedMinutes());
		parkingDetail += "</html>";
		
		JLabel parkingDetails = new JLabel(parkingDetail);
		parkingDetails.setFont(new Font(parkingDetails.getFont().getFontName(),parkingDetails.getFont().getStyle(),11));
		parkingDetails.setVerticalTextPosition(JLabel.TOP);
		
		// A PeriodEditor is created only to size the label to the same width.
		PeriodEditor dummyPeriod = new PeriodEditor(true);
		parkingDetails.setPreferredSize(new Dimension(dummyPeriod.getPreferredSize().width,parkingDetails.getPreferredSize().height));
		
		JPanel dummyPanel = new JPanel(new GridLayout(1,1,0,0));
		dummyPanel.setOpaque(false);
		dummyPanel.add(parkingDetails);
		
		String detail = "<html><b>Tariff&nbsp;Type&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&#58;&nbsp;</b>"+getTariffType(); 
		if (isTariffTypeChanged()) {
			detail += "&nbsp;(adjusted)<br>";
		}
		else {
			detail += "&nbsp;(regular)<br>";
		}
		
		if (null != regularResult) {
			detail += ("<br><b>Regular&nbsp;Payment&nbsp;&thinsp;&#58;&nbsp;</b>$"+regularResult.getParkingFee());
		}
		else detail += "<br> ";
		
		detail += ("<br><b>Parking&nbsp;Fee&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&#58;&nbsp;</b>$"+getParkingFee());
		
		if (null != regularResult) {
			detail += ("<br><b>Discounted&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&#58;&nbsp;</b>$"+getDiscounted());
		}
		else detail += "<br> ";
		
		detail += "<br> </html>";
		
		JLabel details = new JLabel(detail);
		details.setFont(new Font(details.getFont().getFontName(),details.getFont().getStyle(),11));
		details.setVerticalTextPosition(JLabel.TOP);
		details.setPreferredSize(new Dimension(TariffEditor.RESULT_STEP_DETAILS_WIDTH,details.getPreferredSize().height));
		
		panel.add(dummyPanel,BorderLayout.CENTER);
		panel.add(details,BorderLayout.EAST);
		
		return panel;
	}
}
