package dksh.util;

/** To auto check for updated source files */
public interface VersionControl {
	
	/** To Upgrade Version */ 
	public String updateVersion(String classFolder);

}
