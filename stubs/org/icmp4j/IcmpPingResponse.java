/*
 * Stand-in for org.icmp4j.IcmpPingResponse of the icmp4j library (not served by any registry):
 * the outcome of one ping.
 */
package org.icmp4j;

public class IcmpPingResponse {

	private boolean successFlag;
	private String errorMessage;
	private String host;
	private int size;
	private int rtt;

	public boolean getSuccessFlag() {
		return successFlag;
	}

	public void setSuccessFlag(boolean successFlag) {
		this.successFlag = successFlag;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	/** @return round trip time in milliseconds */
	public int getRtt() {
		return rtt;
	}

	public void setRtt(int rtt) {
		this.rtt = rtt;
	}
}
