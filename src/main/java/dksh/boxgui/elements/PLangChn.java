/*
 * Passes a Chinese language file path to PLang, then sets Traditional Chinese as the default
 * locale for the JVM and Swing.
 */
package dksh.boxgui.elements;

import java.util.Locale;

import sun.awt.AppContext;

public class PLangChn extends PLang {

	public PLangChn() {
		super("db/box_language_chn.txt");

		CONFIG_LANGUAGE = "Chn";

		Locale.setDefault(Locale.TRADITIONAL_CHINESE);
		AppContext.getAppContext().put("JComponent.defaultLocale", Locale.TRADITIONAL_CHINESE);
	}
}
