/*
 * Passes a Japanese language file path to PLang and sets Japanese as the default locale for the
 * JVM and Swing. It then builds the option-pane OK text by dropping the last three characters of
 * the current Yes text.
 */
package dksh.boxgui.elements;

import java.util.Locale;

import javax.swing.UIManager;

import sun.awt.AppContext;

public class PLangJpn extends PLang {

	public PLangJpn() {
		super("db/i8000_pos_language_jpn.txt");

		CONFIG_LANGUAGE = "Chn";

		Locale.setDefault(Locale.JAPANESE);
		AppContext.getAppContext().put("JComponent.defaultLocale", Locale.JAPANESE);
		UIManager.put("OptionPane.okButtonText", ((String) UIManager.get("OptionPane.yesButtonText")).substring(0, ((String) UIManager.get("OptionPane.yesButtonText")).length() - 3));
	}
}
