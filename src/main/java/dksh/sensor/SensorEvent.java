package dksh.sensor;

import dksh.DeviceEvent;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * A sensor event corresponds to new values read out from one sensor connected to the computer. 
 * It holds the latest values of the measurands that changed.
 *
 */
public class SensorEvent
extends DeviceEvent
{
   
  /** Hash map to store the single measured values */
  private final HashMap<Measurand, BigDecimal> values = new HashMap<Measurand, BigDecimal>();
  
    public SensorEvent()
    {
    }
    
    /**
     * Adds a new measured value.
     * 
     * @param measurand
     * @param value
     */
    public void addValue(Measurand measurand, BigDecimal value)
    {
        // Adding the same measurand again replaces its earlier value.
        values.put(measurand, value);
    }
    
    /**
     * Gets all measured values.
     * 
     * @return
     */
    public HashMap<Measurand, BigDecimal> getValues(){
        // Returns the live map, not a copy, so changes made by callers show up in this event.
        return values;
    }
    
    /**
     * Gets the measured value for one explicit measurand.
     * 
     * @param measurand
     * @return
     */
    public BigDecimal getValue(Measurand measurand){
        return values.get(measurand);
    }
    
}
