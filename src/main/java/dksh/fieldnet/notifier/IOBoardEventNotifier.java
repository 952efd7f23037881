/*
 * Maps each IO board trigger to alert and event codes on the field net server, and forwards some
 * changes to the monitor member. The first switch decides per trigger source: cases that return
 * after their inner switch (AF, BP, DR, BDR, TW, BPWR, AUXUP, CONNECTION) are handled completely
 * there. Cases that break fall through to the second switch, which sends a RISING or FALLING
 * change to the monitor as an IO_BOARD_STATUS_CHANGED message. Unlisted sources return without
 * sending anything.
 */
package dksh.fieldnet.notifier;

import dksh.DeviceType;
import dksh.fieldnet.FieldNetCommand;
import dksh.fieldnet.FieldNetMember;
import dksh.fieldnet.FieldNetMessage;
import dksh.fieldnet.FieldNetServer;
import dksh.io.IOBoardEvent;
import dksh.io.IOBoardListener;

public class IOBoardEventNotifier extends FieldNetEventNotifier
    implements IOBoardListener {

  public IOBoardEventNotifier(FieldNetServer server, FieldNetMember monitor) {
    super(server, monitor);
  }

  @Override
  public void ioStatusChanged(IOBoardEvent ioevent) {
    switch (ioevent.triggerSource) {
    // For this group, RISING sends the "A" alert plus an event, while FALLING sends only the plain
    // alert.
    case AF:
      switch (ioevent.triggerType) {
      case RISING:
        server.sendAlert(DeviceType.IO_BOARD, "10012A");
        server.sendEvent("010011");
        break;

      case FALLING:
        server.sendAlert(DeviceType.IO_BOARD, "10012");
        break;
      }
      // Returning here means AF changes never reach the monitor message below.
      return;

    // AS sends nothing to the server, but the break lets its RISING or FALLING change reach the
    // monitor.
    case AS:
      break;
    case BP:
      switch (ioevent.triggerType) {
      case RISING:
        server.sendAlert(DeviceType.IO_BOARD, "10013A");
        server.sendEvent("010010");
        break;

      case FALLING:
        server.sendAlert(DeviceType.IO_BOARD, "10013");
        break;
      }
      return;

    // DR, BDR and BPWR send both an alert and an event on each of RISING and FALLING.
    case DR:
      switch (ioevent.triggerType) {
      case RISING:
        server.sendAlert(DeviceType.IO_BOARD, "10015A");
        server.sendEvent("010026");
        break;

      case FALLING:
        server.sendAlert(DeviceType.IO_BOARD, "10015");
        server.sendEvent("010027");
        break;
      }
      return;

    case BDR:
      switch (ioevent.triggerType) {
      case RISING:
        server.sendAlert(DeviceType.IO_BOARD, "10017A");
        server.sendEvent("010032");
        break;

      case FALLING:
        server.sendAlert(DeviceType.IO_BOARD, "10017");
        server.sendEvent("010033");
        break;
      }
      return;

    // Only RISING raises an alert; a FALLING change sends nothing to the server but is still
    // forwarded to the monitor after the break.
    case ED:
      switch (ioevent.triggerType) {
      case RISING:
        server.sendAlert(DeviceType.IO_BOARD, "10011");
        break;
      }
      break;

    case EP:
      switch (ioevent.triggerType) {
      case RISING:
        // RISING sends no alert, yet the break still forwards it to the monitor.
        break;

      case FALLING:
        server.sendAlert(DeviceType.IO_BOARD, "10011");
        break;

      // HOLD sends its alert and event and returns, so it is not forwarded to the monitor.
      case HOLD:
        server.sendAlert(DeviceType.IO_BOARD, "10011A");
        server.sendEvent("010013");
        return;

      // Any other trigger type for EP returns without sending anything.
      default:
        return;
      }
      break;

    case HS:
      break;

    case TW:
      switch (ioevent.triggerType) {
      case RISING:
        server.sendAlert(DeviceType.IO_BOARD, "10014A");
        server.sendEvent("010012");
        break;

      case FALLING:
        server.sendAlert(DeviceType.IO_BOARD, "10014");
        break;
      }

      return;

    case BPWR:
      switch (ioevent.triggerType) {
      case RISING:
        server.sendAlert(DeviceType.IO_BOARD, "10016A");
        server.sendEvent("010028");
        break;

      case FALLING:
        server.sendAlert(DeviceType.IO_BOARD, "10016");
        server.sendEvent("010029");
        break;
      }
      return;

    case AUXUP:
      switch (ioevent.triggerType) {
      case RISING:
        server.sendEvent("010034");
        break;
      }
      return;

    case AUX:
      break;

    // Read and port errors raise different alert codes, but both recover to the same "10001"
    // alert; only read state changes also send an event.
    case CONNECTION:
      switch (ioevent.triggerType) {
      case READ_ERROR:
        server.sendAlert(DeviceType.IO_BOARD, "10001A");
        server.sendEvent("010005");
        break;

      case READ_NORMAL:
        server.sendAlert(DeviceType.IO_BOARD, "10001");
        server.sendEvent("010004");
        break;

      case PORT_ERROR:
        server.sendAlert(DeviceType.IO_BOARD, "10001B");
        break;

      case PORT_NORMAL:
        server.sendAlert(DeviceType.IO_BOARD, "10001");
        break;
      }
      return;

    case PL:
      break;

    default:
      return;
    }

    // Only RISING and FALLING are forwarded; any other trigger type that reaches here sends
    // nothing.
    switch (ioevent.triggerType) {
    case RISING:
    case FALLING:
      // Both values are enum ordinals as decimal strings, e.g. a source at ordinal 2 and a type at
      // ordinal 1 give "2" and "1", so the message depends on the enums' declaration order.
      String srcStr = "" + ioevent.triggerSource.ordinal();
      String typeStr = "" + ioevent.triggerType.ordinal();
      FieldNetMessage message = new FieldNetMessage(FieldNetCommand.IO_BOARD_STATUS_CHANGED,
          srcStr, typeStr);
      // Goes only to the monitor member given at construction, not to every member.
      monitor.sendMessage(message);
      break;
    }
  }
}
