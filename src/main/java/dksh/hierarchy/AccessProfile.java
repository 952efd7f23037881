package dksh.hierarchy;

import java.util.ArrayList;

/**
 * A user's profile: the user name and the groups the user belongs to.
 */
public class AccessProfile {
	private final String username;
	private final ArrayList<AccessGroup> groups = new ArrayList<>();

	public AccessProfile(String username) {
		this.username = username;
	}

	public AccessProfile(String username, AccessGroup... groups) {
		this(username);
		for(AccessGroup group : groups) addGroup(group);
	}

	public String getUsername() {
		return username;
	}

	public ArrayList<AccessGroup> getGroups() {
		return groups;
	}

	public void addGroup(AccessGroup group) {
		if(!groups.contains(group)) groups.add(group);
	}

	@Override
	public String toString() {
		return username;
	}
}
