package dksh.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Captions of the common UI parts (clipboard popup, tree search). A caption file replaces them
 * by field name through {@link #loadLanguageTemplate(CaptionFile)}.
 */
public class CommonUILanguage {

	public static String CLIPBOARD_POPUP_LABEL_CUT = "Cut";
	public static String CLIPBOARD_POPUP_LABEL_COPY = "Copy";
	public static String CLIPBOARD_POPUP_LABEL_PASTE = "Paste";
	public static String CLIPBOARD_POPUP_LABEL_DELETE = "Delete";
	public static String CLIPBOARD_POPUP_LABEL_SELECT_ALL = "Select All";

	public static String TREE_VIEW_SEARCH_NO_RESULT = "No result";
	/** %no% is replaced by the count */
	public static String TREE_VIEW_SEARCH_RESULT = "%no% result";
	/** %no% is replaced by the count */
	public static String TREE_VIEW_SEARCH_RESULTS = "%no% results";

	private CommonUILanguage() {}

	/**
	 * Sets each static caption field that the file names; "[NULL]" (no entry) and empty entries
	 * keep the current caption.
	 */
	public static void loadLanguageTemplate(CaptionFile cap) {
		if (null == cap) return;
		// Reflection picks up every caption field, so a new caption needs no change here.
		for (Field f : CommonUILanguage.class.getDeclaredFields()) {
			int mod = f.getModifiers();
			// Only non-final static String fields are set. A new caption must be a public static
			// String that is not final.
			if (!Modifier.isStatic(mod) || Modifier.isFinal(mod) || f.getType() != String.class) continue;
			String capStr = cap.get(f.getName());
			// "[NULL]" is what CaptionFile.get returns for a name the file does not hold.
			if ("[NULL]".equals(capStr) || "".equals(capStr)) continue;
			try {
				// The fields are static, so the instance is null.
				f.set(null, capStr);
			} catch (IllegalAccessException e) {
				// public fields only
			}
		}
	}
}
