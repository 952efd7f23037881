/*
 * Turns printer status into a single alert per call, choosing the code from the printer's current
 * flags and, on a printer error, from the event type. The last event is kept so that a printer
 * status query can replay it through the same method. The constructor registers the instance with
 * the server as a field net listener so the query reaches acceptCommand.
 */
package dksh.fieldnet.notifier;

import dksh.fieldnet.FieldNetCommand;
import dksh.fieldnet.FieldNetListener;
import dksh.fieldnet.FieldNetMember;
import dksh.fieldnet.FieldNetMessage;
import dksh.fieldnet.FieldNetServer;
import dksh.printer.Printer;
import dksh.printer.PrinterEvent;
import dksh.printer.PrinterListener;

public class PrinterEventNotifier extends FieldNetEventNotifier
    implements PrinterListener, FieldNetListener {

  private final Printer printer;
  /**
   * Null until the first event arrives; it is overwritten on every call, replays included.
   */
  private PrinterEvent lastPe;//hold the last pe

  public PrinterEventNotifier(FieldNetServer server, FieldNetMember monitor,
      Printer printer) {
    super(server, monitor);
    this.printer = printer;
    ///listen on the field net commands
    server.addFieldNetListener(this);
  }

  @Override
  public boolean acceptCommand(FieldNetMember fromMember, FieldNetCommand cmd) {
    if (cmd == FieldNetCommand.PRINTER_STATUS_QUERY) {
      // The replay reads the printer's current connectable and error flags again, so the alert
      // reflects present printer state combined with the last event type.
      printerStatusChanged(lastPe);
    }
    // Returns false for every command, including the query it answers.
    return false;
  }

  @Override
  public void commandArrived(FieldNetMember fromMember, FieldNetMessage message,
      FieldNetCommand cmd, String[] cmdPara) {
   
  }

  @Override
  public void resultArrived(FieldNetMember fromMember, FieldNetMessage message,
      FieldNetCommand cmd, String[] cmdPara) {
   
  }

  @Override
  public void printerStatusChanged(PrinterEvent pe) {
    // Stored before the null check, so a null argument also resets the held event to null.
    lastPe = pe;
    // Before any event has been received, "10001" is reported without consulting the printer.
    if (null == pe) {
      ///no printer event received yet
      server.sendAlert(printer.getDeviceType(), "10001");
      return;
    }
    // The checks run in order: not connectable gives "10001A"; a printer error picks a code from
    // the event type; otherwise paper state decides.
    if (printer.isConnectable()) {
      if (printer.isPrinterError()) {
        // When the printer reports an error but the event is not abnormal, or its type is not
        // listed, no alert is sent at all.
        if (pe.isAbnormal()) {
          switch (pe.getEventType()) {
          case PAPER_NEAREND:
            server.sendAlert(printer.getDeviceType(), "10001B");
            break;

          case PAPER_END:
            server.sendAlert(printer.getDeviceType(), "10001C");
            break;

          case PRINTER_HEAD:
            server.sendAlert(printer.getDeviceType(), "10001D");
            break;

          case FEED_BUTTON:
            server.sendAlert(printer.getDeviceType(), "10001E");
            break;

          case FEED_PAPER:
            server.sendAlert(printer.getDeviceType(), "10001F");
            break;

          case PLATEN:
            server.sendAlert(printer.getDeviceType(), "10001G");
            break;

          case MECHANICAL:
            server.sendAlert(printer.getDeviceType(), "10001H");
            break;

          case AUTOCUTTER:
            server.sendAlert(printer.getDeviceType(), "10001I");
            break;

          default:
            break;
          }
        }
      } else {
        // Paper error is tested before paper low, so with both set the alert is "10001C".
        if (printer.isPaperError()) {
          server.sendAlert(printer.getDeviceType(), "10001C");
        } else if (printer.isPaperLow()) {
          server.sendAlert(printer.getDeviceType(), "10001B");
        } else {
          server.sendAlert(printer.getDeviceType(), "10001");
        }
      }
    } else {
      server.sendAlert(printer.getDeviceType(), "10001A");
    }
  }
}
