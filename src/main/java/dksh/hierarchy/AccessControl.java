/*
 * Keeps a catalogue of permissions and groups and reports which authorizations the current profile
 * holds for a module and item. Subclasses set currentProfile in switchProfile, and until then
 * every lookup returns an empty list. A permission matches when its module and item are equal to
 * the query and its group id equals the id of any group in the profile. The authorizations of all
 * matching permissions are merged without duplicates.
 */
package dksh.hierarchy;

import java.util.ArrayList;

public abstract class AccessControl {

    private final ArrayList<AccessPermission> permissions = new ArrayList<>();
    private final ArrayList<AccessGroup> groups = new ArrayList<>();
    /**
     * Stays null until a subclass's switchProfile assigns it.
     */
    protected AccessProfile currentProfile;

    public abstract void switchProfile(String username);

    public AccessProfile getCurrentProfile() {
        return currentProfile;
    }
    
    public void clearPermission() {
        this.permissions.clear();
    }
    
    /**
     * Returns the live list, so a caller's changes alter later lookups.
     */
    public ArrayList<AccessPermission> getPermissions() {
        return this.permissions;
    }

    /**
     * contains uses equals, so a permission already present is ignored.
     */
    public void addPermission(AccessPermission permission) {
        if (!this.permissions.contains(permission)) {
            this.permissions.add(permission);
        }
    }

    /**
     * Linear scan that returns the first group with that id, or null if there is none.
     */
    public AccessGroup getGroup(int groupid) {
        for (AccessGroup group : this.groups) {
            if (group.getId() == groupid) {
                return group;
            }
        }
        return null;
    }
    
    public ArrayList<AccessGroup> getGroups() {
        return this.groups;
    }
    
    public void clearGroups() {
        this.groups.clear();
    }
    
    public void addGroup(AccessGroup group) {
        if (!this.groups.contains(group)) {
            this.groups.add(group);
        }
    }

    /**
     * General search method
     */
    public ArrayList<Authorization> getAuthorizationFor(String module, String item) {
        ArrayList<Authorization> auths = new ArrayList<>();
        if (null == this.currentProfile) {
            return auths;
        }
        for (AccessPermission permission : permissions) {
            // Breaking this label ends the group scan, so each permission adds its authorizations
            // at most once, however many profile groups share its id.
            LOOP:
            {
                for (AccessGroup group : this.currentProfile.getGroups()) {
                    if (permission.getModule().equals(module) && permission.getItem().equals(item)
                            && permission.getGroup().getId() == group.getId()) {
                        for (Authorization auth : permission.getAuths()) {
                            if (!auths.contains(auth)) {
                                auths.add(auth);
                            }
                        }
                        break LOOP;
                    }
                }
            }
        }
        return auths;
    }
}
