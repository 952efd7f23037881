/*
 * Relays card reader activity to the field net server as alerts and events, and answers a card
 * reader status query with one alert per reader. The constructor registers the instance with the
 * server as a field net listener, so status queries reach acceptCommand. cardActionPerformed sends
 * an alert for a NORMAL event and dispatches ERROR events on their error code; any other event
 * type sends nothing.
 */
package dksh.fieldnet.notifier;

import dksh.card.CardEvent;
import dksh.card.CardReader;
import dksh.card.CardReaderListener;
import dksh.card.CardReaderManager;
import dksh.fieldnet.FieldNetCommand;
import dksh.fieldnet.FieldNetListener;
import dksh.fieldnet.FieldNetMember;
import dksh.fieldnet.FieldNetMessage;
import dksh.fieldnet.FieldNetServer;

public class CardReaderEventNotifier extends FieldNetEventNotifier
    implements CardReaderListener, FieldNetListener {
  
  private final CardReaderManager cardReaders;
  
  public CardReaderEventNotifier(FieldNetServer server, FieldNetMember monitor,
      CardReaderManager cardReaders) {
    super(server, monitor);
    this.cardReaders = cardReaders;
    ///listen on field net commands
    server.addFieldNetListener(this);
  }
  
  @Override
  public boolean acceptCommand(FieldNetMember fromMember, FieldNetCommand cmd) {
    // The query is answered with one alert per reader from getReaders, "10001A" for a reader in
    // error and "10001" otherwise; an empty reader list sends nothing.
    if (cmd == FieldNetCommand.CARD_READER_STATUS_QUERY) {
      for (CardReader cardReader : cardReaders.getReaders()) {
        if (cardReader.isInError()) {
          server.sendAlert(cardReader.getDeviceType(), "10001A");
        } else {
          server.sendAlert(cardReader.getDeviceType(), "10001");
        }
      }
    }
    // Returns false for every command, including the status query it has just answered.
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
  public void cardActionPerformed(CardEvent ce) {
    // cardId stays null when the event carries no card, and it is only read in branches that have
    // checked the card is present.
    String cardId = null;
    if (null != ce.card) {
      cardId = ce.card.getTextID(ce.cardType);
    }
    switch (ce.eventType) {
    case NORMAL:
      server.sendAlert(ce.reader.getDeviceType(), "10001");
      break;
    case ERROR:
      switch (ce.errorCode) {
      // With no break here, code 100001 sends this alert and then runs the default branch as well,
      // so it also sends the event.
      case 100001:
        server.sendAlert(ce.reader.getDeviceType(), "10001A");
      default:
        if (null != ce.card) {
          // The error code goes out as its decimal string, e.g. 100001 becomes "100001".
          server.sendEvent(ce.cardType, "" + ce.errorCode, cardId);
        } else {
          server.sendEvent(ce.cardType, "" + ce.errorCode);
        }
        break;

      // Sends the current and previous factory IDs as an event, then pushes the change command to
      // each connected member; members not connected at that moment are skipped.
      case 200008: {//the factory id changed
        String nowID = ce.reader.getFactoryID();
        String prevID = ce.reader.getPreviousFactoryID();
        server.sendEvent(ce.cardType, "" + ce.errorCode, nowID, prevID);
        //notify members
        for (FieldNetMember member : server.getMembers()) {
          if (member.isConnected()) {
            member.sendCommand(FieldNetCommand.CARD_READER_OCTOPUS_ID_CHANGED,
                nowID, prevID);
          }
        }
      }
        break;

      // These codes send only the code itself, with no card type or card ID.
      case 200001:
      case 200002:
      case 200005:
      case 200006:
      case 200007:
        server.sendEvent("" + ce.errorCode);
        break;
      }
      break;
    }
  }//method
}
