/*
 * Stand-in for org.icmp4j.IcmpPingUtil of the icmp4j library (not served by any registry):
 * pings for real through InetAddress.isReachable and times the answer.
 */
package org.icmp4j;

import java.net.InetAddress;

public class IcmpPingUtil {

	public static IcmpPingRequest createIcmpPingRequest() {
		return new IcmpPingRequest();
	}

	public static IcmpPingResponse executePingRequest(IcmpPingRequest request) {
		IcmpPingResponse response = new IcmpPingResponse();
		response.setHost(request.getHost());
		response.setSize(request.getPacketSize());
		long start = System.nanoTime();
		try {
			InetAddress address = InetAddress.getByName(request.getHost());
			response.setHost(address.getHostAddress());
			// isReachable may send a TCP probe to port 7 instead of ICMP, unlike a true ping.
			boolean ok = address.isReachable((int) Math.max(1, Math.min(Integer.MAX_VALUE, request.getTimeout())));
			response.setSuccessFlag(ok);
			if (!ok) response.setErrorMessage("Timeout reached after " + request.getTimeout() + " ms");
		} catch (Exception e) {
			response.setSuccessFlag(false);
			response.setErrorMessage(e.toString());
		}
		long took = (System.nanoTime() - start) / 1000000L;
		response.setRtt((int) took);
		return response;
	}

	/** One line in the manner of the ping command's reply line. */
	public static String formatResponse(IcmpPingResponse response) {
		if (response.getSuccessFlag()) {
			return "Reply from " + response.getHost() + ": bytes=" + response.getSize() + " time=" + response.getRtt() + "ms";
		}
		return "Error: " + response.getErrorMessage();
	}
}
