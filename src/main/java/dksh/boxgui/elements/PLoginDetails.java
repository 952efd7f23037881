/*
 * Holds the operator's display name, staff id, level and login time; level starts at
 * Integer.MAX_VALUE and loginTime at construction.
 */
package dksh.boxgui.elements;

public class PLoginDetails {
	
	public String displayName;
	
	public String staffId;
	
	public String levelDesc;
	
	public int level;
	
	public long loginTime;
	
	public PLoginDetails() {
		displayName = "";
		staffId = null;
		levelDesc = "";
		level = Integer.MAX_VALUE;
		loginTime = System.currentTimeMillis();
	}
}
