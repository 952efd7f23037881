package dksh.hierarchy;

import java.util.ArrayList;

/**
 * A right on a module item; a permission's auth value holds its rights as a bit mask, one bit per
 * authorization.
 */
public enum Authorization {
	/**
	 * Each value is a different power of two, so one long holds any mix of rights. For example, 5
	 * is VIEW and EDIT.
	 */
	VIEW(1),
	ADD(2),
	EDIT(4),
	DELETE(8),
	EXECUTE(16),
	PRINT(32),
	EXPORT(64),
	CONFIG(128);

	private final long value;

	Authorization(long value) {
		this.value = value;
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
