package dksh.util;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Checks whether a host answers, through InetAddress.isReachable (an ICMP echo where the
 * process may send one, otherwise a TCP echo try).
 */
public class IcmpPing {

	private IcmpPing() {}

	/**
	 * @param host host name or address
	 * @param timeout milliseconds to wait for the answer
	 * @return true when the host answered in time
	 * @throws IOException when the host name cannot be resolved or the network fails
	 */
	public static boolean ping(String host, int timeout) throws IOException {
		// The name is resolved first, so an unknown host throws instead of returning false.
		return InetAddress.getByName(host).isReachable(timeout);
	}
}
