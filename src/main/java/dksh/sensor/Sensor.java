/*
 * Lifecycle that SensorManager drives on each registered sensor: init, then close.
 */
package dksh.sensor;

public interface Sensor
{
    
    public void init();
    public void close();

}
