/*
 * Stand-in for the Java Communications API (javax.comm), which no package registry serves.
 * Port names (COM1 ...) map to device paths given by the system property "javax.comm.ports",
 * e.g. -Djavax.comm.ports=COM1=/tmp/ttyV0,COM2=/dev/ttyUSB0 (one end of a socat pty pair works).
 * Only the members the project calls are present; reads, writes and DATA_AVAILABLE events go
 * through the device path for real.
 */
package javax.comm;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

public class CommPortIdentifier {
	public static final int PORT_SERIAL = 1;

	/** System property naming the ports: NAME=path pairs separated by ',' or ';'. */
	public static final String PORTS_PROPERTY = "javax.comm.ports";

	private static final Map<String, CommPortIdentifier> identifiers = new LinkedHashMap<String, CommPortIdentifier>();

	private final String name;
	private String path;
	private final ArrayList<CommPortOwnershipListener> ownershipListeners = new ArrayList<CommPortOwnershipListener>();
	private String owner = null;
	private SerialPort openPort = null;

	private CommPortIdentifier(String name, String path) {
		this.name = name;
		this.path = path;
	}

	/**
	 * Reads the port names and device paths from the system property. Identifiers are kept per
	 * name, so ownership survives re-reading the setting.
	 */
	private static Map<String, String> readSetting() {
		Map<String, String> ports = new LinkedHashMap<String, String>();
		String setting = System.getProperty(PORTS_PROPERTY, "");
		for (String entry : setting.split("[,;]")) {
			int eq = entry.indexOf('=');
			if (eq <= 0) continue;
			String portName = entry.substring(0, eq).trim();
			String devicePath = entry.substring(eq + 1).trim();
			if (portName.length() > 0 && devicePath.length() > 0) ports.put(portName, devicePath);
		}
		return ports;
	}

	private static synchronized CommPortIdentifier identifier(String name, String path) {
		CommPortIdentifier id = identifiers.get(name);
		if (null == id) {
			id = new CommPortIdentifier(name, path);
			identifiers.put(name, id);
		} else if (null == id.openPort) {
			id.path = path;
		}
		return id;
	}

	/**
	 * @return the identifier of a port named by the setting (name compared ignoring case).
	 */
	public static CommPortIdentifier getPortIdentifier(String portName) throws NoSuchPortException {
		for (Map.Entry<String, String> entry : readSetting().entrySet()) {
			if (entry.getKey().equalsIgnoreCase(portName.trim())) return identifier(entry.getKey(), entry.getValue());
		}
		throw new NoSuchPortException("No port " + portName + " in -D" + PORTS_PROPERTY);
	}

	/**
	 * @return identifiers of every port the setting names.
	 */
	public static Enumeration getPortIdentifiers() {
		Vector<CommPortIdentifier> list = new Vector<CommPortIdentifier>();
		for (Map.Entry<String, String> entry : readSetting().entrySet()) list.add(identifier(entry.getKey(), entry.getValue()));
		return list.elements();
	}

	public String getName() {
		return name;
	}

	public int getPortType() {
		// Always serial here, whereas javax.comm also reports parallel ports.
		return PORT_SERIAL;
	}

	/**
	 * Opens the device behind this port. Ownership listeners get PORT_OWNED once it is open.
	 */
	public SerialPort open(String appName, int timeout) throws PortInUseException {
		// The timeout is ignored, so a port in use fails at once, where javax.comm waits up to
		// timeout milliseconds for the owner to release it.
		synchronized (this) {
			if (null != openPort) {
				fireOwnership(CommPortOwnershipListener.PORT_OWNERSHIP_REQUESTED);
				throw new PortInUseException(owner);
			}
			try {
				openPort = new DeviceSerialPort(this, name, path);
			} catch (java.io.IOException e) {
				PortInUseException piue = new PortInUseException(e.getMessage());
				piue.initCause(e);
				throw piue;
			}
			owner = appName;
		}
		fireOwnership(CommPortOwnershipListener.PORT_OWNED);
		return openPort;
	}

	void released(SerialPort port) {
		synchronized (this) {
			if (openPort != port) return;
			openPort = null;
			owner = null;
		}
		fireOwnership(CommPortOwnershipListener.PORT_UNOWNED);
	}

	private void fireOwnership(int type) {
		ArrayList<CommPortOwnershipListener> copy;
		synchronized (ownershipListeners) {
			copy = new ArrayList<CommPortOwnershipListener>(ownershipListeners);
		}
		for (CommPortOwnershipListener listener : copy) {
			try {
				listener.ownershipChange(type);
			} catch (Exception e) {
			}
		}
	}

	public void addPortOwnershipListener(CommPortOwnershipListener listener) {
		synchronized (ownershipListeners) {
			if (!ownershipListeners.contains(listener)) ownershipListeners.add(listener);
		}
	}

	public void removePortOwnershipListener(CommPortOwnershipListener listener) {
		synchronized (ownershipListeners) {
			ownershipListeners.remove(listener);
		}
	}
}
