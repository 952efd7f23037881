package dksh.sensor;

import dksh.dataport.protocol.modbus.ModbusConnection;
import dksh.dataport.protocol.modbus.ModbusConnectionType;
import dksh.dataport.protocol.modbus.ModbusDisplay;
import dksh.dataport.protocol.modbus.ModbusFunction;
import dksh.dataport.protocol.modbus.ModbusRegister;
import dksh.dataport.protocol.modbus.ModbusRegisterListener;
import dksh.devmon.AverageLogger;
import dksh.devmon.MonitorLogger;
import dksh.devmon.Monitorable;

import java.math.BigDecimal;

/**
 * SonBest temperature and humidity sensor, read out via Modbus RTU.
 * <br/><br/>
 * Modbus Values:<br/>
 * <b>Temperature:</b> resolution 0.01 oC<br/>
 * <b>Relative Humidity:</b> resolution 0.01 %RH<br/>
 *
 */
public class SonBestSensor 
implements Sensor, ModbusRegisterListener, Monitorable
{
       
    /**
     * Reads two signed registers from address 0 on device 250: index 0 holds temperature and index
     * 1 holds humidity.
     */
    final ModbusRegister readValueRegister = new ModbusRegister(250, ModbusFunction.READ_MULTIPLE_REGISTERS, 0, ModbusDisplay.SIGNED, 2, false);
    final ModbusConnection modbusConnection;
    final SensorManager manager;
    final int pollingInterval;
    
    /**
     * Positive infinity means no reading has arrived yet, so the first reading is always reported
     * in full.
     */
    double lastTemp = Double.POSITIVE_INFINITY;
    double lastHumi = Double.POSITIVE_INFINITY;

    private final AverageLogger tempLog = new AverageLogger(Measurand.TEMPERATURE.getTag(), new String[]{Measurand.TEMPERATURE.getTag()}, null, 1, "oC");
    private final AverageLogger humiLog = new AverageLogger(Measurand.HUMIDITY.getTag(), new String[]{Measurand.HUMIDITY.getTag()}, null, 1, "%");
    
    /**
     * Sensor connected via a serial Modbus RTU connection.
     * 
     * @param manager 
     * @param dataportString
     *      String to specify the communication interface: 
     *      For Serial Communication: eg. dataportString = "serial-COM3,9600,8,n,1"
     * @param pollingInterval
     *      specifies the interval for polling the modbus value
     */
    public SonBestSensor(SensorManager manager,
            String dataportString,
            int pollingInterval)
         {
        this.manager = manager;
        this.pollingInterval = pollingInterval;
        // The constructor only opens the connection and registers this object as a listener;
        // polling starts in init when the register is added.
        modbusConnection = ModbusConnection.getConnection(ModbusConnectionType.MODBUS_RTU_SERIAL, dataportString);    
        modbusConnection.addRegisterListener(this); 
    }

    @Override
    public void init() {
            
       // The interval has to be set before the register is added so polling uses it from the first
       // read.
       readValueRegister.setPollInterval(pollingInterval);
       // The name "Value" must match the check in registerValueChanged, or readings are ignored.
       modbusConnection.addRegister("Value", readValueRegister);
    }
    
    @Override
    public void close(){
        modbusConnection.close();
    }

    @Override
    public void registerValueChanged(String registerName, ModbusRegister register){
        if("Value".equals(registerName)){    
            
            // Raw values are in units of 0.01, for example 2345 becomes 23.45 degrees.
            double temperature = register.getData()[0].toShort() / 100.0;
            double humidity = register.getData()[1].toShort() / 100.0;
    
            // log data
            tempLog.incCount(0, temperature);
            humiLog.incCount(0, humidity);
            
            // generate sensor event
            SensorEvent event = new SensorEvent();
            
            // add changed values to sensor event
            if((lastTemp == Double.POSITIVE_INFINITY) || (lastHumi == Double.POSITIVE_INFINITY)){
                // no previous value -> always add it
                lastTemp = temperature;
                // new BigDecimal(double) keeps the exact binary value, so 23.45 may show extra
                // digits.
                event.addValue(Measurand.TEMPERATURE, new BigDecimal(lastTemp));
                
                // no previous value -> always add it
                lastHumi = humidity;
                event.addValue(Measurand.HUMIDITY, new BigDecimal(lastHumi));
            }
            else{
                // Exact comparison is safe here because both values come from the same integer
                // divided by 100.
                if(lastTemp != temperature) {
                    lastTemp = temperature;
                    event.addValue(Measurand.TEMPERATURE, new BigDecimal(lastTemp));
                }
                if(lastHumi != humidity) {
                    lastHumi = humidity;
                    event.addValue(Measurand.HUMIDITY, new BigDecimal(lastHumi));
                }
            }
            // An event with no changes is never sent, and a sensor with no manager only logs its
            // readings.
            if(event.getValues().size() > 0 && null != manager){
                manager.fireSensorEvent(event);
            }
            
        }
    }

    @Override
    public MonitorLogger[] getLoggers()
    {
        return new MonitorLogger[]{tempLog, humiLog};
    }
}
