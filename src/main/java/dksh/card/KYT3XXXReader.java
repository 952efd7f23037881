/*
 * Drives a magnetic card reader over a data port to read, pay against, write, capture and eject
 * cards, and reports each outcome to listeners through CardReader.fireCardActionEvent. Most public
 * methods only call SubTask.changeTask, which records the requested task type and its targets and
 * interrupts the worker. The worker loop in runTask then picks up the new type on its next turn
 * and repeats one step of the matching task method. The outer object and the worker share state
 * such as autoConsumed, failCount, reader.errorBefore and the pending readingRequestDrivingType,
 * which capture and eject leave for the worker when it is busy. init must run before any other
 * call, because it opens the port and creates the worker. When a ticket reader is linked through
 * setTicketReader, its poll types are merged into this reader's, and its barcode results can end a
 * poll or payment step.
 */
package dksh.card;

import dksh.dataport.DataPortException;
import dksh.dataport.protocol.kyt3.CardLocation;
import dksh.dataport.protocol.kyt3.KYT3Protocol;
import dksh.dataport.protocol.kyt3.TrackInfo;
import dksh.debug.DebugItem;
import dksh.util.TimerThread;
import dksh.util.VM;
import dksh.util.Watchable;

import java.awt.CheckboxMenuItem;
import java.awt.Menu;
import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;

/**
 *  This class communicates with a KOREA YOUNGTECH vmc3374/vmc3271 Card Reader
 *  <ul>
 *  <li>This class is a implementation to make communication to a real card reader via data port
 *  </ul>
 *
 */

public class KYT3XXXReader implements CardDevice,CardReaderDevice,CardPaymentDevice,CardWriterDevice,
                                     TicketDrivingDevice,CardCaptureDevice,
                                     CardReaderListener,Watchable {
  private final CardReader reader;
  /**
   * Worker created by init and null before that, so until then getTaskType reports ALIVE_DETECT
   * and isWatchEnded reports true.
   */
  private SubTask task;
  private KYT3Protocol kyt3;

  /**
   * Selects which worker loop runTask uses and also gates the tones and the quick path in
   * startPaid; set by the "3374" or "3271" parameter, with "3374" as the default.
   */
  private String model="3374";

  /**
   * Linked ticket reader, or null unless setTicketReader accepted a TicketReadingDevice; worker
   * branches check it for null before casting its device.
   */
  private CardReader readingDevice;

  /**
   * Poll types copied from the ticket reader into reader.pollTheseType, kept so that motorStop can
   * remove exactly these; the list object is also the lock for updating both collections.
   */
  private ArrayList<CardType> extendedPollTypes=new ArrayList<CardType>();
  /**
   * Card from the ticket reader's last POLLED event; motorPoll clears it before a new poll.
   */
  private CardInfo readingCard=null;

  /**
   * Capture or eject requested while the worker was busy, with NULL meaning none; aliveTask,
   * noTask and the blank-track branches switch to it and reset it.
   */
  private TaskType readingRequestDrivingType=TaskType.NULL;

  /**
   * Together with cardTaken, lets firePolling and fireTaken fire once per insertion and once per
   * removal; each method clears the other's flag.
   */
  private boolean cardInserted=false;
  private boolean cardTaken=false;

  /**
   * Last logged sensor string, so that logCardLocation writes only changes.
   */
  private String lastLoc="";
  /**
   * Last location reply that was not null; getCardLocation(true) returns it when the device
   * answers the firmware query but not the location query.
   */
  private CardLocation lastCardLoc=null;
  /**
   * upMillis when sensor4 was first seen on in the current run of on-readings, or 0 while it is
   * off.
   */
  private long lastSensor4Detect=0;

  /**
   * True once sensor4 has stayed on longer than ignoreS4Config; the tasks then treat a card at
   * sensor4 as absent.
   */
  private boolean ignoreS4State=false;
  /**
   * Set by "absentdetect"; fireTaken fires its TAKEN event only when this is true.
   */
  private boolean ejectDetect=false;
  /**
   * Set by "ejectmore" and passed to every ejectCard call.
   */
  private boolean ejectMore=false;

  /**
   * Set from "droptimeout:"; 0 turns the sensor4 timing off entirely.
   */
  private long ignoreS4Config=0;

  /**
   * Becomes 2 when the firmware text contains "2" and is never set back; with 1, a barcode read
   * makes poll and payment skip the magnetic track read.
   */
  private int version=1;

  public static final int UPDATE_TRACK_1_ONLY=1;
  /**
   * 1|10 evaluates to 11 (binary 0001 OR 1010 = 1011), so it differs from 1; in both modes
   * writeTask writes track 1, but only mode 11 also captures the card afterwards.
   */
  public static final int UPDATE_TRACK_1_ONLY_CAPTURE_AFTER_WROTE=UPDATE_TRACK_1_ONLY|10;

  /**
   *  Create instance to talk with a real credit card reader
   *  @param reader    related CardReader object
   *  @param parameters    zero or more parameter String to catch configuration of card reader
   *  @throws CardReaderException    if a configuration error is occured
   */

  public KYT3XXXReader(CardReader reader,String[] parameters) throws CardReaderException {
    // Parameters are compared case-sensitively; empty strings are skipped, and any other unknown
    // string aborts with 200004. Example: {"alivecheck:5","visa","absentdetect"} sets a 5-second
    // alive check, accepts visa cards and enables TAKEN events; "snbticket" adds two accept types.
    this.reader=reader;
    for (String param: parameters) {
      if (!"".equals(param)) {
        if (param.startsWith("alivecheck:")) {
          reader.setAliveCheckInterval(Integer.parseInt(CardReaderParameter.getParam(param,"alivecheck:")));
        } else if (param.startsWith("paymentblock:")) {
          reader.setPaymentBlockingPeriod(Integer.parseInt(CardReaderParameter.getParam(param,"paymentblock:")));
        } else if (param.startsWith("droptimeout:")) {
          // A droptimeout value that does not parse leaves sensor4 timing off (0); alivecheck and
          // paymentblock values have no such fallback here.
          try {
            ignoreS4Config=Integer.parseInt(CardReaderParameter.getParam(param,"droptimeout:"));
          } catch (Exception e) {
            ignoreS4Config=0;
          }
        } else if ("visa".equals(param)) {
          reader.acceptTypes.add(CardType.VISA_CREDITCARD);
        } else if ("master".equals(param)) {
          reader.acceptTypes.add(CardType.MASTER_CREDITCARD);
        } else if ("union".equals(param)) {
          reader.acceptTypes.add(CardType.UNION_CREDITCARD);
        } else if ("snbticket".equals(param)) {
          reader.acceptTypes.add(CardType.SNBTICKET);
          reader.acceptTypes.add(CardType.SNBCOUPON);
        } else if ("klub11".equals(param)) {
          reader.acceptTypes.add(CardType.KLUB11);
        } else if ("3374".equals(param)) {
          model="3374";
        } else if ("3271".equals(param)) {
          model="3271";
        } else if ("absentdetect".equals(param)) {
          ejectDetect=true; // fire TAKEN event when the card is removed
        } else if ("ejectmore".equals(param)) {
          ejectMore=true;
        } else {
          throw new CardReaderException(reader.id,reader.devType,CardType.CREDITCARD,200004); // wrong configuration
        }
      }
    }
    // These checks run after all parameters are read, so "visa" anywhere in the list requires the
    // visa files, and a missing file aborts with 200005.
    if (reader.acceptTypes.contains(CardType.VISA_CREDITCARD) && !CreditCard.checkVisaFiles()) {
      throw new CardReaderException(reader.id,reader.devType,CardType.CREDITCARD,200005); // visa file not found
    }
    if (reader.acceptTypes.contains(CardType.MASTER_CREDITCARD) && !CreditCard.checkMasterFiles()) {
      throw new CardReaderException(reader.id,reader.devType,CardType.CREDITCARD,200005); // master file not found
    }
    // make simulator menu only cardMenu activated
    if (null!=CardReader.cardMenu && DebugItem.CARD.accept(6)) {
      Menu readerMenu=new Menu(reader.devType.getTag());
      reader.simulator=new CheckboxMenuItem("Card Simulate");
      readerMenu.add(reader.simulator);
      CardReader.cardMenu.add(readerMenu);
      CardReader.cardMenu.setEnabled(true);
    }
  }

  /**
   *  initialize this reader and open port immediately
   *  @throws CardReaderException    if the port is not exist or can't be opened
   */

  public void init() throws CardReaderException {
    // Either a successful device init or a non-empty firmware reply counts as opened. Both calls
    // always run, so version is set from the firmware even when init succeeded.
    try {
      reader.port.openPort(reader.dataportString);
      kyt3=new KYT3Protocol(reader.port);
      boolean init=kyt3.init();
      boolean conn=isConnectable();
      if (init || conn) {
        if (DebugItem.CARD.accept(6)) {
          if (model.equals("3374")) {
            kyt3.playTone(1);
          }
        }
        // errorBefore records whether an error state was last reported; the worker fires 100001
        // when it turns true and NORMAL when it turns false, once per change.
        reader.errorBefore=false;
      } else {
        throw new CardReaderException(reader.id,reader.devType,CardType.CREDITCARD,100001); // can't open local Reader
      }
    } catch (DataPortException dpe) {
      reader.errorBefore=true;
      reader.log(dpe);
      throw new CardReaderException(reader.id,reader.devType,CardType.CREDITCARD,100001); // can't open local Reader
    } catch (InterruptedException ie) {
      reader.errorBefore=true;
      throw new CardReaderException(reader.id,reader.devType,CardType.CREDITCARD,100005);
    } catch (CardReaderException cre) {
      reader.errorBefore=true;
      throw cre;
    } finally {
      // The finally block creates and schedules the worker even when opening fails, so alive
      // detection keeps retrying the device and can re-init it.
      task=new SubTask();
      task.changeTask(TaskType.ALIVE_DETECT,null,null);
      reader.timer.schedule(task,500);
    }
  }

  /**
   *  halt subtask to exit
   */

  public void close() {
    // CLOSE makes runTask return on its next turn. The card is then ejected and auto consume is
    // turned off directly on the protocol object, and any failure is only logged.
    task.changeTask(TaskType.CLOSE,null,null);
    try {
      kyt3.ejectCard(ejectMore);
      kyt3.setAutoConsume(false);
    } catch (Exception e) {
      reader.log(e);
    }
  }

  /**
   *  Check configuration of eject detect
   */

  public boolean isTakenDetectEnabled() {
    return ejectDetect;
  }

  /**
   *  start poll task to detect card
   *  @param targetCard    null or instance of CardInfo to reject others
   *  <br>(this method will just switch a task flow of subtask)
   */

  public void startPoll(CardInfo targetCard) {
    // The ticket reader's types are merged in only while that reader is itself polling; a type
    // already present in either list is not added again.
    if (null!=readingDevice && readingDevice.getTaskType()==TaskType.POLL) {
      synchronized (extendedPollTypes) {
        for (CardType readType:readingDevice.pollTheseType) {
          if (!reader.pollTheseType.contains(readType) && !extendedPollTypes.contains(readType)) {
            extendedPollTypes.add(readType);
          }
        }
        reader.pollTheseType.addAll(extendedPollTypes);
      }
    }
    // The amount overload of changeTask ignores a POLL request that is already pending but not yet
    // running.
    task.changeTask(TaskType.POLL,targetCard,null);
  }

  /**
   *  stop poll task without some errors to keep a value of errorBefore
   *  <br>(this method will just switch a task flow of subtask)
   */

  public void stopPoll() {
    task.changeTask(TaskType.ALIVE_DETECT,null,null);
  }

  /**
   *  start payment task under the conditions
   *  @param targetCard    null or instance of CardInfo to reject others
   *  @param amount     payment amount
   *  <br>(this method will just switch a task flow of subtask)
   */

  public void startPaid(CardInfo targetCard,BigDecimal amount) {
    // Quick path for model "3374" when the caller already holds a credit card: the card is checked
    // against the list, its payability and its limit without being read again, and PAID fires at
    // once. Example: an amount of 150 against a limit of 100 gives compareTo 1, so error 100048 is
    // fired.
    if (null!=targetCard && targetCard.contains(CardType.CREDITCARD) && model.equals("3374")) {
      try {
        CreditCard card=targetCard.getCreditCard();
        card=MagneticTapeAnalyser.checkList(reader,card);
        if (!reader.checkThisIDPayable(card.getTextID())) {
          throw new CardReaderException(reader.id,reader.devType,card.getCardType(),300002); // DT: do not pay
        }
        reader.log(6,"Checking limit...");
        if (amount.compareTo(card.getCardLimit())>0) {
          throw new CardReaderException(reader.id,reader.devType,card.getCardType(),100048); // not per transaction approved
        } else {
          CardReader.fireCardActionEvent(new CardEvent(reader,TaskType.PAYMENT,CardEventType.PAID,targetCard.getCreditCard().getCardType(),targetCard));
          // After PAID the worker returns to ALIVE_DETECT and no card read is started.
          stopPaid();
          return;
        }
      } catch (CardReaderException cre) {
        // On a failed check an error event is fired and the target is dropped, so execution falls
        // through to a payment read that accepts any card.
        CardReader.fireCardActionEvent(new CardEvent(reader,TaskType.PAYMENT,cre.getErrorCode(),CardType.CREDITCARD,targetCard));
        targetCard=null;
      }
    }
    task.changeTask(TaskType.PAYMENT,targetCard,amount);
  }

  /**
   *  stop payment task
   *  <br>(this method will just switch a task flow of subtask)
   */

  public void stopPaid() {
    stopPoll();
  }

  /**
   *  start write task to write track data to an inserted card.<br>
   *  Supported modes are #UPDATE_TRACK_1_ONLY and #UPDATE_TRACK_1_ONLY_CAPTURE_AFTER_WROTE.
   *  @param card     instance of CardInfo to update data
   *  @param writeMode     write mode
   *  @param data    designed data byte array to write (data[0] is written to track 1)
   *  <br>(this method will just switch a task flow of subtask)
   */

  public void startWrite(CardInfo card,int writeMode,byte[][] data) {
    // Uses the overload that stores writeMode and data and derives writeCardType from the card; it
    // interrupts the worker only in ALIVE_DETECT or NULL, and in any other state the worker
    // switches on its next loop turn.
    task.changeTask(TaskType.WRITE,card,writeMode,data);
  }

  /**
   *  stop write task without some errors to keep a value of errorBefore
   *  <br>(this method will just switch a task flow of subtask)
   */

  public void stopWrite() {
    stopPoll();
  }

  public String getGroup() {
    return "Card Reader";
  }

  public boolean isWatchEnded() {
    // Reports the watch as ended before init has created the worker, as well as after the worker
    // terminates.
    return null==task || task.getState()==TimerThread.State.TERMINATED;
  }

  public int replyRefreshRate() {
    return 100;
  }

  /**
   *  designate a card reading device which can handle barcode tickets (used for TicketDrivingDevice interface)
   *  @param cardReader    card reader object which has barcode reader device
   */

  public void setTicketReader(CardReader cardReader) {
    // Only a reader whose device is a TicketReadingDevice is linked; that device gets this object
    // as its driving device, and this object receives its card events through cardActionPerformed.
    if (cardReader.getDevice() instanceof TicketReadingDevice) {
      readingDevice=cardReader;
      ((TicketReadingDevice)readingDevice.getDevice()).registerDrivingDevice(this);
      readingDevice.addCardReaderListener(this);
    }
  }

  /**
   *  Get an instance of card reader designated as TicketReadingDevice
   *  @return    and instance of card reader
   */

  public CardReader getTicketReader() {
    return readingDevice;
  }

  /**
   *  receive event from designated TicketReadingDevice and capture the read result
   *  @param ce   card event object to be captured
   */

  public void cardActionPerformed(CardEvent ce) {
    // Only POLLED events are kept; other event types leave readingCard unchanged.
    if (ce.eventType==CardEventType.POLLED) {
      readingCard=ce.card;
    }
  }

  /**
   *  capture card immediately
   *  @return    execute result. False if interrupted or if the capture task
   *  did not finish in time
   */

  public boolean capture() {
    // When idle, the worker is switched to CAPTURE at once; otherwise the request is left in
    // readingRequestDrivingType for the worker to start at its next idle or blank-track step.
    if (getTaskType()==TaskType.ALIVE_DETECT) {
      task.changeTask(TaskType.CAPTURE,null,null);
      readingRequestDrivingType=TaskType.NULL;
    } else {
      readingRequestDrivingType=TaskType.CAPTURE;
    }
    int retry;
    // Waits up to 50 polls of 200 ms (10 seconds) for the worker to start CAPTURE, then up to 10
    // seconds more for it to leave CAPTURE, which captureTask does once no card is sensed.
    for (retry=0;TaskType.CAPTURE!=task.runningTask && retry<50;retry++) {
      try {
        Thread.sleep(200);
      } catch (Exception e) {
        return false;
      }
    }
    for (retry=0;TaskType.CAPTURE==task.runningTask && retry<50;retry++) {
      try {
        Thread.sleep(200);
      } catch (Exception e) {
        return false;
      }
    }
    if (null!=readingDevice) { // driving ticket reader
      readingDevice.stopPoll();
    }
    // retry holds the count from the second wait only. If CAPTURE ended after 10 polls (2
    // seconds), retry is 10 and the result is true; any count of 30 or more, including the 50-poll
    // timeout, gives false.
    return retry<30;
  }

  /**
   *  eject card immediately (moves a card to user present position)
   *  @return    execute result. False if interrupted or if the eject task
   *  did not finish in time
   */

  public boolean eject() {
    // Same request and wait scheme as capture; here ejectTask moves the card out and switches to
    // ALIVE_DETECT once sensors 2 and 3 and any unignored sensor4 are clear.
    if (getTaskType()==TaskType.ALIVE_DETECT) {
      task.changeTask(TaskType.EJECT,null,null);
      readingRequestDrivingType=TaskType.NULL;
    } else {
      readingRequestDrivingType=TaskType.EJECT;
    }
    int retry;
    for (retry=0;TaskType.EJECT!=task.runningTask && retry<50;retry++) {
      try {
        Thread.sleep(200);
      } catch (Exception e) {
        return false;
      }
    }
    for (retry=0;TaskType.EJECT==task.runningTask && retry<50;retry++) {
      try {
        Thread.sleep(200);
      } catch (Exception e) {
        return false;
      }
    }
    if (null!=readingDevice) { // driving ticket reader
      readingDevice.stopPoll();
    }
    return retry<30;
  }

  /**
   *  @return    execute result. True if designated. False if not designated
   */

  public boolean motorPoll() {
    // Clears the last ticket result and merges the ticket reader's poll types, then starts POLL
    // unless it is already running; returns false when no ticket reader is linked.
    if (null!=readingDevice) {
      synchronized (extendedPollTypes) {
        readingCard=null;
        for (CardType readType:readingDevice.pollTheseType) {
          if (!reader.pollTheseType.contains(readType) && !extendedPollTypes.contains(readType)) {
            extendedPollTypes.add(readType);
          }
        }
        reader.pollTheseType.addAll(extendedPollTypes);
      }
      // Skipping changeTask while POLL is running keeps the targets, counters and autoConsumed of
      // the poll in progress from being reset.
      if (getTaskType()!=TaskType.POLL) {
        task.changeTask(TaskType.POLL,null,null);
      }
      return true;
    }
    return false;
  }

  /**
   *  @returns    execute result. always returns false
   */

  public boolean motorDispense() {
    return false;
  }

  /**
   *  @param targetTaskType    target reserved task type to stop.
   *  @return    execute result. always returns true
   */

  public boolean motorStop(TaskType targetTaskType) {
    // Removes only the types this class added and then forgets them; targetTaskType is not
    // consulted, and the result is true whether or not a ticket reader is linked.
    if (null!=readingDevice) {
      synchronized (extendedPollTypes) {
        reader.pollTheseType.removeAll(extendedPollTypes);
        extendedPollTypes.clear();
      }
      return true;
    }
    return true;
  }

  /**
   *  @returns    current value of beamEnabled
   */

  public boolean getBeamEnable() {
    return task.beamEnable;
  }

  /** @exclude internal use only */

  public void firePolling() {
    // Fires POLLING once per insertion, because the flag stays set until fireTaken clears it.
    if (!cardInserted) {
      cardInserted=true;
      cardTaken=false;
      CardReader.fireCardActionEvent(new CardEvent(reader,getTaskType(),CardEventType.POLLING,CardType.CREDITCARD,null));
    }
  }

  /** @exclude internal use only */

  public void fireTaken() {
    // Records removal once per insertion; the flags change either way, but the TAKEN event fires
    // only when "absentdetect" was configured.
    if (!cardTaken) {
      cardInserted=false;
      cardTaken=true;
      if (ejectDetect) {
        CardReader.fireCardActionEvent(new CardEvent(reader,getTaskType(),CardEventType.TAKEN,CardType.CREDITCARD,null));
      }
    }
  }

  private boolean isConnectable() {
    try {
      String firmware=kyt3.getFirmware();
      // A '2' anywhere in the firmware text selects version 2, and later replies do not reset it.
      if (firmware.contains("2")) {
        version=2;
      }
      reader.log(8,(null==task)?"":""+task.runningTask,"Test connectivity with READ_FIRMWARE_VER : "+(firmware.length()>0)+" , "+firmware);
      // Empty firmware text, or any exception from the query, counts as not connectable.
      return firmware.length()>0;
    } catch (Exception e) {
      reader.log(8,(null==task)?"":""+task.runningTask,"Test connectivity with READ_FIRMWARE_VER : false");
      return false;
    }
  }

  private CardLocation getCardLocation() throws InterruptedException,DataPortException {
    return getCardLocation(true);
  }

  /**
   * The flag decides whether a null location reply is replaced by lastCardLoc while the device
   * still answers the firmware query; callers passing false see the null and do their own failure
   * counting.
   */
  private CardLocation getCardLocation(boolean replyLastStateIfConnectableButNoLocReply) throws InterruptedException,DataPortException {
    CardLocation loc=kyt3.getCardLocation();
    if (null==loc) {
      if (replyLastStateIfConnectableButNoLocReply && isConnectable()) {
        loc=lastCardLoc;
      }
    } else {
      // Sensor4 timing runs only when droptimeout is set. Example with droptimeout:3000: sensor4
      // first seen at upMillis 10000 stores 10000; a reply at 13001 is past 10000+3000, so
      // ignoreS4State becomes true; any reply with sensor4 off resets both values.
      if (ignoreS4Config>0) {
        if (loc.sensor4) {
          if (lastSensor4Detect==0) {
            lastSensor4Detect=VM.upMillis();
          } else if ((lastSensor4Detect+ignoreS4Config)<VM.upMillis()) {
            ignoreS4State=true;
          }
        } else {
          lastSensor4Detect=0;
          ignoreS4State=false;
        }
      }
      // Logging also stores the location as lastCardLoc, so the fallback above is always the last
      // reply that was not null.
      logCardLocation(loc);
    }
    return loc;
  }

  private void logCardLocation(CardLocation loc) {
    lastCardLoc=loc;
    // Builds five characters in the order sensor4, 3, 2, 1, shutter: '<' for on, '-' for off, and
    // 'X' for sensor4 on but ignored. Example: sensor4 on and not ignored, with sensor1 on, gives
    // "<--<-".
    String thisLoc=(loc.sensor4 ? (ignoreS4State?"X":"<") : "-")+
      (loc.sensor3 ? "<" : "-")+
      (loc.sensor2 ? "<" : "-")+
      (loc.sensor1 ? "<" : "-")+
      (loc.shutter ? "<" : "-");
    // Only a change from the last logged string is written, so a steady state is logged once.
    if (!thisLoc.equals(lastLoc)) {
      lastLoc=thisLoc;
      reader.log(6,task.runningTask,"Card Location : 4-3-2-1-S = "+thisLoc);
    }
  }

  /** @exclude internal use only */

  public File[] dayEndJob() {
    return null;
  }

  /** @exclude internal use only */

  public TaskType getTaskType() {
    // Without a worker, ALIVE_DETECT is reported.
    if (null!=task) {
      return task.runningTask;
    } else {
      return TaskType.ALIVE_DETECT;
    }
  }

  /**
   * Worker thread that holds the requested task (type), the task it is running (runningTask), and
   * the targets, counters and flags of the current task. changeTask is called both from the outer
   * methods and from the worker itself, and resets these values; runTask runs one step of the
   * matching task on each loop turn.
   */
  private class SubTask extends TimerThread implements Watchable {
    private CardInfo targetCard;
    private CardInfo dummyCard;
    private CreditCard targetCreditCard=null;
    private SNBCoupon targetCoupon=null;
    private Klub11Card targetKlub=null;

    /**
     * type is written by changeTask; runningTask is copied from it at the top of each runTask
     * turn, so the two differ only between a request and the next turn.
     */
    protected TaskType type=TaskType.INIT;
    protected TaskType runningTask=TaskType.INIT;

    /**
     * Becomes true once setAutoConsume(true) succeeds for the current poll, payment or write;
     * until then those tasks run insertCardTask instead of reading.
     */
    boolean autoConsumed=false;
    /**
     * upMillis of the last tone for a card left at the entrance, which limits that tone to one per
     * 1.5 seconds.
     */
    long lastPresentBeep=0;

    private BigDecimal amount;

    private int writeMode;
    private byte[][] writeData;
    private CardType writeCardType=null;

    /**
     * retryCount counts blank reads reported to the ticket reader through fireRetried. failCount
     * counts consecutive failed replies, and 5 of them trigger a re-init or an error. Both are
     * reset whenever changeTask is not ignored.
     */
    int retryCount=0;
    int failCount=0;

    /**
     * Read by getBeamEnable. Tasks set it true only while waiting for or reading a card, and every
     * changeTask call that is not ignored clears it.
     */
    boolean beamEnable=false;

    boolean moving=false;

    SubTask() {
      super(reader.devType.getTag()+"SubTask",6);
    }

    protected synchronized void changeTask(TaskType type,CardInfo targetCard,int writeMode,byte[][] data) {
      // The only ignored request is ALIVE_DETECT while ALIVE_DETECT is already running; unlike the
      // amount overload, a pending repeat of the same type is still applied.
      if (TaskType.ALIVE_DETECT==runningTask && runningTask==type) {
        return;
      }
      reader.log(5,runningTask,"Schedule Task Type "+this.type+" -> "+type);
      autoConsumed=false;
      dummyCard=null;
      targetCreditCard=null;
      targetCoupon=null;
      targetKlub=null;
      this.targetCard=targetCard;
      this.writeMode=writeMode;
      writeData=data;

      writeCardType=null;

      retryCount=0;
      failCount=0;
      // When the card holds several types, the last matching check sets writeCardType: a card with
      // both CREDITCARD and KLUB11 gets KLUB11.
      if (null!=targetCard && targetCard.contains(CardType.CREDITCARD)) {
        targetCreditCard=targetCard.getCreditCard();
        writeCardType=CardType.CREDITCARD;
      }
      if (null!=targetCard && targetCard.contains(CardType.SNBCOUPON)) {
        targetCoupon=targetCard.getSNBCoupon();
        writeCardType=CardType.SNBCOUPON;
      }
      if (null!=targetCard && targetCard.contains(CardType.KLUB11)) {
        targetKlub=targetCard.getKlub11Card();
        writeCardType=CardType.KLUB11;
      }
      beamEnable=false;
      this.type=type;
      if (TaskType.ALIVE_DETECT==runningTask || TaskType.NULL==runningTask) {
        interrupt();
      }
    }

    /**
     * Two requests are ignored: ALIVE_DETECT while it is already running, and a type that is
     * already pending but not yet running. Every other call resets targets and counters, stores
     * the amount and interrupts the worker.
     */
    protected synchronized void changeTask(TaskType type,CardInfo targetCard,BigDecimal amount) {
      if (TaskType.ALIVE_DETECT==runningTask && runningTask==type) {
        return;
      }
      if (this.type==type && runningTask!=this.type) {
        return;
      }
      reader.log(5,runningTask,"Schedule Task Type "+runningTask+" -> "+type);
      dummyCard=null;
      beamEnable=false;
      writeCardType=null;
      // Only the card-reading tasks clear autoConsumed; ALIVE_DETECT, NULL, CAPTURE and EJECT keep
      // it until aliveTask or noTask turns auto consume off and clears it.
      if (TaskType.POLL==type || TaskType.PAYMENT==type || TaskType.WRITE==type) {
        autoConsumed=false;
      }
      targetCreditCard=null;
      targetCoupon=null;
      targetKlub=null;
      this.targetCard=targetCard;
      this.amount=amount;

      retryCount=0;
      failCount=0;

      if (null!=targetCard && targetCard.contains(CardType.CREDITCARD)) {
        targetCreditCard=targetCard.getCreditCard();
      }
      if (null!=targetCard && targetCard.contains(CardType.SNBCOUPON)) {
        targetCoupon=targetCard.getSNBCoupon();
      }
      if (null!=targetCard && targetCard.contains(CardType.KLUB11)) {
        targetKlub=targetCard.getKlub11Card();
      }
      this.type=type;
      // The worker also calls this on itself to move to NULL or another task, and the interrupt
      // lets a wait in the current step end early.
      interrupt();
    }

    public String getGroup() {
      return "Card Reader SubTask";
    }

    public boolean isWatchEnded() {
      return getState()==TimerThread.State.TERMINATED;
    }
    public int replyRefreshRate() {
      // Watchers refresh once a second while idle and every 100 ms while a task runs.
      return (runningTask==TaskType.ALIVE_DETECT)?1000:100;
    }

    /**
     * One idle step keeps the reader empty. It captures a card left at sensor4, ejects one at
     * sensors 2 or 3, leaves a card at the entrance, and reports removal when the path is empty.
     * Only the empty-path case reaches the pending-request check and the long sleep; the other
     * branches return after a short sleep. CreditCard.updateDatFiles runs in the finally block on
     * every path.
     */
    private boolean aliveTask() {
      try {
        try {
          beamEnable=false;
          CardLocation loc=getCardLocation(false);
          if (null==loc) {
            if (!isConnectable()) {
              failCount++;
              // Five consecutive null replies with no firmware contact trigger a device re-init;
              // if that fails, error 100001 fires once, until a later good reply clears
              // errorBefore.
              if (failCount>=5) {
                reader.log(6,runningTask,"try to re-init reader");
                if (kyt3.init()) {
                  failCount=0;
                  autoConsumed=false;
                  kyt3.setAutoConsume(false);
                } else {
                  if (!reader.errorBefore) {
                    reader.errorBefore=true;
                    CardReader.fireCardActionEvent(new CardEvent(reader,runningTask,100001,CardType.CREDITCARD,targetCard));
                  }
                }
              }
              return sleep(1000);
            } else {
              failCount=0;
              return sleep(200);
            }
          } else {
            failCount=0;
            // The first good reply after an error state fires NORMAL once and clears errorBefore.
            if (reader.errorBefore) {
              reader.errorBefore=false;
              CardReader.fireCardActionEvent(new CardEvent(reader,runningTask,CardEventType.NORMAL,CardType.CREDITCARD,targetCard));
            }
            // Auto consume is turned off on every idle step, so the device does not take in a card
            // while nothing is polling.
            if (kyt3.setAutoConsume(false)) {
              if (autoConsumed) {
                reader.log(8,runningTask,"Auto consume disabled");
              }
              autoConsumed=false;
            }
            // This sensor4 test does not look at ignoreS4State, so a card held at sensor4 is told
            // to capture on every idle step.
            if (loc.sensor4) {
              reader.log(8,runningTask,"Card not yet captured , capturing");
              if (sleep(100)) {
                kyt3.captureCard(1);
                return sleep(100);
              }
              return false;
            } else if (loc.sensor2 || loc.sensor3) {
              reader.log(8,runningTask,"Card inside reader , ejecting");
              if (sleep(100)) {
                kyt3.ejectCard(ejectMore,1);
                return sleep(100);
              }
              return false;
            } else if (loc.shutter || loc.sensor1) {
              reader.log(8,runningTask,"Card at shutter");
              return sleep(100);
            } else if (!loc.shutter && !loc.sensor1 && !loc.sensor2 && !loc.sensor3 && !loc.sensor4) {
              reader.log(8,runningTask,"No card");

              // fireTaken is called only if an insertion was recorded, and the linked ticket
              // device is told of the removal only when its last ticket did not end in error.
              if (cardInserted) {
                fireTaken();
              }
              if (null!=readingDevice && !((TicketReadingDevice)readingDevice.getDevice()).isLastTicketError()) {
                ((TicketReadingDevice)readingDevice.getDevice()).fireTaken();
              }
            }
          }
        } catch (DataPortException dpe) {
          reader.log(4,runningTask,"Port Error : "+dpe.getMessage());
          return sleep(100);
        } catch (InterruptedException ignore) {
          return false;
        }
      } finally {
        CreditCard.updateDatFiles();
      }
      // A capture or eject requested while the worker was busy starts here, with the current
      // target and amount. Otherwise the step waits aliveCheckInterval seconds; for example,
      // "alivecheck:5" gives a wait of 5000.
      if (readingRequestDrivingType!=TaskType.NULL) {
        task.changeTask(readingRequestDrivingType,targetCard,amount);
        readingRequestDrivingType=TaskType.NULL;
        return true;
      } else {
        if (!sleep(reader.aliveCheckInterval*1000)) {
          reader.log(6,runningTask,"test interrupt");
          return false;
        }
      }
      return true;
    }

    /**
     * Poll, payment and write run this until auto consume is on. It clears the path (capture at
     * sensor4 unless ignored, eject from sensors 2 or 3) and beeps at most every 1.5 seconds while
     * a card sits at the entrance. Only when every sensor is clear, with an ignored sensor4
     * counting as clear, does it enable auto consume and the beam.
     */
    private boolean insertCardTask() throws InterruptedException,DataPortException {
      beamEnable=false;
      CardLocation loc=getCardLocation(false);
      if (null!=loc) {
        failCount=0;
        if (reader.errorBefore) {
          reader.errorBefore=false;
          CardReader.fireCardActionEvent(new CardEvent(reader,runningTask,CardEventType.NORMAL,CardType.CREDITCARD,targetCard));
        }
        if (loc.sensor4 && !ignoreS4State) {
          reader.log(8,runningTask,"Capturing card");
          kyt3.playTone(2);
          kyt3.captureCard();
        }
        if (loc.sensor2 || loc.sensor3) {
          reader.log(8,runningTask,"Ejecting card");
          kyt3.ejectCard(ejectMore);
        }
        if (loc.sensor1 || loc.shutter) { // card at entrance
          reader.log(8,runningTask,"Card present , waiting card remove");
          // Example: with lastPresentBeep at 20000, an upMillis of 21600 is past 21500, so a tone
          // plays and the step returns after 200; at 21400 no tone plays and the checks below
          // still run.
          if (lastPresentBeep+1500<VM.upMillis()) {
            kyt3.playTone(2);
            lastPresentBeep=VM.upMillis();
            return sleep(200);
          }
        }
        if (!loc.sensor1 && !loc.sensor2 && !loc.sensor3 && (!loc.sensor4 || ignoreS4State) && !loc.shutter) {
          reader.log(8,runningTask,"No card, waiting card insert");
          // autoConsumed takes the device's answer, so a refused setAutoConsume keeps the task in
          // insertCardTask on its next step.
          autoConsumed=kyt3.setAutoConsume(true);
          kyt3.playTone(1);
          beamEnable=true;
        }
      } else {
        if (!isConnectable()) {
          failCount++;
          if (failCount>=5) {
            if (kyt3.init()) {
              autoConsumed=false;
            } else {
              if (!reader.errorBefore) {
                reader.errorBefore=true;
                CardReader.fireCardActionEvent(new CardEvent(reader,runningTask,100001,CardType.CREDITCARD,targetCard));
              }
            }
          }
        } else {
          failCount=0;
        }
      }
      return sleep(50);
    }

    private boolean checkReadSomething() {
      if (null!=readingDevice) {
        return ((TicketReadingDevice) readingDevice.getDevice()).readSomething();
      } else {
        return false;
      }
    }

    private boolean checkReadFound() {
      if (null!=readingDevice) {
        return ((TicketReadingDevice) readingDevice.getDevice()).readFound();
      } else {
        return false;
      }
    }

    private boolean checkBarcodeRead() {
      // A ticket-reader result of "something" that is not yet "found" forwards POLLING to the
      // ticket device and lets the magnetic read go on. A "found" result switches this task to
      // NULL and returns true, so the caller ends its step.
      if (checkReadSomething() || checkReadFound()) {
        reader.log(6,runningTask,"Barcode read "+(checkReadSomething()?"something":"found"));
        if (checkReadSomething() && !checkReadFound()) {
          ((TicketReadingDevice) readingDevice.getDevice()).firePolling();
        } else if (checkReadFound()) {
          task.changeTask(TaskType.NULL,null,null);
          return true;
        }
      }
      return false;
    }

    /**
     * One poll step. Until auto consume is on, it defers to insertCardTask. After that it checks
     * the barcode side, reads the location and, with sensor1 and sensor2 both on, reads the tracks
     * and matches the card against the target of its type. Any CardReaderException raised in the
     * step ejects the card with an error tone and is fired as an error event.
     */
    private boolean pollTask() {
      try {
        if (!autoConsumed) {
          return insertCardTask();
        } else {
          beamEnable=true;
          if (checkBarcodeRead()) {
            return true;
          }
          // getCardLocation(true) substitutes the last known location while the device still
          // answers firmware queries, so failCount rises only when both queries fail.
          CardLocation loc=getCardLocation();
          if (null==loc) {
            failCount++;
            if (failCount>=5) {
              // After 5 failures autoConsumed is cleared, so the next step goes back through
              // insertCardTask whether or not the re-init succeeds.
              autoConsumed=false;
              if (!kyt3.init()) {
                if (!reader.errorBefore) {
                  reader.errorBefore = true;
                  CardReader.fireCardActionEvent(new CardEvent(reader,runningTask,100001,CardType.CREDITCARD,targetCard));
                }
              }
            }
          } else {
            TrackInfo track;
            failCount=0;
            if (reader.errorBefore) {
              reader.errorBefore=false;
              CardReader.fireCardActionEvent(new CardEvent(reader,runningTask,CardEventType.NORMAL,CardType.CREDITCARD,targetCard));
            }
            if (loc.sensor1 && loc.sensor2) {
              if (null==readingDevice) {
                // Without a ticket reader the insertion is announced before the read; with one,
                // POLLING comes only after a non-blank read.
                firePolling();
              }
              // Java evaluates this as (something seen by the ticket reader and version 1) or
              // (BARCODE is the only poll type). In either case the magnetic read is skipped, and
              // an empty TrackInfo goes through the same checks as a real read.
              if (checkReadSomething() && version==1 ||
                  reader.pollTheseType.size()==1 && reader.pollTheseType.contains(CardType.BARCODE)
                  ) {
                reader.log(8,runningTask,"Barcode read something, scan with version 1 command");
                kyt3.moveToStandby();
                track=new TrackInfo();
              } else {
                reader.log(8,runningTask,"Card inserted, get track data");
                track=kyt3.getAllTrackData();
              }
              // The barcode side is checked again after the read, so a ticket found while the
              // tracks were being read ends the step before the card is analysed.
              if (checkBarcodeRead()) {
                return true;
              }
              if (null!=track) {
                // With a ticket reader, a blank read is not an error. While the ticket reader
                // polls, it is told of the retry and the step waits; otherwise a pending capture
                // or eject, if any, takes over. Without a ticket reader, a blank read is error
                // 100016.
                if (track.isBlankCard()) {
                  reader.log(4,runningTask,"Blank track data");
                  if (null!=readingDevice) {
                    if (readingDevice.getTaskType()==TaskType.POLL) {
                      ((TicketReadingDevice) readingDevice.getDevice()).fireRetried(retryCount);
                      retryCount++;
                    } else if (readingRequestDrivingType!=TaskType.NULL) {
                      task.changeTask(readingRequestDrivingType,targetCard,amount);
                      readingRequestDrivingType=TaskType.NULL;
                      return true;
                    }
                    return sleep(100);
                  } else {
                    throw new CardReaderException(reader.id,reader.devType,CardType.CREDITCARD,100016); // track data blank
                  }
                } else {
                  firePolling();
                  // For each card type, a missing target accepts any card of that type, and an
                  // existing target requires the same text ID. A different ID is error 100017, and
                  // a type without a case here is error 100024.
                  Card card=MagneticTapeAnalyser.getCard(reader,track.trackData);
                  switch (card.type) {
                    case VISA_CREDITCARD:
                    case MASTER_CREDITCARD:
                    case UNION_CREDITCARD:
                      if (null==targetCreditCard) {
                        if (null==targetCard) {
                          targetCard=new CardInfo();
                        }
                        targetCard.addCard(card);
                        // The event is built before changeTask(NULL) because changeTask sets the
                        // targetCard field to null; the event keeps the filled CardInfo.
                        CardEvent event=new CardEvent(reader,runningTask,CardEventType.POLLED,card.getCardType(),targetCard);
                        task.changeTask(TaskType.NULL,null,null);
                        CardReader.fireCardActionEvent(event);
                        return true;
                      } else if (targetCreditCard.getTextID().equals(card.getTextID())) {
                        targetCard.addCard(card);
                        CardEvent event=new CardEvent(reader,runningTask,CardEventType.POLLED,card.getCardType(),targetCard);
                        task.changeTask(TaskType.NULL,null,null);
                        CardReader.fireCardActionEvent(event);
                        return true;
                      } else {
                        throw new CardReaderException(reader.id,reader.devType,card.getCardType(),100017); // card is not designated one
                      }
                    case SNBCOUPON:
                      if (null==targetCoupon) {
                        if (null==targetCard) {
                          targetCard=new CardInfo();
                        }
                        targetCard.addCard(card);
                        CardEvent event=new CardEvent(reader,runningTask,CardEventType.POLLED,card.getCardType(),targetCard);
                        task.changeTask(TaskType.NULL,null,null);
                        CardReader.fireCardActionEvent(event);
                        return true;
                      } else if (targetCoupon.getTextID().equals(card.getTextID())) {
                        targetCard.addCard(card);
                        CardEvent event=new CardEvent(reader,runningTask,CardEventType.POLLED,card.getCardType(),targetCard);
                        task.changeTask(TaskType.NULL,null,null);
                        CardReader.fireCardActionEvent(event);
                        return true;
                      } else {
                        throw new CardReaderException(reader.id,reader.devType,card.getCardType(),100017); // card is not designated one
                      }
                    case KLUB11:
                      if (null==targetKlub) {
                        if (null==targetCard) {
                          targetCard=new CardInfo();
                        }
                        targetCard.addCard(card);
                        CardEvent event=new CardEvent(reader,runningTask,CardEventType.POLLED,card.getCardType(),targetCard);
                        task.changeTask(TaskType.NULL,null,null);
                        CardReader.fireCardActionEvent(event);
                        return true;
                      } else if (targetKlub.getTextID().equals(card.getTextID())) {
                        targetCard.addCard(card);
                        CardEvent event=new CardEvent(reader,runningTask,CardEventType.POLLED,card.getCardType(),targetCard);
                        task.changeTask(TaskType.NULL,null,null);
                        CardReader.fireCardActionEvent(event);
                        return true;
                      } else {
                        throw new CardReaderException(reader.id,reader.devType,card.getCardType(),100017); // card is not designated one
                      }
                    default:
                      throw new CardReaderException(reader.id,reader.devType,CardType.CREDITCARD,100024); // not implemented
                  }

                }
              } else {
                reader.log(8,runningTask,"Null track data");
                // Five null track replies in this state end in error 100024 and an eject.
                failCount++;
                if (failCount>=5) {
                  throw new CardReaderException(reader.id,reader.devType,CardType.CREDITCARD,100024); // not implemented
                }
              }
            } else if (loc.sensor2 || loc.sensor3) { // sensor2나 3에 걸려있는 경우 card가 리더 안쪽에 있으므로 Standby 시킨다.
              kyt3.moveToStandby(); // <-- 카드를 suction하기 위한 position
              // While the ticket reader polls, each move to standby is reported to it as a counted
              // retry.
              if (null!=readingDevice && readingDevice.getTaskType()==TaskType.POLL) {
                ((TicketReadingDevice) readingDevice.getDevice()).fireRetried(retryCount);
                retryCount++;
                return sleep(100);
              }
            } else if (ignoreS4Config>0 && ignoreS4State && loc.shutter) {
              // With droptimeout set, a card whose sensor4 signal has been ignored, together with
              // a card now at the shutter, triggers another capture attempt with tone 2.
              reader.log(8,runningTask,"Previous card can't drop, retry capture");
              kyt3.playTone(2);
              kyt3.captureCard(1);
            }
          }
        }
      } catch (DataPortException dpe) {
        reader.log(4,runningTask,"Port Error : "+dpe.getMessage());
        return sleep(100);
      } catch (InterruptedException ie) {
        return false;
      } catch (CardReaderException cre) {
        try {
          // Recovery turns auto consume off so that the next step starts over in insertCardTask,
          // plays the error tone and ejects the card. Setting cardTaken keeps fireTaken silent for
          // this card. A failure during these calls is only logged before the error event fires.
          autoConsumed=false;
          kyt3.setAutoConsume(false);
          kyt3.playTone(2);
          kyt3.ejectCard(ejectMore); // irregular card?
          failCount=0;
          cardTaken=true;
        } catch (Exception e) {
          reader.log(4,runningTask,"Error : "+e.getMessage());
        }
        CardReader.fireCardActionEvent(new CardEvent(reader,runningTask,cre.getErrorCode(),CardType.CREDITCARD,targetCard));
        dummyCard=null;
      }
      return sleep(100);
    }

    /**
     * Payment step with the same insertion, barcode and location handling as pollTask, except that
     * a credit card must pass payability, expiry and the amount limit before PAID fires.
     */
    private boolean payTask() {
      try {
        if (!autoConsumed) {
          return insertCardTask();
        } else {
          beamEnable=true;
          if (checkBarcodeRead()) {
            return true;
          }
          CardLocation loc=getCardLocation();
          if (null==loc) {
            failCount++;
            if (failCount>=5) {
              autoConsumed=false;
              if (!kyt3.init()) {
                if (!reader.errorBefore) {
                  reader.errorBefore=true;
                  CardReader.fireCardActionEvent(new CardEvent(reader,runningTask,100001,CardType.CREDITCARD,targetCard));
                }
              }
            }
          } else {
            TrackInfo track;
            failCount=0;
            if (reader.errorBefore) {
              reader.errorBefore=false;
              CardReader.fireCardActionEvent(new CardEvent(reader,runningTask,CardEventType.NORMAL,CardType.CREDITCARD,targetCard));
            }
            if (loc.sensor1 && loc.sensor2) {
              if (null==readingDevice) {
                firePolling();
              }
              if (checkReadSomething() && version==1 ||
                reader.pollTheseType.size()==1 && reader.pollTheseType.contains(CardType.BARCODE)
                ) {
                reader.log(8,runningTask,"Barcode read something, scan with version 1 command");
                kyt3.moveToStandby();
                track=new TrackInfo();
              } else {
                reader.log(8,runningTask,"Card inserted, get track data");
                track=kyt3.getAllTrackData();
              }
              if (checkBarcodeRead()) {
                return true;
              }
              if (null!=track) {
                if (track.isBlankCard()) {
                  reader.log(4,runningTask,"Blank track data");
                  if (null!=readingDevice) {
                    if (readingDevice.getTaskType()==TaskType.POLL) {
                      ((TicketReadingDevice) readingDevice.getDevice()).fireRetried(retryCount);
                      retryCount++;
                    } else if (readingRequestDrivingType!=TaskType.NULL) {
                      task.changeTask(readingRequestDrivingType,targetCard,amount);
                      readingRequestDrivingType=TaskType.NULL;
                      return true;
                    }
                    return sleep(100);
                  } else {
                    throw new CardReaderException(reader.id,reader.devType,CardType.CREDITCARD,100016); // track data blank
                  }
                } else {
                  firePolling();
                  Card card=MagneticTapeAnalyser.getCard(reader,track.trackData);
                  switch (card.type) {
                    case VISA_CREDITCARD:
                    case MASTER_CREDITCARD:
                    case UNION_CREDITCARD:
                      // Each rejected card is put in dummyCard before the exception is thrown, and
                      // the catch block clears it again.
                      if (!reader.checkThisIDPayable(card.getTextID())) {
                        dummyCard=new CardInfo();
                        dummyCard.addCard(card);
                        throw new CardReaderException(reader.id,reader.devType,card.getCardType(),300002); // DT: do not pay
                      } else {
                        reader.log(6,runningTask,"Checking expiry...");
                        if (((CreditCard) card).isExpired()) {
                          dummyCard = new CardInfo();
                          dummyCard.addCard(card);
                          throw new CardReaderException(reader.id, reader.devType, card.getCardType(), 300011); // expired card
                        } else {
                          reader.log(6, runningTask, "Checking limit...");
                          // Example: an amount of 50.00 against a card limit of 30.00 gives
                          // compareTo 1, so error 100048 is raised and the card is ejected; an
                          // amount equal to the limit gives 0 and is accepted.
                          if (amount.compareTo(((CreditCard) card).getCardLimit()) > 0) {
                            dummyCard = new CardInfo();
                            dummyCard.addCard(card);
                            throw new CardReaderException(reader.id, reader.devType, card.getCardType(), 100048); // not per transaction approved
                          } else {
                            if (null == targetCreditCard) {
                              if (null == targetCard) {
                                targetCard = new CardInfo();
                              }
                              targetCard.addCard(card);
                              kyt3.playTone(1);
                              CardEvent event = new CardEvent(reader, runningTask, CardEventType.PAID, card.getCardType(), targetCard);
                              task.changeTask(TaskType.NULL, null, null);
                              CardReader.fireCardActionEvent(event);
                              return true;
                            } else if (targetCreditCard.getTextID().equals(card.getTextID())) {
                              targetCard.addCard(card);
                              kyt3.playTone(1);
                              CardEvent event = new CardEvent(reader, runningTask, CardEventType.PAID, card.getCardType(), targetCard);
                              task.changeTask(TaskType.NULL, null, null);
                              CardReader.fireCardActionEvent(event);
                              return true;
                            } else {
                              throw new CardReaderException(reader.id, reader.devType, card.getCardType(), 100017); // card is not designated one
                            }
                          }
                        }
                      }
                    // Coupons are checked for expiry only and end with POLLED rather than PAID; a
                    // KLUB11 card reaches the default case and ends with 100024.
                    case SNBCOUPON:
                      reader.log(6,runningTask,"Checking expiry...");
                      if (((SNBCoupon)card).isExpired()) {
                        dummyCard=new CardInfo();
                        dummyCard.addCard(card);
                        throw new CardReaderException(reader.id,reader.devType,card.getCardType(),300011); // expired card
                      }
                      if (null==targetCoupon) {
                        if (null==targetCard) {
                          targetCard=new CardInfo();
                        }
                        targetCard.addCard(card);
                        CardEvent event=new CardEvent(reader,runningTask,CardEventType.POLLED,card.getCardType(),targetCard);
                        task.changeTask(TaskType.NULL,null,null);
                        CardReader.fireCardActionEvent(event);
                        return true;
                      } else if (targetCoupon.getTextID().equals(card.getTextID())) {
                        targetCard.addCard(card);
                        CardEvent event=new CardEvent(reader,runningTask,CardEventType.POLLED,card.getCardType(),targetCard);
                        task.changeTask(TaskType.NULL,null,null);
                        CardReader.fireCardActionEvent(event);
                        return true;
                      } else {
                        throw new CardReaderException(reader.id,reader.devType,card.getCardType(),100017); // card is not designated one
                      }
                    default:
                      throw new CardReaderException(reader.id,reader.devType,CardType.CREDITCARD,100024); // not implemented
                  }
                }
              } else {
                reader.log(8,runningTask,"Null track data");
                failCount++;
                if (failCount>=5) {
                  throw new CardReaderException(reader.id,reader.devType,CardType.CREDITCARD,100024); // not implemented
                }
              }
            } else if (loc.sensor2 || loc.sensor3) {
              kyt3.moveToStandby();
              if (null!=readingDevice && readingDevice.getTaskType()==TaskType.POLL) {
                ((TicketReadingDevice) readingDevice.getDevice()).fireRetried(retryCount);
                retryCount++;
                return sleep(100);
              }
            } else if (ignoreS4Config>0 && ignoreS4State && loc.shutter) {
              reader.log(8,runningTask,"Previous card can't drop, retry capture");
              kyt3.playTone(2);
              kyt3.captureCard(1);
            }
          }
        }
      } catch (DataPortException dpe) {
        reader.log(4,runningTask,"Port Error : "+dpe.getMessage());
        return sleep(100);
      } catch (InterruptedException ie) {
        return false;
      } catch (CardReaderException cre) {
        try {
          autoConsumed=false;
          kyt3.setAutoConsume(false);
          kyt3.playTone(2);
          kyt3.ejectCard(ejectMore); // irregular card?
          failCount=0;
          cardTaken=true;
        } catch (Exception e) {
          reader.log(4,runningTask,"Error : "+e.getMessage());
        }
        CardReader.fireCardActionEvent(new CardEvent(reader,runningTask,cre.getErrorCode(),CardType.CREDITCARD,targetCard));
        dummyCard=null;
      }
      return sleep(100);
    }

    /**
     * Write step. When startWrite supplied no card type, it ends at once with error 100003.
     * Otherwise it waits for sensor1 and sensor2, writes track 1 from writeData[0], and fires
     * either WROTE or a write error code.
     */
    private boolean writeTask() {
      try {
        if (null==writeCardType) {
          reader.log(4,runningTask,"Card object should be given for writing");
          CardEvent event=new CardEvent(reader,runningTask,100003,CardType.CREDITCARD,targetCard);
          kyt3.playTone(2);
          changeTask(TaskType.NULL,null,null);
          CardReader.fireCardActionEvent(event);
          return true;
        } else {
          CardLocation loc=getCardLocation();
          if (null==loc) {
            failCount++;
            if (failCount>=5) {
              autoConsumed=false;
              if (!kyt3.init()) {
                if (!reader.errorBefore) {
                  reader.errorBefore=true;
                  CardReader.fireCardActionEvent(new CardEvent(reader,runningTask,100001,CardType.CREDITCARD,targetCard));
                }
              }
            }
          } else {
            failCount=0;
            if (reader.errorBefore) {
              reader.errorBefore=false;
              CardReader.fireCardActionEvent(new CardEvent(reader,runningTask,CardEventType.NORMAL,CardType.CREDITCARD,targetCard));
            }
            if (loc.sensor1 && loc.sensor2) {
              firePolling();
              reader.log(6,runningTask,"Card found, start write track data with mode : "+writeMode);
              // The value 400000 stays when writeMode matches neither constant, so such a mode
              // fails with code 400000+400000 = 800000.
              int result=400000;
              switch (writeMode) {
                case UPDATE_TRACK_1_ONLY:
                case UPDATE_TRACK_1_ONLY_CAPTURE_AFTER_WROTE:
                  result=kyt3.writeTrack(1,writeData[0]);
                  break;
              }
              // 0 means the write succeeded; any other result r becomes code 400000+r, so a result
              // of 3 gives 400003.
              if (result==0) { // no error
                CardEvent event=new CardEvent(reader,runningTask,CardEventType.WROTE,writeCardType,targetCard);
                switch (writeMode) {
                  case UPDATE_TRACK_1_ONLY_CAPTURE_AFTER_WROTE:
                    kyt3.captureCard();
                    break;
                }
                task.changeTask(TaskType.NULL,null,null);
                CardReader.fireCardActionEvent(event);
                return true;
              } else {
                throw new CardReaderException(reader.id,reader.devType,writeCardType,400000+result); // write error
              }
            } else if (loc.sensor2 || loc.sensor3) {
              kyt3.moveToStandby();
            } else if (!loc.sensor1 && !loc.sensor2 && !loc.sensor3 && (!loc.sensor4 || ignoreS4State) && !loc.shutter && !autoConsumed) {
              // The write task prepares for insertion only when every sensor is clear and auto
              // consume is off; once autoConsumed is set, this branch no longer runs.
              return insertCardTask();
            }
          }
        }
      } catch (DataPortException dpe) {
        reader.log(4,runningTask,"Port Error : "+dpe.getMessage());
        return sleep(100);
      } catch (InterruptedException ie) {
        return false;
      } catch (CardReaderException cre) {
        try {
          autoConsumed=false;
          kyt3.setAutoConsume(false);
          kyt3.playTone(2);
          // In mode 11 the card is captured on failure just as on success; in every other mode it
          // is ejected.
          switch (writeMode) {
            case UPDATE_TRACK_1_ONLY_CAPTURE_AFTER_WROTE:
              kyt3.captureCard();
              break;
            default:
              kyt3.ejectCard(ejectMore);
              break;
          }
          failCount=0;
          cardTaken=true;
        } catch (Exception e) {
          reader.log(4,runningTask,"Error : "+e.getMessage());
        }
        CardReader.fireCardActionEvent(new CardEvent(reader,runningTask,cre.getErrorCode(),writeCardType,targetCard));
        dummyCard=null;
      }
      return sleep(100);
    }

    /**
     * NULL-state step after a task has finished. It starts a pending capture or eject if there is
     * one; otherwise it turns auto consume off and moves a card at sensor3, or at an unignored
     * sensor4, to standby.
     */
    private boolean noTask() {
      try {
        beamEnable=false;
        if (readingRequestDrivingType!=TaskType.NULL) {
          task.changeTask(readingRequestDrivingType,targetCard,amount);
          readingRequestDrivingType=TaskType.NULL;
          return true;
        } else {
          if (kyt3.setAutoConsume(false)) {
            if (autoConsumed) {
              reader.log(8,runningTask,"Auto consume disabled");
            }
            autoConsumed=false;
          }
          if (!sleep(100)) {
            return false;
          }
          CardLocation loc=getCardLocation(false);
          if (null!=loc) {
            if (loc.sensor3 || (loc.sensor4 && !ignoreS4State)) {
              reader.log(8,runningTask,"Keep card at standby position");
              kyt3.moveToStandby();
            }
            // A card at sensor1 and sensor2 is left where it is for the next task.
            if (loc.sensor1 && loc.sensor2) {
              return true;
            }
          }
        }
      } catch (DataPortException dpe) {
        reader.log(4,runningTask,"Port Error : "+dpe.getMessage());
        return sleep(100);
      } catch (InterruptedException ie) {
        return true;
      }
      return true;
    }

    /**
     * Captures while a card is at sensor1, 2 or 3, or at an unignored sensor4, and switches to
     * ALIVE_DETECT once none is; that switch is what ends capture()'s second wait. A null location
     * leaves the task running for another try.
     */
    private boolean captureTask() {
      try {
        beamEnable=false;
        CardLocation loc=getCardLocation();
        if (null!=loc) {
          if (loc.sensor1 || loc.sensor2 || loc.sensor3 || (loc.sensor4 && !ignoreS4State)) {
            kyt3.captureCard();
          } else {
            task.changeTask(TaskType.ALIVE_DETECT,null,null);
          }
        }
        return true;
      } catch (DataPortException dpe) {
        reader.log(5,runningTask,"Port Error : "+dpe.getMessage());
        return sleep(100);
      } catch (InterruptedException ie) {
        return false;
      }
    }

    private boolean ejectTask() {
      try {
        beamEnable=false;
        CardLocation loc=getCardLocation();
        if (null!=loc) {
          // Unlike captureTask, sensor1 alone does not trigger action here, so a card at the
          // entrance counts as ejected.
          if (loc.sensor2 || loc.sensor3 || (loc.sensor4 && !ignoreS4State)) {
            kyt3.ejectCard(ejectMore);
          } else {
            task.changeTask(TaskType.ALIVE_DETECT,null,null);
          }
        }
        return true;
      } catch (DataPortException dpe) {
        reader.log(5,runningTask,"Port Error : "+dpe.getMessage());
        return sleep(100);
      } catch (InterruptedException ie) {
        return false;
      }
    }

    /**
     * Each turn copies the requested type into runningTask and runs one step. The loop continues
     * while the thread state is EXECUTING and returns on CLOSE; it does not use the step methods'
     * return values.
     */
    public void runTask() {
      runningTask=TaskType.INIT;
      // Model "3374" has separate steps for write, capture and eject. Model "3271" runs its own
      // poll and idle steps and sends WRITE, CAPTURE, EJECT, NULL and INIT to noTask3271.
      if (model.equals("3374")) {

        while (TimerThread.State.EXECUTING.equals(getState())) {
          if (runningTask != type) {
            reader.log(5, runningTask, "Task Type " + runningTask + " -> " + type);
            runningTask = type;
          }

          switch (runningTask) {
            case ALIVE_DETECT:
              aliveTask();
              break;
            case POLL:
              pollTask();
              break;
            case PAYMENT:
              payTask();
              break;
            case WRITE:
              writeTask();
              break;
            case CAPTURE:
              captureTask();
              break;
            case EJECT:
              ejectTask();
              break;
            case CLOSE:
              return;
            default:
              noTask();
              break;
          }
        }
      } else if (model.equals("3271")){
        while (TimerThread.State.EXECUTING.equals(getState())) {
          if (runningTask != type) {
            reader.log(5, runningTask, "Task Type " + runningTask + " -> " + type);
            runningTask = type;
          }

          switch (runningTask) {
            case ALIVE_DETECT:
              aliveTask();
              break;
            case POLL:
              pollTask3271();
              break;
            case PAYMENT:
              payTask();
              break;
            case CLOSE:
              return;
            default:
              noTask3271();
              break;
          }
        }
      }
    }

    // 3271 전용 폴링 태스크
    private boolean pollTask3271(){
      // Poll step for model "3271". Before auto consume is on, it ejects whenever a card is at
      // sensors 2 to 4 or the location is unknown, and it enables auto consume only when all
      // sensors are clear. Afterwards it reads the tracks with getAllTrackDataAfterStandby and
      // matches them as pollTask does; a null track reply just waits 100.
      try {
        if (!autoConsumed){
          CardLocation loc = kyt3.getCardLocation();
          if (null==loc||loc.sensor2||loc.sensor3||loc.sensor4){ // Supply, Write, Eject 위치에 카드가 존재하거나 위치를 알 수없는경우 엑추에터가 열린 상태로 Polling을 시작하는 경우를 배제하기 위해
            beamEnable = false;
            kyt3.ejectCard(ejectMore);
          }
          if (null!=loc && !loc.sensor1 && !loc.sensor2 && !loc.sensor3 && !loc.sensor4 && !loc.shutter){
            autoConsumed = kyt3.setAutoConsume(true);
          }
          return sleep(50);
        } else {
          TrackInfo track = kyt3.getAllTrackDataAfterStandby();
          if (null!=track) {
            // Blank tracks are always an error here, because this step does not consult a ticket
            // reader.
            if (track.isBlankCard()){
              throw new CardReaderException(reader.id,reader.devType,CardType.CREDITCARD,100016); // track data blank
            }
            Card card=MagneticTapeAnalyser.getCard(reader,track.trackData);
            switch (card.type){
              case VISA_CREDITCARD:
              case MASTER_CREDITCARD:
              case UNION_CREDITCARD:
                if (null==targetCreditCard) {
                  if (null==targetCard) {
                    targetCard=new CardInfo();
                  }
                  targetCard.addCard(card);
                  CardEvent event=new CardEvent(reader,runningTask,CardEventType.POLLED,card.getCardType(),targetCard);
                  task.changeTask(TaskType.NULL,null,null);
                  CardReader.fireCardActionEvent(event);
                  return true;
                } else if (targetCreditCard.getTextID().equals(card.getTextID())) {
                  targetCard.addCard(card);
                  CardEvent event=new CardEvent(reader,runningTask,CardEventType.POLLED,card.getCardType(),targetCard);
                  task.changeTask(TaskType.NULL,null,null);
                  CardReader.fireCardActionEvent(event);
                  return true;
                } else {
                  throw new CardReaderException(reader.id,reader.devType,card.getCardType(),100017); // card is not designated one
                }
              case SNBCOUPON:
                if (null==targetCoupon) {
                  if (null==targetCard) {
                    targetCard=new CardInfo();
                  }
                  targetCard.addCard(card);
                  CardEvent event=new CardEvent(reader,runningTask,CardEventType.POLLED,card.getCardType(),targetCard);
                  task.changeTask(TaskType.NULL,null,null);
                  CardReader.fireCardActionEvent(event);
                  return true;
                } else if (targetCoupon.getTextID().equals(card.getTextID())) {
                  targetCard.addCard(card);
                  CardEvent event=new CardEvent(reader,runningTask,CardEventType.POLLED,card.getCardType(),targetCard);
                  task.changeTask(TaskType.NULL,null,null);
                  CardReader.fireCardActionEvent(event);
                  return true;
                } else {
                  throw new CardReaderException(reader.id,reader.devType,card.getCardType(),100017); // card is not designated one
                }
              // The KLUB11 case returns true after its if chain rather than inside each branch,
              // with the same effect.
              case KLUB11:
                if (null==targetKlub) {
                  if (null==targetCard) {
                    targetCard=new CardInfo();
                  }
                  targetCard.addCard(card);
                  CardEvent event=new CardEvent(reader,runningTask,CardEventType.POLLED,card.getCardType(),targetCard);
                  task.changeTask(TaskType.NULL,null,null);
                  CardReader.fireCardActionEvent(event);
                } else if (targetKlub.getTextID().equals(card.getTextID())) {
                  targetCard.addCard(card);
                  CardEvent event=new CardEvent(reader,runningTask,CardEventType.POLLED,card.getCardType(),targetCard);
                  task.changeTask(TaskType.NULL,null,null);
                  CardReader.fireCardActionEvent(event);
                } else {
                  throw new CardReaderException(reader.id,reader.devType,card.getCardType(),100017); // card is not designated one
                }
                return true;
              default: // irregular card?
                throw new CardReaderException(reader.id,reader.devType,CardType.CREDITCARD,100024); // not implemented
            }
          }
        }
      } catch (DataPortException dpe) {
        reader.log(5,runningTask,"Port Error : "+dpe.getMessage());
        return sleep(100);
      } catch (InterruptedException ie) {
        return false;
      } catch (CardReaderException cre) {
        // The error event is fired inside the same try, after the eject, so it goes out only when
        // the recovery calls succeed.
        try {
          autoConsumed=false;
          kyt3.setAutoConsume(false);
          kyt3.ejectCard(ejectMore);
          failCount=0;
          CardReader.fireCardActionEvent(new CardEvent(reader,runningTask,cre.getErrorCode(),CardType.CREDITCARD,targetCard));
        } catch (Exception e) {
        }
      }
      return sleep(100);
    }

    /**
     * Idle step for model "3271": after a one-second wait it ejects any card and turns auto
     * consume off, then waits 100 more; port errors are logged and followed by a short wait.
     */
    private boolean noTask3271(){
      try {
        if (sleep(1000)) {
          kyt3.ejectCard(ejectMore);
          kyt3.setAutoConsume(false);
        }
        return sleep(100);
      } catch (DataPortException dpe) {
        reader.log(5,runningTask,"Port Error : "+dpe.getMessage());
        return sleep(100);
      } catch (InterruptedException ie) {
        return false;
      }
    }
  }
}
