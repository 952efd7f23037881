/*
 * Cleans up recognized Hong Kong plate text and rescores its confidence. adjust swaps look-alike
 * letters for digits. adjustConfidence adds or subtracts fixed amounts based on non-ASCII
 * characters, text and background colour, and the letter-digit shape of the plate.
 */
package dksh.lpr.adjust;

import dksh.lpr.LPRAdjust;
import dksh.util.Watchable;

import java.awt.Color;

public class HongKongLpnAdjust implements LPRAdjust, Watchable {
	String lastQuery = null;
	String lastResult = null;

	public String adjust(String recognizedLpn) {
		if (null != recognizedLpn && !"".equals(recognizedLpn)) {
			lastQuery = recognizedLpn;
			String result = recognizedLpn.replaceAll("I", "1"); // Replace all I to 1
			result = result.replaceAll("O", "0"); // Replace all O to 0
			result = result.replaceAll("Q", "0"); // Replace all Q to 0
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
		// The first character above 127 costs 1000 once, however many such characters follow.
		for (int i = 0; i < recognizedLpn.length(); i++) {
			if(recognizedLpn.charAt(i) > 127) {
				newConfidence -= 1000;
				break;
			}
		}
		if(fontColor.getRed() >= 250 && fontColor.getGreen() >= 250 && fontColor.getBlue() >= 250) {
			newConfidence += 100;
		}
		if(backgroundColor.getRed() <= 50 && backgroundColor.getGreen() <= 50 && backgroundColor.getBlue() <= 50) {
			newConfidence += 100;
		}
		// matches needs the whole text to fit, and only the first fitting branch applies. "AB1234"
		// gets +200 and then -20 below for having six characters, a net +180. The
		// repeated-character penalty applies only when no pattern fits.
		if(recognizedLpn.matches("^[A-Z]{2}\\d{4}")) {
			newConfidence += 200;
		} else if(recognizedLpn.matches("^[A-Z]{2}\\d{3}")) {
			newConfidence += 150;
		} else if(recognizedLpn.matches("^[A-Z]{2}\\d{2}")) {
			newConfidence += 90;
		} else if(recognizedLpn.matches("^[A-Z]{2}\\d{1}")) {
			newConfidence += 90;
		} else if(recognizedLpn.matches("^[A-Z]{1}\\d{4}")) {
			newConfidence += 80;
		} else if(recognizedLpn.matches("^[A-Z]{1}\\d{3}")) {
			newConfidence += 80;
		} else if(recognizedLpn.matches("^[A-Z]{1}\\d{2}")) {
			newConfidence += 80;
		} else if(recognizedLpn.contains("111") || recognizedLpn.contains("777") || recognizedLpn.contains("UUU")) {
			newConfidence -= 50;
		}
		if(recognizedLpn.length() >= 6) {
			newConfidence -= 20;
		}
		return newConfidence;
	}
}
