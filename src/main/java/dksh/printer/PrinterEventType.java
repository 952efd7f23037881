package dksh.printer;

/**
 * Why a PrinterEvent was fired. Together with PrinterEvent.isAbnormal() it tells the side of the
 * change, e.g. CONNECTION abnormal means disconnected.
 */
public enum PrinterEventType {
	CONNECTION("Connection"),
	PAPER_NEAREND("Paper Near End"),
	PAPER_END("Paper End"),
	PRINTER_HEAD("Printer Head"),
	FEED_BUTTON("Feed Button"),
	FEED_PAPER("Feed Paper"),
	PLATEN("Platen"),
	MECHANICAL("Mechanical"),
	AUTOCUTTER("Autocutter"),
	;
	private final String tag;

	private PrinterEventType(String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}
}
