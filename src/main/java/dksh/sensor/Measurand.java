package dksh.sensor;

/**
 * Quantity a sensor reports in a SensorEvent.
 */
public enum Measurand
{
    TEMPERATURE("Temperature"),
    HUMIDITY("Humidity");

    private final String tag;

    /**
     * tag is the readable name; toString still gives the constant name.
     */
    Measurand(String tag){
        this.tag = tag;
    }

    public String getTag(){
        return tag;
    }
}
