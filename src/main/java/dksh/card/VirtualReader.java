/*
 * Stands in for a card reader with a small always-on-top Swing window. The user picks a card type,
 * makes a simulated card, and sends it as a polled card, or sends an error code; each is delivered
 * as a CardEvent on the owning CardReader. startPoll adds the poll panel and stopPoll removes it.
 * The card being offered is held in simulateCard, while lastSimCard keeps the last one sent so it
 * can be sent again after stopPoll clears simulateCard. Key events in the Factory ID field update
 * the reader's factory ID.
 */
package dksh.card;

import dksh.DeviceType;
import dksh.guitool.BorderTool;
import dksh.guitool.JCreditCardField;
import dksh.guitool.JDoubleField;
import dksh.guitool.JIntegerChooser;
import dksh.guitool.JIntegerField;
import dksh.guitool.LookAndFeel;
import dksh.guitool.ScreenSizeTool;
import dksh.io.VirtualIOBoardGui;
import dksh.util.StringTool;
import dksh.util.Watchable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.math.BigDecimal;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class VirtualReader extends JFrame 
    implements CardDevice, CardReaderDevice, ActionListener, KeyListener, Watchable {

  private final CardReader                      reader;

  private final JTextField                      factIdInput = new JTextField("");
  private final JComboBox                       readerType;
  private final JIntegerChooser                 errorCode;
  private final JButton                         errorButton;
  private final JPanel                          taskPanel;
  private final TitledBorder                    border;
  private final JButton                         sendCard;
  private final JButton                         makeCard;
  
  // data
  private CardInfo simulateCard = null;
  private CardInfo lastSimCard = null;
  
  private TaskType taskType;

  public VirtualReader(CardReader reader, String[] parameters) {
    super("Virtual Reader");

    this.reader = reader;

    LookAndFeel.setDefault();

    // Every card type that supports simulation is accepted, and the type chooser lists exactly
    // these types.
    for(CardType type : CardType.getSupportedTypes(CardSupportedAction.SIMABLE))
      reader.acceptTypes.add(type);
    
    errorButton = new JButton("Send Error");
    // Codes range from 0 to 999999, starting at 100001. The top value, 999999, is handled as a
    // return to normal.
    errorCode = new JIntegerChooser(100001, 0, 999999, 1);
    readerType = new JComboBox(
      reader.acceptTypes.toArray(new CardType[reader.acceptTypes.size()])
    );
    readerType.setBorder(new EmptyBorder(0, 0, 0, 0));
    sendCard = new JButton("Poll");
    makeCard = new JButton("Make Card");
    
    taskPanel = new JPanel(new BorderLayout(5, 5));
    border = new TitledBorder("");
    taskPanel.setBorder(border);
    taskPanel.add(makeCard, BorderLayout.CENTER);
    taskPanel.add(sendCard, BorderLayout.EAST);
    
    factIdInput.setPreferredSize(new Dimension(100, 15));
    
    JPanel errorPanel = new JPanel(new BorderLayout(5, 5));
    errorPanel.add(errorCode, BorderLayout.CENTER);
    errorPanel.add(errorButton, BorderLayout.EAST);
    
    JPanel readerPanel = new JPanel(new BorderLayout(5, 5));
    readerPanel.add(BorderTool.addTitledBorder(readerType, "Reader Type"), BorderLayout.CENTER);
    readerPanel.add(BorderTool.addTitledBorder(factIdInput, "Factory ID"), BorderLayout.EAST);
    
    // Three rows: reader settings, error sending, and the poll panel that startPoll adds as the
    // third row.
    setLayout(new GridLayout(3, 1, 5, 5));
    add(readerPanel);
    add(BorderTool.addTitledBorder(errorPanel, "Simulate Error"), BorderLayout.EAST);
    pack();
    
    // Placed just left of the virtual IO board window with a 10 px gap, and 5 px above the bottom
    // of the screen.
    setLocation(
      VirtualIOBoardGui.finalXLocation - getBounds().width - 10, 
      ScreenSizeTool.getScreenBounds().height - getBounds().height - 5
    );
    setResizable(false);
    setAlwaysOnTop(true);
    
    factIdInput.addKeyListener(this);
    readerType.addActionListener(this);
    errorButton.addActionListener(this);
    makeCard.addActionListener(this);
    sendCard.addActionListener(this);
  }
  
  public DeviceType getReaderDeviceType() {
    // Both listed credit card brands map to the MagTek reader. Any other type gives null.
    switch((CardType)readerType.getSelectedItem()) {
      case OCTOPUS            : return DeviceType.OCTOPUS_READER;
      case BARCODE            : return DeviceType.BARCODE_READER;
      case VISA_CREDITCARD    : 
      case MASTER_CREDITCARD  : return DeviceType.MAGTEK_CREDIT_CARD_READER;
      case MIFARE             : return DeviceType.MIFARE_READER;
      default                 : return null;
    }
  }

  public void startPoll(CardInfo card) {
    border.setTitle("Polling ...");
    sendCard.setText("Polled");
    // A null card keeps the card made earlier, so a poll with no target reuses it.
    if(null != card)
      simulateCard = card;
    // Both buttons are re-enabled here because sending a card disables them.
    sendCard.setEnabled(true);
    makeCard.setEnabled(true);
    add(taskPanel);
    
    validate();
    repaint();
    
    taskType = TaskType.POLL;
  }

  public void stopPoll() {
    // With the card cleared, Poll can only resend lastSimCard afterwards.
    simulateCard = null;
    remove(taskPanel);
    
    validate();
    repaint();
    
    taskType = TaskType.ALIVE_DETECT;
  }

  public void init() throws CardReaderException {
    setVisible(true);
  }
  
  public void close() throws CardReaderException {
    stopPoll();
    setVisible(false);
  }

  // Watchable interface
  public String getGroup() {
    return "Card Reader";
  }

  public boolean isWatchEnded() {
    return !isVisible();
  }

  public int replyRefreshRate() {
    return 1000; // interval 1 sec
  }

  // ActionListener interface
  public void actionPerformed(ActionEvent ae) {

    if(ae.getSource().equals(errorButton)) {
      CardType type = (CardType)readerType.getSelectedItem();
      if(null == type)
        return;
      
      // For example, 100001 sends an error event and marks the reader as in error. 300001 sends an
      // error event but leaves errorBefore as it was. 999999 sends NORMAL and clears errorBefore.
      if(errorCode.getValue() != 999999) {
        reader.fireCardActionEvent(new CardEvent(reader, getTaskType(), 
                                                 errorCode.getValue(), type, simulateCard));
        if(errorCode.getValue() >= 100000 && errorCode.getValue() <= 100010) {
          reader.errorBefore = true;
        }
      } else {
        reader.fireCardActionEvent(new CardEvent(reader, getTaskType(), 
                                                 CardEventType.NORMAL, type, simulateCard));
        reader.errorBefore = false;
      }
    } else if(ae.getSource().equals(makeCard)) {
      try {
        String id = "";
        
        switch((CardType)readerType.getSelectedItem()) {
          case OCTOPUS: 
            MakeOctopusPanel makeOct = new MakeOctopusPanel();
            // Option type 2 is OK_CANCEL_OPTION and message type -1 is PLAIN_MESSAGE. Any answer
            // other than OK (0) leaves simulateCard as it was.
            int action = JOptionPane.showConfirmDialog(this, makeOct, "Make Card", 2, -1);
            if(action != 0)
              break;
            
            simulateCard = new CardInfo();
            simulateCard.addCard(
              new OctopusCard("" + makeOct.octnumber.getValue(), 
              makeOct.octrv.getValue(), makeOct.octSmart.isSelected())
            );
            id = simulateCard.getTextID(CardType.OCTOPUS);
            break;

          case BARCODE:
            String barcode = JOptionPane.showInputDialog(
              this, "Enter Barcode number :", "Make Card", JOptionPane.PLAIN_MESSAGE
            );
            // A cancelled or empty entry keeps the previous card.
            if(null == barcode || "".equals(barcode))
              break;
            simulateCard = new CardInfo();
            simulateCard.addCard(new BarcodeList(barcode));
            id = simulateCard.getTextID(CardType.BARCODE);
            break;
            
          case VISA_CREDITCARD:
          case MASTER_CREDITCARD:
          case UNION_CREDITCARD:
            MakeCreditCardPanel makeCc = new MakeCreditCardPanel();
            action = JOptionPane.showConfirmDialog(this, makeCc, "Make Card", 2, -1);
            if(action != 0)
              break;
            
            simulateCard = new CardInfo();
            // The expiry text is the year followed by the month, each run through adjustLength to
            // two characters. The balance is fixed at 500.
            simulateCard.addCard(new CreditCard(
              (CardType)readerType.getSelectedItem(), makeCc.ccnumber.getCardNumber(), 
              StringTool.adjustLength(makeCc.ccyear.getValue() + "", 2, "head", "0") + 
              StringTool.adjustLength(makeCc.ccmonth.getValue() + "", 2, "head", "0"), 
              "Virtual Reader", new BigDecimal(500)
            ));
            id = simulateCard.getTextID((CardType)readerType.getSelectedItem());
            break;
            
          case MIFARE:
            String mifare = JOptionPane.showInputDialog(
              this, "Enter Mifare card number :", "Make Card", JOptionPane.PLAIN_MESSAGE
            );
            // Only a cancelled dialog is skipped; an empty number still makes a card.
            if(null == mifare)
              break;
            simulateCard = new CardInfo();
            simulateCard.addCard(new MifareCard(mifare, reader.devType));
            id = simulateCard.getTextID(CardType.MIFARE);
            break;
        }
        
        // Poll is enabled only once a card exists.
        if(null == simulateCard) {
          makeCard.setText("Make Card");
          sendCard.setEnabled(false);
        } else {
          makeCard.setText("Make Card ( " + id + " )");
          sendCard.setEnabled(true);
        }
      } catch(Exception e) {
        e.printStackTrace();
      }
    } else if(ae.getSource().equals(sendCard)) {
      if(null != simulateCard) {
        // Built before taskType becomes NULL, so it carries the task type in force when the button
        // was pressed.
        CardEvent polled = new CardEvent(reader, getTaskType(), 
                                         CardEventType.POLLED, 
                                         (CardType)readerType.getSelectedItem(), simulateCard);
        // Both buttons stay disabled until the next startPoll, so a card is sent at most once per
        // poll.
        taskType = TaskType.NULL;
        border.setTitle("Null Task");
        sendCard.setEnabled(false);
        makeCard.setEnabled(false);
        validate();
        repaint();
        
        lastSimCard = simulateCard;
        // The event goes out last, so a listener that stops or starts the poll on its own thread
        // is not overridden here afterwards.
        reader.fireCardActionEvent(polled);
      } else if(null != lastSimCard) {
        // Resends the last card after stopPoll has cleared simulateCard; lastSimCard is left
        // unchanged here.
        CardEvent polled = new CardEvent(reader, getTaskType(), 
                                         CardEventType.POLLED, 
                                         (CardType)readerType.getSelectedItem(), lastSimCard);
        taskType = TaskType.NULL;
        border.setTitle("Null Task");
        sendCard.setEnabled(false);
        makeCard.setEnabled(false);
        validate();
        repaint();
        reader.fireCardActionEvent(polled);
      }
    }
  }
  
  private void changeFactID() {
    // Runs on every key event, so the log line appears only when the text has actually changed.
    if(null != reader.factID && reader.factID.equals(factIdInput.getText()))
      return;

    reader.factID = factIdInput.getText();
    reader.log(6, "Virtual Reader factory ID changed to : " + reader.factID);
  }
  
  /**
   * Pressed and typed events can arrive before the field's text changes; the release event picks
   * up the updated text.
   */
  public void keyPressed(KeyEvent ke) {
    if(ke.getSource().equals(factIdInput))
      changeFactID();
  }
  
  public void keyReleased(KeyEvent ke) {
    if(ke.getSource().equals(factIdInput))
      changeFactID();
  }
  
  public void keyTyped(KeyEvent ke) {
    if(ke.getSource().equals(factIdInput))
      changeFactID();
  }

  public TaskType getTaskType() {
    // Null until startPoll or stopPoll first runs, so events sent before then carry no task type.
    return taskType;
  }
  
  /**
   * Dialog body for a simulated Octopus card: number 0 to 999999999, remaining value -50 to 1000,
   * and a smart flag, passed to OctopusCard in that order.
   */
  private class MakeOctopusPanel extends JPanel {
    JIntegerField     octnumber   = new JIntegerField(0, 0, 999999999);
    JDoubleField      octrv       = new JDoubleField(0.0, -50.0, 1000.0);
    JCheckBox         octSmart    = new JCheckBox("Smart", false);
    
    public MakeOctopusPanel() {
      super(new GridLayout(3, 1, 5, 5));
      add(BorderTool.addTitledBorder(octnumber, "Card Number"));
      add(BorderTool.addTitledBorder(octrv, "Remains Value"));
      add(BorderTool.addTitledBorder(octSmart, "Octopus Type"));
    }
  }
  
  /**
   * Dialog body for a simulated credit card: a card number plus an expiry month from 1 to 12 and a
   * year from 1 to 99.
   */
  private class MakeCreditCardPanel extends JPanel {
    JCreditCardField  ccnumber  = new JCreditCardField();
    JIntegerChooser   ccmonth   = new JIntegerChooser( 1, 1, 12, 1);
    JIntegerChooser   ccyear    = new JIntegerChooser(16, 1, 99, 1);
    
    public MakeCreditCardPanel() {
      super(new GridLayout(2, 1, 5, 5));
      add(BorderTool.addTitledBorder(ccnumber, "Card Number"));
      JPanel panel = new JPanel(new GridLayout(1, 2, 5, 0));
      panel.add(ccmonth);
      panel.add(ccyear);
      add(BorderTool.addTitledBorder(panel, "Valid Until"));
    }
  }
}
