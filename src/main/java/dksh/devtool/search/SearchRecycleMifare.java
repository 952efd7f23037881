/*
 * Reuses the SearchMifare search and changes only the device type and the inherited dialog prompt.
 */
package dksh.devtool.search;

import dksh.DeviceType;

import javax.swing.JComponent;

public class SearchRecycleMifare extends SearchMifare {
	
	public SearchRecycleMifare(String[] portExcluded, JComponent component){
		super(portExcluded, component);
		type = DeviceType.RECYCLE_MIFARE_READER;
		searchString = "<html><center>"+
				"Present any <b>Recycle Mifare Card</b> to the Reader"+
				"...</center></html>";
	}
    
}
