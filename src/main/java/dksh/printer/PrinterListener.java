package dksh.printer;

/**
 * Receives printer status changes from a Printer.
 */
public interface PrinterListener {
	/**
	 * This may be called on a separate thread for each event, so implementations must not rely on
	 * the caller's thread or on the order of events.
	 */
	public void printerStatusChanged(PrinterEvent e);
}
