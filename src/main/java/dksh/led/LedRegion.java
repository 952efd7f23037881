package dksh.led;

import java.awt.Rectangle;
import java.util.ArrayList;

/**
 * A rectangle of a playlist's screen that texts are shown in; regions are numbered from 1 within
 * their playlist and carry the playlist items that run in them.
 */
public class LedRegion {
	final LedPlaylist playlist;
	final int index;
	final int x;
	final int y;
	final int width;
	final int height;
	/**
	 * Filled only through addItem, in the order the items are added.
	 */
	final ArrayList<LedItem> items = new ArrayList<LedItem>();

	public LedRegion(LedPlaylist playlist, int index, int x, int y, int width, int height) {
		this.playlist = playlist;
		this.index = index;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public Rectangle getBounds() {
		// A new Rectangle on each call, so a caller may change it without moving the region.
		return new Rectangle(x, y, width, height);
	}

	void addItem(LedItem item) {
		items.add(item);
	}

	/** "R" and the index, e.g. "R2"; the playlist finds a region by this title. */
	@Override
	public String toString() {
		return "R" + index;
	}
}
