/*
 * Holds one warning's type and message; date is set at creation and reset when the same warning is
 * added again.
 */
package dksh.webscreen;

import java.util.Date;

public class WebScreenWarnItem {
	public final String type;
	public final String message;
	public Date date = new Date();

	public WebScreenWarnItem(String type, String message) {
		this.type = type;
		this.message = message;
	}
}
