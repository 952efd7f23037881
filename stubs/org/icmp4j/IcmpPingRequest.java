/*
 * Stand-in for org.icmp4j.IcmpPingRequest of the icmp4j library (not served by any registry):
 * the settings of one ping.
 */
package org.icmp4j;

public class IcmpPingRequest {

	private String host;
	private long timeout = 5000;
	private int packetSize = 32;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public int getPacketSize() {
		return packetSize;
	}

	public void setPacketSize(int packetSize) {
		this.packetSize = packetSize;
	}
}
