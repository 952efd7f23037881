package dksh.hierarchy;

/**
 * A group of users that permissions are granted to; AccessControl finds groups by their id.
 */
public class AccessGroup {
	/**
	 * Set once at construction, so a group's id never changes.
	 */
	private final int id;

	public AccessGroup(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
}
