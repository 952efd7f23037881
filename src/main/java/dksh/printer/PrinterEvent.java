package dksh.printer;

import dksh.DeviceEvent;

/**
 * For PrinterListener
 */
public class PrinterEvent extends DeviceEvent {
	private final boolean offline;
	private final PrinterEventType type;
	private final boolean abnormal;

	/**
	 * Online state, the reason and the error flag are kept separately. Abnormal can therefore be
	 * true while the printer is still online.
	 */
	public PrinterEvent(boolean offline, PrinterEventType type, boolean abnormal) {
		this.offline = offline;
		this.type = type;
		this.abnormal = abnormal;
	}

	/**
	 * When supported, tell why print offlining or else.
	 * 
	 * @return
	 */
	public PrinterEventType getEventType() {
		return type;
	}

	/**
	 * Tell just printer's online state ex: Printer initiating
	 * 
	 * @return true you could print
	 */
	public boolean isPrinterOnline() {
		return !offline;
	}

	/**
	 * Some mistake is happening, other than paper-end...
	 * 
	 * @return mistake is happening
	 * @see #getEventType()
	 */
	public boolean isAbnormal() {
		return abnormal;
	}
}
