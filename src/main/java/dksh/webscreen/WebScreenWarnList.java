/*
 * Keeps the warnings in a list shared through a static field and mirrors that list on the web
 * screen. Adding a warning either refreshes the date of an item with the same type and message or
 * appends a new item, and removing deletes every item of a given type. Each change calls
 * setWarning, which rebuilds the WarnContent table and posts it, then shows the WarnDetail icon or
 * fades it out. The constructor hides the icon at start.
 */
package dksh.webscreen;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class WebScreenWarnList {
	private static final String WARNICON="WarnDetail";

	/**
	 * Read when an instance is built, so a change affects only instances created afterwards.
	 */
	public static String warnDateFormat="yyyy-MM-dd";
	public static String warnTimeFormat="HH:mm:ss";
	
	final WebScreen webscreen;

	public final static ArrayList<WebScreenWarnItem> warnItems = new ArrayList<WebScreenWarnItem>();
	final SimpleDateFormat sdf = new SimpleDateFormat(warnDateFormat);
	final SimpleDateFormat sdf2 = new SimpleDateFormat(warnTimeFormat);

	public WebScreenWarnList(WebScreen webscreen) {
		this.webscreen = webscreen;
		webscreen.hide(WARNICON);
	}

	public synchronized void addWarnItem(String type, String msg) {
		boolean exists = false;
		// Stops at the first match from the end, so only that item gets the new date and keeps its
		// place in the list.
		for (int i = warnItems.size() - 1; i >= 0; i--) {
			if (type.equals(warnItems.get(i).type)
					&& msg.equals(warnItems.get(i).message)) {
				exists = true;
				warnItems.get(i).date = new Date();
				setWarning(true);
				break;
			}
		}
		if (!exists) {
			warnItems.add(new WebScreenWarnItem(type, msg));
			setWarning(true);
		}
	}

	public synchronized void removeWarnItem(String type) {
		// Walks backwards so that removing an item does not shift the indices still to be visited.
		for (int i = warnItems.size() - 1; i >= 0; i--) {
			if (type.equals(warnItems.get(i).type)) {
				warnItems.remove(i);
			}
		}
		warnItems.trimToSize();
		if (warnItems.size() == 0) {
			setWarning(false);
		} else {
			setWarning(true);
		}
	}

	public synchronized void setWarning(boolean state) {
		String content = "<table border=0 id=\"WarnContentTable\">";
		// Iterates from the end, so the most recently appended item is the table's first row.
		for (int i = warnItems.size() - 1; i >= 0; i--) {
			content += "<tr>";
			content += "<td id=\"WarnContentDate\">"
					+ sdf.format(warnItems.get(i).date) + "</td>";
			content += "<td id=\"WarnContentTime\">"
					+ sdf2.format(warnItems.get(i).date) + "</td>";
			content += "<td id=\"WarnContentItem\">" + warnItems.get(i).type
					+ "</td>";
			content += "<td id=\"WarnContentText\">" + warnItems.get(i).message
					+ "</td>";
			content += "</tr>";
		}
		content += "</table><br>";
		webscreen.post("WarnContent", content);

		if (state) {
			// Shows the icon only if it is hidden, so an icon already on screen is not shown
			// again.
			if (!webscreen.isShowing(WARNICON)) {
				webscreen.show(WARNICON, WebScreenShowHideEffect.FADE);
			}
			try {
				Thread.sleep(10);
			} catch (Exception e) {
			}

		} else {
			// With no warnings left, the icon and the WarnScreen element both fade out, but only
			// while the icon is showing.
			if (webscreen.isShowing(WARNICON)) {
				webscreen.hide(WARNICON, WebScreenShowHideEffect.FADE);
				webscreen.hide("WarnScreen", WebScreenShowHideEffect.FADE);

				try {
					Thread.sleep(10);
				} catch (Exception e) {
				}

			}
		}
	}

}
