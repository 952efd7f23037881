package dksh.hierarchy;

import java.util.ArrayList;

/**
 * A right on a module item; a permission stores its rights as a bit mask of {@link #getValue()}.
 */
public enum Authorization {
	VIEW("View", 1),
	ADD("Add", 2),
	EDIT("Edit", 4),
	DELETE("Delete", 8),
	EXECUTE("Execute", 16),
	PRINT("Print", 32),
	EXPORT("Export", 64),
	CONFIG("Config", 128);

	private final String tag;
	private final long value;

	Authorization(String tag, long value) {
		this.tag = tag;
		this.value = value;
	}

	public String getTag() {
		return tag;
	}

	public long getValue() {
		return value;
	}

	/** The authorizations whose bits are set in auth, in declaration order; empty for 0. */
	public static ArrayList<Authorization> getEnum(long auth) {
		ArrayList<Authorization> auths = new ArrayList<>();
		for(Authorization a : values()) {
			if((auth & a.value) != 0) auths.add(a);
		}
		return auths;
	}
}
