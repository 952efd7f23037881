package dksh.dataport;

import dksh.DeviceType;
import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.util.FileOperation;
import dksh.util.Xml;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * organise access to dataport settings file,
 * .. it is expected that only one port is
 * .. assigned per device type.
 */
public class PortSetting
{
    /**
     * the port setting xml file path
     */
    private final File config;
    /**
     * determine which device is set
     * .. with an assigned dataport
     */
    private ArrayList<DeviceType> device =
            new ArrayList<DeviceType>();
    /**
     * the actual dataport assigned
     */
    private ArrayList<String> dataportStr =
            new ArrayList<>();
    /**
     * device settings once its shown
     * .. to operator
     */
    private static boolean deviceSettingsShown
            = false;

    /**
     * constructs a new setting with the
     * .. default name
     */
    public PortSetting()
    {
        this(null);
    }

    /**
     * construct a new Port Setting with a
     * .. specified file. If you want to
     * .. have a different setting, copy
     * .. the setting file you have and
     * .. modify said file.
     *
     * @param configFile the config file
     */
    public PortSetting(String configFile)
    {
        // A null name falls back to the default file, so the no-argument constructor and an
        // explicit null behave the same.
        if (null == configFile)
            configFile = "device_port.xml";
        // The file is always resolved inside a relative "config" directory, so the working
        // directory decides which file is used.
        this.config = new File("config", configFile);
    }

    /**
     * add the device type and its associated
     * .. dataport. Specified dataport is
     * .. saved on memory thus call save is
     * .. needed
     *
     * @param type           the device type
     * @param dataportString the verbatim string of
     *                       the dataport
     */
    public void addDevice(final DeviceType type,
                          final String dataportString)
    {
        // The two lists stay parallel: index i of dataportStr belongs to index i of device, so
        // both must always be added together.
        this.device.add(type);
        this.dataportStr.add(dataportString);
    }

    /**
     * save these settings to disk
     *
     * @throws IOException if it cannot
     *                     .. write to disk
     */
    public void saveSetting()
            throws IOException
    {
        String xmlData = "";
        for (int i = 0; i < device.size(); i++)
        {
            // Each entry is written at depth 1, and the last entry is flagged so the writer can
            // end the element list.
            xmlData += Xml.add(
                    this.dataportStr.get(i),
                    this.device.get(i).getTag(),
                    1,
                    (i == device.size() - 1));
        }
        xmlData = Xml.add(xmlData, "PortSetting");
        FileOperation.writeFile(this.config, xmlData);
    }

    /**
     * load setting from disk. Call this
     * .. every time before getting the
     * .. standard port.
     *
     * @throws IOException if it cannot
     *                     .. read from disk
     */
    public void loadSetting() throws IOException
    {
        // Clearing first makes each load replace the lists rather than append, keeping a device
        // from appearing twice.
        this.device.clear();
        this.dataportStr.clear();
        String xmlData = Xml.read(this.config);
        // A missing or empty file leaves no devices, so later lookups throw or return "N/A"
        // instead of failing here.
        if (null == xmlData || "".equals(xmlData))
            return;
        xmlData = Xml.get(xmlData, "PortSetting");
        for (DeviceType type : DeviceType.values())
        {
            // The match is a plain substring test, so a tag contained in another tag or in a port
            // value also counts as present.
            if (xmlData.contains(type.getTag()))
            {
                this.dataportStr.add(Xml.get(
                        xmlData,
                        type.getTag()));
                this.device.add(type);
                // The flag is static, so the settings are logged once per process, not once per
                // instance.
                if (!deviceSettingsShown)
                    Debug.setLog(DebugItem.DATAPORT, 0,
                            "DataPort",
                            "Setting", type.getTag()
                                    + " : " + Xml.get(xmlData,
                                    type.getTag()));
            }
        }
        if (!deviceSettingsShown)
            deviceSettingsShown = true;
    }

    /**
     * load setting from disk but only once
     *
     * @throws IOException if it cannot
     *                     .. read from disk
     */
    public void loadOnce() throws IOException
    {
        // Returns early once anything is loaded; a file with no devices is read again on every
        // call.
        if (this.device.size() > 0)
            return;
        this.device.clear();
        this.dataportStr.clear();
        String xmlData = Xml.read(this.config);
        if (null == xmlData || "".equals(xmlData))
            return;
        xmlData = Xml.get(xmlData, "PortSetting");
        for (DeviceType type : DeviceType.values())
        {
            if (xmlData.contains(type.getTag()))
            {
                this.dataportStr.add(Xml.get(
                        xmlData,
                        type.getTag()));
                this.device.add(type);
                if (!deviceSettingsShown)
                    Debug.setLog(DebugItem.DATAPORT, 0,
                            "DataPort",
                            "Setting", type.getTag()
                                    + " : " + Xml.get(xmlData,
                                    type.getTag()));
            }
        }
        if (!deviceSettingsShown)
            deviceSettingsShown = true;
    }

    /**
     * get the dataport based on the
     * .. device type specified. This
     * .. method will access its member
     * .. array and returns a ready to
     * .. use dataport if type is found
     * .. or an exception is type is not
     * .. found or it is null.
     *
     * @param deviceType the device type
     * @return a ready to use dataport
     * @throws DataPortException if type is
     *                           .. not found or it is null
     */
    public DataPort getDeviceDataPort(
            final DeviceType deviceType
    ) throws DataPortException
    {
        if (null == deviceType)
            throw new DataPortException(
                    new Exception("null device type"));
        if (this.device.contains(deviceType))
        {
            // Each call builds and opens a new DataPort, so the caller owns it and must close it.
            DataPort port = new DataPort(deviceType);
            // indexOf gives the first match, which is the only one after a load but not after
            // repeated addDevice calls for one type.
            port.openPort(this.dataportStr.get(
                    this.device.indexOf(deviceType)));
            return port;
        }
        else
        {
            throw new DataPortException(
                    new Exception("Port Setting for device "
                            + "type : " + deviceType
                            + " (" + deviceType.getTag()
                            + ") not found."));
        }
    }

    /**
     * similar with the other getter
     * .. but instead of returning
     * .. the port, it returns the verbatim
     * .. dataport string
     *
     * @param deviceType the device type
     * @return the verbatim dataport
     * @throws DataPortException if not found or null
     */
    public String getDeviceDataPortString(
            final DeviceType deviceType
    ) throws DataPortException
    {
        if (null == deviceType)
            throw new DataPortException(
                    new Exception("null device type"));
        if (this.device.contains(deviceType))
        {
            return this.dataportStr.get(
                    this.device.indexOf(deviceType));
        }
        else
        {
            throw new DataPortException(
                    new Exception("Port Setting for device "
                            + "type : " + deviceType
                            + " (" + deviceType.getTag()
                            + ") not found."));
        }
    }

    /**
     * get the dataport of a device if it
     * .. exist or N/A if it does not.
     *
     * @param deviceType the device type
     * @return the port name of the dataport,
     * .. taken after the first "-" and
     * .. before the first ","
     */
    public String getDevicePortString(
            final DeviceType deviceType)
    {
        if (null == deviceType)
            return "null";
        if (this.device.contains(deviceType))
        {
            String port = this.dataportStr.get(
                    this.device.indexOf(deviceType));
            // Example: "TCP-COM3,9600" becomes "COM3"; a string with neither "-" nor "," is
            // returned unchanged.
            if (port.indexOf("-") != -1)
                port = port.substring(port.indexOf("-") + 1);
            if (port.indexOf(",") != -1)
                port = port.substring(0, port.indexOf(","));
            return port;
        }
        else
            return "N/A";
    }

    /**
     * determines if dataport is assigned to
     * .. device.
     *
     * @param deviceType the device type
     * @return true if dataport is assigned
     */
    public boolean containsDevice(
            final DeviceType deviceType
    )
    {
        // Unlike the getters, null is allowed here and simply returns false.
        return device.contains(deviceType);
    }
}
