package dksh.printer;

/**
 * Why a PrinterEvent was fired. Together with PrinterEvent.isAbnormal() it tells the side of the
 * change, e.g. CONNECTION abnormal means disconnected.
 */
public enum PrinterEventType {
	/**
	 * Each type is reported with isAbnormal(), which gives the side of the change.
	 */
	CONNECTION,
	PAPER_NEAREND,
	PAPER_END,
	PRINTER_HEAD,
	FEED_BUTTON,
	FEED_PAPER,
	PLATEN,
	MECHANICAL,
	AUTOCUTTER,
}
