/*
 * Front end for an LCD screen that picks a concrete LcdScreenDriver from the DeviceType and
 * forwards every LcdScreenDriver call to it, logging each call at debug level 8 first. The three
 * constructors differ only in how they get the DataPort: from the loaded port settings, passed in,
 * or opened from a string. Drivers receive this object and log through its debug field. A type
 * with no matching case leaves the driver null; after that, init, clear, setBackLight and both
 * setText methods return false and close does nothing.
 */
package dksh.lcdscreen;

import dksh.DeviceType;
import dksh.dataport.DataPort;
import dksh.dataport.DataPortException;
import dksh.dataport.PortSetting;
import dksh.debug.Debug;
import dksh.debug.DebugItem;

public class LcdScreen implements LcdScreenDriver {
    
    private final DeviceType                        type;
    private final LcdScreenDriver                   driver;
    
    /**
     * Field initializers run before any constructor body, so drivers built inside the constructors
     * can already log through screen.debug.
     */
    protected final Debug                           debug = new Debug(DebugItem.SCREEN);
    
    /**
     * Loads PortSetting before looking up the device's DataPort; only this constructor tags the
     * debug output with the device tag.
     */
    public LcdScreen(DeviceType type) throws DataPortException, Exception {
        if(null == type) throw new Exception(new Exception("null device type"));
        this.type = type;
        
        PortSetting port = new PortSetting();
        port.loadOnce();
        DataPort dp = port.getDeviceDataPort(type);
        switch (type) {
            case LCD_SCREEN_TEXT_4 : {
                driver = new Text4Driver(this, dp);
                debug.setMainProcess(type.getTag());
                break;
            }
            case LCD_SCREEN_WD304 : {
                driver = new WD304Driver(this, dp);
                debug.setMainProcess(type.getTag());
                break;
            }
            default : driver = null;
        }
    }
    
    /**
     * The port is checked before the type, so when both are null a DataPortException is thrown.
     */
    public LcdScreen(DeviceType type, DataPort port) throws DataPortException, Exception {
        if(null == port) throw new DataPortException(new Exception("null dataport"));
        if(null == type) throw new Exception(new Exception("null device type"));
        this.type = type;
        
        switch (type) {
            case LCD_SCREEN_TEXT_4 : {
                driver = new Text4Driver(this, port);
                break;
            }
            case LCD_SCREEN_WD304 : {
                driver = new WD304Driver(this, port);
                break;
            }
            default : driver = null;
        }
    }
    
    /**
     * Opens a new DataPort, named after the device tag, with the given connection string before
     * choosing the driver, so the port is opened even when the type gets no driver.
     */
    public LcdScreen(DeviceType type, String dataportString) throws DataPortException {
        DataPort port = new DataPort(type.getTag());
        port.openPort(dataportString);
        this.type = type;
        
        switch (type) {
            case LCD_SCREEN_TEXT_4 : {
                driver = new Text4Driver(this, port);
                break;
            }
            case LCD_SCREEN_WD304 : {
                driver = new WD304Driver(this, port);
                break;
            }
            default : driver = null;
        }
    }
    
    public LcdScreenDriver getDriver() {
        return driver;
    }
    
    public DeviceType getDeviceType() {
        return type;
    }
    
    @Override
    public boolean init() {
        debug.log(8, "init()");
        if(null != driver) return driver.init();
        else return false;
    }
    
    @Override
    public boolean clear() {
        debug.log(8, "clear()");
        if(null != driver) return driver.clear();
        else return false;
    }
    
    @Override
    public boolean setBackLight(boolean enable) {
        debug.log(8, "setBackLight(" + enable + ")");
        if(null != driver) return driver.setBackLight(enable);
        else return false;
    }
    
    @Override
    public void close() {
        debug.log(8, "close()");
        if(null != driver) driver.close();
    }

    @Override
    public boolean setText(int index, String message, int alignment) {
        debug.log(8, "setText(" + index + "," + message + "," + alignment + ")");
        if(null != driver) return driver.setText(index, message, alignment);
        else return false;
    }
    
    @Override
    public boolean setText(int index, String message, String alignment) {
        debug.log(8, "setText(" + index + "," + message + "," + alignment + ")");
        if(null != driver) return driver.setText(index, message, alignment);
        else return false;
    }
    
}
