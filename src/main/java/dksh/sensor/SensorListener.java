/*
 * Callback that SensorManager.fireSensorEvent invokes with every sensor event.
 */
package dksh.sensor;

public interface SensorListener
{
    public void valueChanged(SensorEvent sensorEvent);
}
