/*
 * Binds a module and item to one access group, plus the authorizations that Authorization.getEnum
 * decodes from a numeric value; every field is set once in the constructor.
 */
package dksh.hierarchy;

import java.util.ArrayList;

public class AccessPermission {

    private final String module;
    private final String item;
    private final AccessGroup group;
    private final ArrayList<Authorization> auths;

    public AccessPermission(String module, String item, AccessGroup group) {
        this(module, item, group, 0);
    }
    
    public AccessPermission(String module, String item, AccessGroup group, long auth) {
        this.module = module;
        this.item = item;
        this.group = group;
        this.auths = Authorization.getEnum(auth);
    }

    public String getModule() {
        return this.module;
    }
    
    public String getItem() {
        return this.item;
    }
    
    public AccessGroup getGroup() {
        return this.group;
    }

    /**
     * Returns the stored list itself, not a copy, so edits reach every caller.
     */
    public ArrayList<Authorization> getAuths() {
        return this.auths;
    }
}
