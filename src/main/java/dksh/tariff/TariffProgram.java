/*
 * Builds one tariff program from its XML text: the day types it serves, one regular rate and any
 * number of adjustment rates. getRegularPath picks the regular rate's applicable time slot for a
 * node and turns it into a path tagged with that slot and this program. getAdjustmentNodes threads
 * the node through the logic slots of adjustments whose tariffType matches, then branches a cloned
 * node for each applicable time slot. These are built with the Xml helper.
 */
package dksh.tariff;

import dksh.debug.DebugItem;
import dksh.util.Xml;

import java.util.ArrayList;

public class TariffProgram {

	final ArrayList<TariffDayType> availableDayType = new ArrayList<TariffDayType>();
	final TariffRegularRate regular;
	final ArrayList<TariffAdjustmentRate> adjustments = new ArrayList<TariffAdjustmentRate>();
	
	/**
	 * Throws when <Available> or <Regular> is missing or a <Day> value is not a known
	 * TariffDayType.
	 */
	TariffProgram(String inputString) throws Exception {
		
		if (DebugItem.TARIFF.accept(9)) TariffCalculator.debug.log(9,"   Program Data : " + inputString);
		
		String avaDay = Xml.get(inputString, "Available");
		if (null == avaDay) throw new Exception("<Available> tag not found.");
		
		String regRate = Xml.get(inputString, "Regular");
		if (null == regRate) throw new Exception("<Regular> tag not found.");
		
		ArrayList<String> days = Xml.get(avaDay, "Day" , -1);
		
		for (String day : days) {
			
			 TariffDayType dayType = TariffDayType.getEnum(day);
			 
			 if (null == dayType) throw new Exception("DayType ("+day+") not found.");
			 
			 availableDayType.add(dayType);
		}
		
		regular = new TariffRegularRate(regRate);
		
		ArrayList<String> adjsxml = Xml.get(inputString, "Adjustment" , -1);
		
		for (String adjxml : adjsxml) {
			adjustments.add(new TariffAdjustmentRate(adjxml));
		}
		
	}
	
	/**
	 * Gives a program with a regular rate only, no day types and no adjustments.
	 */
	TariffProgram(TariffRegularRate regular) {
		this.regular = regular;
	}
	
	/**
	 * Throws a message built from the template by filling %time%, %program% and %rate% when the
	 * regular rate has no slot at the node's time pointer.
	 */
	TariffPath getRegularPath(TariffNode node) throws Exception {
		
		TariffTimeSlot useSlot = regular.getApplicableSlot(node);
		if (null == useSlot) {
			throw new Exception( TariffLanguage.PERIOD_NOT_SERVEABLE_AT_POINTER_NO_TIMESLOT
					.replaceAll("%time%", node.getCurrentTimePointer().toString())
					.replaceAll("%program%", toString())
					.replaceAll("%rate%", "Regular"));
		}
		
		TariffPath path = useSlot.rate.getTransformPath(node);
		
		// The path records which slot and program produced it.
		path.setTimeSlot(useSlot);
		path.setProgram(this, regular);
		
		return path;
	}
	
	ArrayList<TariffNode> getAdjustmentNodes(TariffNode node) throws Exception {
		
		ArrayList<TariffNode> newNodes = new ArrayList<TariffNode>();
		
		for (TariffAdjustmentRate adjustment : adjustments) {
			
			// Only adjustments for the node's own tariff type take part.
			if (adjustment.tariffType == node.tariffType) {
				
				ArrayList<TariffTimeSlot> logicSlots = adjustment.getApplicableLogicSlots(node);
				for (TariffTimeSlot useSlot : logicSlots) {
					if (useSlot.rate.useable(node)) {
						// The node is replaced, so later logic slots and the time-slot lookup
						// below see the transformed node.
						node = useSlot.rate.getTransformNode(this, adjustment, useSlot, node);
					}
				}
				
				ArrayList<TariffTimeSlot> useSlots = adjustment.getApplicableTimeSlots(node);
				for (TariffTimeSlot useSlot : useSlots) {
					
					// Each time slot works on its own clone, so branches do not share changes.
					TariffNode newNode = useSlot.rate.getTransformNode(this, adjustment, useSlot, node.cloneNode());
					// Marked true when the regular rate is not the higher cost to go for the new
					// node.
					newNode.stepCostOver = !(regular.isHigherCostToGo(newNode));
					
					newNodes.add( newNode );
					
				}
			}
			
		}
		
		return newNodes;
	}
	
	@Override
	public String toString() {
		String str;
		if (regular instanceof TariffExclusiveRate) {
			str = "Exclusive Program [ ";
		} else {
			str = "Program [ ";
		}
		for (TariffDayType dayType : availableDayType) {
			str += dayType.getShortTag() + ", ";
		}
		// Trims the trailing ", "; e.g. day types with short tags A and B give "Program [ A, B ]".
		str = str.substring(0,str.length() - 2);
		str += " ]";
		return str;
	}
	
}
