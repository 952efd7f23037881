/*
 * Stand-in for cm.cmAnpr of a licence-plate recognition engine's SDK (not served by any registry).
 * It finds the plates that the loaded gxImage carries (see gxImage) one after the other and
 * reports their text, confidence, frame and colours. Properties are stored and read back.
 */
package cm;

import gx.gxImage;
import gx.gxPG4;

import java.util.ArrayList;
import java.util.HashMap;

public class cmAnpr {
	private final HashMap<String, String> properties = new HashMap<>();
	private ArrayList<gxImage.Plate> found = new ArrayList<>();
	private int current = -1;

	public cmAnpr(String type) {
		properties.put("datafile", type);
	}

	public void SetProperty(String name, String value) {
		properties.put(name, value);
	}

	public String GetProperty(String name) {
		return properties.get(name);
	}

	/** Starts a search on the image; true when a plate is found. */
	public boolean FindFirst(gxImage image) {
		found = new ArrayList<>(image.getPlates());
		current = found.isEmpty() ? -1 : 0;
		return current >= 0;
	}

	/** Moves to the next plate of the last search; false when there is none. */
	public boolean FindNext() {
		if(current < 0 || current + 1 >= found.size()) {
			current = -1;
			return false;
		}
		current++;
		return true;
	}

	private gxImage.Plate plate() {
		if(current < 0) throw new IllegalStateException("No plate found");
		return found.get(current);
	}

	public String GetText() { return plate().text; }
	public int GetConfidence() { return plate().confidence; }
	public gxPG4 GetFrame() { return plate().frame; }
	/** Plate type; the stand-in knows one kind only. */
	public int GetType() { return 0; }
	public int GetColor() { return plate().color; }
	public int GetBkColor() { return plate().bkColor; }

	public void delete() {
		found.clear();
		current = -1;
	}
}
