/*
 * Command-line demo that sets printer debug logging to level 9, builds a Printer for
 * DeviceType.EPSON_BAT500, prints one QR code of fixed text at size 192 and exits. It also
 * implements a listener that writes each status event to standard output.
 */
package dksh.printer;

import dksh.DeviceType;
import dksh.debug.DebugItem;

public class PrintDemo implements PrinterListener {
	
	public static void main(String[] args) {
		new PrintDemo(args);
	}
	
	public PrintDemo(String[] args) {
		try {
			// Level 9 on the PRINTER item, for verbose logging during the demo.
			DebugItem.PRINTER.setLevel(9);
			Printer printer = new Printer(DeviceType.EPSON_BAT500);
			printer.printQrText("http://company.example/hk-zh-Hant/home/industries/technology", null, 192);
		
			// Reached only if the print call returns; an exception skips it and prints the stack
			// trace instead.
			System.exit(0);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void printerStatusChanged(PrinterEvent pe) {
		// The online state is printed first, then a line chosen by event type.
		if (pe.isPrinterOnline())
			System.out.println("Printer Online.");
		else
			System.out.println("Printer Offline.");
		// For each type, an abnormal event picks the first message and a normal one the second.
		switch (pe.getEventType()) {
		case CONNECTION:
			if (pe.isAbnormal())
				System.out.println("Disconnected.");
			else
				System.out.println("Connected.");
			break;
		case FEED_BUTTON:
			if (pe.isAbnormal())
				System.out.println("Feed Button pressed.");
			else
				System.out.println("Feed Button released.");
			break;
		case FEED_PAPER:
			if (pe.isAbnormal())
				System.out.println("Feeding paper.");
			else
				System.out.println("Feed paper normal.");
			break;
		case PLATEN:
			if (pe.isAbnormal())
				System.out.println("Platen opened.");
			else
				System.out.println("Platen closed.");
			break;
		case PAPER_NEAREND:
			if (pe.isAbnormal())
				System.out.println("Paper Near End.");
			else
				System.out.println("Paper Normal.");
			break;
		case PAPER_END:
			if (pe.isAbnormal())
				System.out.println("Paper End.");
			else
				System.out.println("Paper Normal.");
			break;
		}
	}

}
