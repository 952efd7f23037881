package dksh.hierarchy;

import java.util.ArrayList;

/**
 * A user's profile: the groups the user belongs to.
 */
public class AccessProfile {
	private final ArrayList<AccessGroup> groups = new ArrayList<>();

	public AccessProfile(AccessGroup... groups) {
		for(AccessGroup group : groups) this.groups.add(group);
	}

	public ArrayList<AccessGroup> getGroups() {
		// The profile's own list, not a copy. Changes to it change the profile.
		return groups;
	}
}
