package dksh.printer;

/**
 * BIXOLON SRP-350II receipt printer: the SRP-350 driver on the SRP-350II print queue.
 */
public class BixolonSRP350II extends BixolonSRP350 {

	public static final String driverName = "BIXOLON SRP-350II";

	public BixolonSRP350II(final Printer printer) {
		super(printer);
	}

	@Override
	protected String serviceName() {
		// Makes the inherited reopen pick the SRP-350II queue.
		return driverName;
	}
}
