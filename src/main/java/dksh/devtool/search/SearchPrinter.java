/*
 * Picks a printer rather than a serial port: the first print service whose name starts with the
 * information text becomes the data port string. Progress grows with each non-matching service;
 * for 4 services, a mismatch at index 2 gives 50.
 */
package dksh.devtool.search;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.JComponent;

public class SearchPrinter extends SearchTask {
	
	public SearchPrinter(String[] portExcluded, JComponent component){
		super(portExcluded, component);
	}
	
	@Override
	public Void doInBackground(){
		setProcess(-1);
		PrintService[] printServices =
                PrintServiceLookup.lookupPrintServices(null,null);
		for (int i=0; i<printServices.length; i++){
			// information must be set before the task runs, because it is the prefix that every
			// service name is tested against.
			if(printServices[i].getName().startsWith(information)){
				dataportString = printServices[i].getName();
				break;
			}else{
				double percent = (double)i / printServices.length;
				percent *= 100;
				int progress = (int) percent;
				setProgress(progress);
			}
		}
		setProgress(100);
		return null;
	}
}
