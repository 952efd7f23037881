/*
 * Keeps a list of sensors created from a device type and a list of listeners for their readings.
 * addSensor builds a sensor that holds a reference back to this manager and registers it with
 * DeviceMonitor. init and close walk every sensor and log any exception, so one failing sensor
 * does not stop the rest. Sensors push readings back through fireSensorEvent, which hands the same
 * event object to each listener in the order they were added.
 */
package dksh.sensor;

import dksh.DeviceType;
import dksh.debug.Debug;
import dksh.devmon.DeviceMonitor;

import java.util.ArrayList;

public class SensorManager
{
    
    final ArrayList<Sensor> sensors = new ArrayList<Sensor>();
    final ArrayList<SensorListener> listeners = new ArrayList<SensorListener>();
    
    public SensorManager(){
    }

    /**
     * Only SONBEST_SENSOR is handled, and any other type adds nothing. Sensors must be added
     * before init, since init only visits sensors already in the list.
     */
    public void addSensor(DeviceType sensorType, String dataportString, int pollingInterval){
        switch(sensorType){
            case SONBEST_SENSOR :
                SonBestSensor sonbest = new SonBestSensor(this, dataportString,  pollingInterval);
                sensors.add(sonbest);
                DeviceMonitor.addMonitor(sonbest);
                break;
            default:
                break;
        }
    }
    
    public ArrayList<Sensor> getSensors(){
        return this.sensors;
    }
    
    public void init(){
        for(Sensor sensor : sensors){
            try{
                sensor.init();
            }
            catch(Exception e){
                Debug.setLog(e);
            }
        }
    }
    
    public void close(){
        for(Sensor sensor : sensors){
            try{
            sensor.close();
            }
            catch(Exception e){
                Debug.setLog(e);
            }
        }
    }
    
    public void addSensorListener(SensorListener listener){
        // A listener that is already registered is not added again, so it receives each event
        // once.
        if(!listeners.contains(listener)){
            listeners.add(listener);
        }
    }
    /**
     * If a listener throws, its stack trace is printed and the loop continues with the next
     * listener.
     */
    public void fireSensorEvent(SensorEvent event){
        for(SensorListener listener : listeners){
            try{
                listener.valueChanged(event);
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    }
    
    
    /**
     * Demo with one sensor on a serial port and a polling interval of 1000; the listener prints
     * each measurand carried by an event, and init starts the readout.
     */
    public static void main(String[] args){
        try{
        SensorManager manager = new SensorManager();
        manager.addSensor(DeviceType.SONBEST_SENSOR, "serial-COM3,9600,8,n,1", 1000);
        manager.addSensorListener(new SensorListener(){
            @Override
            public void valueChanged(SensorEvent e){
                for(Measurand measurand : e.getValues().keySet()){
                    System.out.println(measurand.getTag() + " : " + e.getValue(measurand).doubleValue());
                }
            }
        });
        manager.init();
        DeviceMonitor.enableTrayIcon();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
}
