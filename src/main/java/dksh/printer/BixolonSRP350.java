package dksh.printer;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

/**
 * BIXOLON SRP-350 receipt printer through its system print queue. It prints as the other print
 * service drivers do (see StarTSP100); only the queue it looks for differs.
 */
public class BixolonSRP350 extends StarTSP100 {

	public static final String driverName = "BIXOLON SRP-350";

	public BixolonSRP350(final Printer printer) {
		super(printer);
	}

	/**
	 * Name of the print queue this driver prints to.
	 */
	protected String serviceName() {
		// Subclasses override this so that the inherited reopen looks for their queue.
		return driverName;
	}

	@Override
	public void reopen() {
		// When no queue matches, service keeps its earlier value.
		for (PrintService printService : PrintServiceLookup.lookupPrintServices(null, null)) {
			// Exact match, so the SRP-350 driver does not take an SRP-350II queue.
			if (serviceName().equals(printService.getName())) {
				service = printService;
				break;
			}
		}
	}
}
