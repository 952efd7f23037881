/*
 * Selects which of this rate's time slots apply at a node's current time. Ordinary slots and logic
 * slots are returned in separate lists.
 */
package dksh.tariff;

import java.util.ArrayList;

public class TariffAdjustmentRate extends TariffRegularRate {

  TariffAdjustmentRate(String inputString) throws Exception {
    super(inputString);
  }

  ArrayList<TariffTimeSlot> getApplicableTimeSlots(TariffNode node){
    ArrayList<TariffTimeSlot> slots= new ArrayList<TariffTimeSlot>();
    for(TariffTimeSlot slot: timeslots){
      if(slot.isLogicSlot()) continue;
      for(TariffPeriod period: slot.periods){
        if(node.getCurrentTimePointer().isInPeriod(period)){
          // Only the first period containing the current time decides. The slot is then dropped if
          // it is single-path and the node already has adjustment history with that slot's path
          // created, or if its rate is not usable for the node.
          if((slot.isSinglePath() && node.anyAdjustmentHistory() && node.isPathCreated(slot)) || !slot.rate.useable(node)) break;
          else slots.add(slot);
        }
        else continue;
        break;
      }
    }
    return slots;
  }

  ArrayList<TariffTimeSlot> getApplicableLogicSlots(TariffNode node){
    ArrayList<TariffTimeSlot> slots= new ArrayList<TariffTimeSlot>();
    for(TariffTimeSlot slot: timeslots){
      if(!slot.isLogicSlot()) continue;
      for(TariffPeriod period: slot.periods){
        if(node.getCurrentTimePointer().isInPeriod(period)) slots.add(slot);
        else continue;
        break;
      }
    }
    return slots;
  }

}
