/*
 * Passes Macau plate text and confidence through unchanged while filling the same adjuster and
 * watch roles as the other regions. adjust only records its last non-empty input, which is also
 * its output.
 */
package dksh.lpr.adjust;

import dksh.lpr.LPRAdjust;
import dksh.util.Watchable;

import java.awt.Color;

public class MacauLpnAdjust implements LPRAdjust, Watchable {
	String lastQuery = null;
	String lastResult = null;

	public String adjust(String recognizedLpn) {
		if (null != recognizedLpn && !"".equals(recognizedLpn)) {
			lastQuery = recognizedLpn;
			String result = recognizedLpn;
			lastResult = result;
			return result;
		} else {
			return recognizedLpn;
		}

	}

	@Override
	public String getGroup() {
		return "LPR";
	}

	@Override
	public boolean isWatchEnded() {
		return false;
	}

	@Override
	public int replyRefreshRate() {
		return 1000;
	}

	@Override
	public int adjustConfidence(String recognizedLpn, int originalConfidence, Color fontColor, Color backgroundColor) {
		int newConfidence = originalConfidence;
		return newConfidence;
	}
}
