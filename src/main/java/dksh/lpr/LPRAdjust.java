package dksh.lpr;

import java.awt.Color;

public interface LPRAdjust {
	// Cleans up a raw recognized license plate number
	public String adjust(String raw);
	// Returns the confidence of a recognized plate number, adjusted for the given colors
	public int adjustConfidence(String raw, int confidence, Color rowcolor, Color columncolor);
}
