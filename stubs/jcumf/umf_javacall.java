/*
 * Stand-in for jcumf.umf_javacall, the Java binding of a USB ISO15693 (I-Code) card reader
 * maker's library, which no package registry serves. Only the members the project calls are here.
 *
 * The reader is a plain file named by the system property "jcumf.device". fw_init opens it when
 * it exists. The file holds the UID of the tag lying on the reader as 16 hex digits (least
 * significant byte first, as the reader reports it), or nothing when no tag is present.
 */
package jcumf;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

public class umf_javacall {

	/** Result the reader gives when no tag answers the inventory. */
	private static final int NO_CARD = 39;
	/** Result for a handle that is not open or a device that is gone. */
	private static final int DEVICE_ERROR = 1;

	private static final HashMap<Integer, File> devices = new HashMap<Integer, File>();
	private static int nextHandle = 1;

	/**
	 * Opens the reader. Returns a handle greater than zero, or -1 when no reader is present.
	 */
	public static synchronized int fw_init(int port, long baud) {
		String path = System.getProperty("jcumf.device");
		if (null == path) return -1;
		File device = new File(path);
		if (!device.exists()) return -1;
		int handle = nextHandle++;
		devices.put(handle, device);
		return handle;
	}

	public static synchronized int fw_exit(int icdev) {
		return null == devices.remove(icdev) ? DEVICE_ERROR : 0;
	}

	public static synchronized int fw_beep(int icdev, short msec) {
		return isPresent(icdev) ? 0 : DEVICE_ERROR;
	}

	/**
	 * Selects the card protocol; 0x31 is ISO15693. Other protocols are refused.
	 */
	public static synchronized int fw_config_card(int icdev, byte flags) {
		if (!isPresent(icdev)) return DEVICE_ERROR;
		return 0x31 == flags ? 0 : DEVICE_ERROR;
	}

	/**
	 * Inventory of the tags on the reader. On success rlen[0] holds the reply length and uid the
	 * 8 UID bytes followed by the DSFID byte (0).
	 */
	public static synchronized int fw_inventory(int icdev, byte flags, byte afi, byte masklen, byte[] rlen, byte[] uid) {
		if (!isPresent(icdev)) return DEVICE_ERROR;
		String text;
		try {
			text = new String(Files.readAllBytes(devices.get(icdev).toPath()), StandardCharsets.US_ASCII).trim();
		} catch (IOException e) {
			return DEVICE_ERROR;
		}
		if (text.length() == 0) return NO_CARD;
		if (!text.matches("[0-9A-Fa-f]{16}")) return DEVICE_ERROR;
		for (int i = 0; i < 8; i++) {
			uid[i] = (byte) Integer.parseInt(text.substring(i * 2, i * 2 + 2), 16);
		}
		if (uid.length > 8) uid[8] = 0;
		rlen[0] = 9;
		return 0;
	}

	private static boolean isPresent(int icdev) {
		File device = devices.get(icdev);
		return null != device && device.exists();
	}
}
