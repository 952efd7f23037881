package dksh.hierarchy;

/**
 * A group of users that permissions are granted to; groups are told apart by their id.
 */
public class AccessGroup {
	private final int id;
	private final String name;

	public AccessGroup(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof AccessGroup && ((AccessGroup)o).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public String toString() {
		return name;
	}
}
