/*
 * Declares the two background operations that both screen window types implement.
 */
package dksh.screen;

import java.awt.Color;

interface ScreenBackPane {
	void setBackgroundColor(Color color);
	void setBackgroundImage(String imagePath);
}
