/*
 * Passes an English language file path to PLang, then sets English as the default locale for the
 * JVM and Swing.
 */
package dksh.boxgui.elements;

import java.util.Locale;

import sun.awt.AppContext;

public class PLangEng extends PLang {

	public PLangEng() {
		super("db/box_language_eng.txt");

		CONFIG_LANGUAGE = "Eng";

		Locale.setDefault(Locale.ENGLISH);
		AppContext.getAppContext().put("JComponent.defaultLocale", Locale.ENGLISH);
	}
}
