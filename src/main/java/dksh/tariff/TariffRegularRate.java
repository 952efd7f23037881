/*
 * Holds a tariff type and its ordered time slots parsed from XML-like text. It picks the slot
 * whose period covers a node's current time and whose rate is usable. It also compares an adjusted
 * step's amount against what regular steps over the same span would charge.
 */
package dksh.tariff;

import dksh.debug.DebugItem;
import dksh.util.Xml;

import java.math.BigDecimal;
import java.util.ArrayList;

public class TariffRegularRate 
{
	final ArrayList<TariffTimeSlot> timeslots = new ArrayList<>();
	final int tariffType;
	
	/**
	 * Type and TimeSlot are required; each Slot inside TimeSlot becomes a TariffTimeSlot in
	 * document order.
	 */
	TariffRegularRate(final String string) throws Exception
	{
		if (DebugItem.TARIFF.accept(9)) {
			if (this instanceof TariffAdjustmentRate)
				TariffCalculator.debug.log(9,"  * Adjustment Data : "+string);
			else TariffCalculator.debug.log(9,"  * Regular Data : "+string);
		}
		
		String type = Xml.get(string,"Type");
		if (null == type) {
			throw new Exception("<Type> tag not found.");
		}
		tariffType = Integer.parseInt(type);
		
		String slots = Xml.get(string,"TimeSlot");
		if (null == slots) {
			throw new Exception("<TimeSlot> tag not found.");
		}
		ArrayList<String> timeslotsxml = Xml.get(slots,"Slot",-1);
		for (String slotxml : timeslotsxml) {
			timeslots.add(new TariffTimeSlot(slotxml));		
		}
	}
	
	TariffRegularRate(final int tariffType) {
		this.tariffType = tariffType; 
	}
	
	/**
	 * The first slot in list order with a covering period and a usable rate wins; null when none
	 * qualifies.
	 */
	TariffTimeSlot getApplicableSlot(TariffNode node)
	{
		for (TariffTimeSlot slot : timeslots) {
			for (TariffPeriod period : slot.periods)
			{
				if (node.getCurrentTimePointer().isInPeriod(period)) {
					if (slot.rate.useable(node)) // Check constraints
						return slot;
				}
			}
		}
		return null;
	}
	
	// Compares the last adjusted step against the regular fee for the same span
	boolean isHigherCostToGo(TariffNode adjNode) 
	{
		try {
			TariffPath lastPath = adjNode.getLastTransform();
			if (null == lastPath.couponUsed && lastPath.period.getEnd() >= 86400) {
				return true;
			}
			
			TariffNode originalStartNode = adjNode.rollbackNode();
			int totalLength = 0;
			BigDecimal regFee = BigDecimal.ZERO;
			
			// Replays regular steps from the rolled-back start until their length covers the
			// adjusted step, stopping early once the regular fee exceeds the adjusted amount
			// unless a coupon was used. Example: adjusted 3600 s at 10, regular 1800 s at 6 gives
			// fees of 6 then 12, and 12 > 10 returns true.
			while (totalLength < lastPath.stepLength && (regFee.compareTo(lastPath.stepAmount) <= 0 || null != lastPath.couponUsed) )
			{
				TariffPath path = lastPath.getProgram().getRegularPath(originalStartNode);
				totalLength += path.stepLength;
				regFee = regFee.add(path.stepAmount);
				originalStartNode.stepTransform(path,false);
			}
			
			if (null != lastPath.couponUsed) { 
				lastPath.couponUsed.addMaxRegularValue(lastPath, regFee);
			}
			
			if (lastPath.period.getEnd() >= 86400) {
				return true;
			}
			
			boolean result = regFee.compareTo(lastPath.stepAmount) > 0;
			
			// With a coupon, an equal fee also counts as higher.
			if (!result && null != lastPath.couponUsed) {
				result = regFee.compareTo(lastPath.stepAmount) >= 0;
			}
			
			return result;
			
		} catch (Exception e) {
			// Any exception during the comparison yields true.
			return true;
		}
	}
}
