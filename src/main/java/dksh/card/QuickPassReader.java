/*
 * Drives a serial QuickPass/Mifare card reader through a native JNI library: construction parses
 * option strings, init() opens the port and reads the reader's identity, and a single background
 * SubTask then runs one job at a time. The public startPoll/startPaid/stop* calls only switch
 * SubTask's job type and interrupt it; the loop in runTask then calls aliveTask, pollTask or
 * payTask, which call instantPoll and instantPayment and report results to listeners as
 * CardEvents. State shared between the caller threads and the task thread includes
 * reader.errorBefore, errorCard, useRetryDeduct and the housekeeping timestamps. Native calls on
 * an instance are synchronized, so the caller threads and the task thread cannot run them at the
 * same time.
 */
package dksh.card;

import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.guitool.LookAndFeel;
import dksh.util.FileOperation;
import dksh.util.OS;
import dksh.util.StringTool;
import dksh.util.TimerThread;
import dksh.util.VM;
import dksh.util.Watchable;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;

import javax.swing.JOptionPane;

/**
 * NOTE : MUST COMMENT <clinit> if disable library.
 */

/**
 * QuickPass Card Reader, it is a worker to do operations with
 * QuickPass Reader device in order to get their transaction information.
 */
public class QuickPassReader implements CardDevice, CardReaderDevice, CardPaymentDevice, Watchable {

  /**
   * Runs once when the class is first used: the library is loaded only if JniQuickPass.dll exists
   * in the working directory, otherwise a dialog is shown and nothing is loaded, so any later
   * native call fails with UnsatisfiedLinkError.
   */
  static
  {
    if (!new File("JniQuickPass.dll").exists()) {
      JOptionPane.showMessageDialog(LookAndFeel.MAINUI, "JniQuickPass.dll not found in project folder.", "QuickPass Reader", JOptionPane.ERROR_MESSAGE);
    }
    else {
      System.loadLibrary("JniQuickPass");
      quickpassLinkTest();
    }
  }

  public static native void unloadLibrary();

  public static native int quickpassLinkTest();

  public static native void quickpassPrint(String content);

  /**
   * The instance natives are synchronized on this reader, so the task thread's calls and the calls
   * from close() or init() on other threads cannot overlap inside the library.
   */
  public synchronized native int quickpassInitComm(int nPort, int nbaud, long lAddr, int nOpenMode);

  public synchronized native int quickpassSetPara(int nType);

  public synchronized native int quickpassPortClose();

  public synchronized native int quickpassTimeVer();

  public synchronized native byte[] quickpassGetTimeVer();

  public synchronized native int quickpassCheckAlive();

  public synchronized native int quickpassPoll(int type, int timeout);

  public synchronized native byte[] quickpassGetPoll();

  public synchronized native int quickpassDeduct(int amount);

  public synchronized native int quickpassRetryDeduct();

  public synchronized native byte[] quickpassGetDeduct();

  /**
   * Labels for the '|'-separated fields returned by quickpassGetTimeVer, by position; positions 2
   * and 3 have empty labels and are never printed by getReaderInfo.
   */
  public static final String[] TIME_VER_FIELD = new String[] { "QuickPass Reader ID", "Device Time", "", "", "QP Version" };

  public static final int TIME_VER_FIELD_MAX_LENGTH;

  // longest field label, used to align the reader info output
  static
  {
    int maxLength = 0;
    for (String str : TIME_VER_FIELD) {
      if (str.length() > maxLength) {
        maxLength = str.length();
      }
    }
    TIME_VER_FIELD_MAX_LENGTH = maxLength;
  }

  /**
   * Defaults are kept only when init() does not parse a COM port, which happens on non-Windows
   * systems; the reconnect paths in the task reuse these values.
   */
  private int cPort = 1, cBaud = 9600;

  /**
   * Passed as the long lAddr argument of quickpassInitComm on every connect and reconnect.
   */
  private int cCtrlID = 0x00000000;

  private final int cBlacklist = 0x00000000;

  private final CardReader reader;

  private SubTask task;

  /**
   * Milliseconds between housekeeping runs; the default is 2 h = 7,200,000 ms and the
   * "housekeeping:" option replaces it.
   */
  private long houseKeepInterval = 2 * 60 * 60 * 1000;

  /**
   * Uptime of the last successful housekeeping, also reset on connect; houseKeepingTask moves it
   * back after a failure so the next try comes sooner.
   */
  private long lastHouseKeeping = VM.upMillis();

  /**
   * Fields from the last successful getReaderInfo, compared on each later call to detect a reader
   * swap.
   */
  private String[] previousInfo;

  /**
   * Set by instantPoll to any card it managed to parse, even one it then rejects, so the error
   * branches of pollTask and payTask can name the card involved; both tasks reset it to null
   * before each attempt.
   */
  private Card errorCard = null;

  /**
   * When true, instantPayment skips polling and calls quickpassRetryDeduct on the previous card;
   * set after error 100022, cleared by a successful deduct or by any new PAYMENT task.
   */
  private boolean useRetryDeduct = false;

  /**
   * Options are applied in order, so "autogenini" writes the ini file with whatever dev:,
   * timeout:, totaltimeout:, folder: and trans: values came before it. Empty strings are ignored
   * and any unknown option fails construction with 200004. Example: "housekeeping:30" sets the
   * interval to 30 * 60 * 1000 = 1,800,000 ms.
   */
  public QuickPassReader(CardReader from, String[] args) throws CardReaderException {
    reader = from;

    String dev = "00000000";
    int timeout = 800, totalTimeout = 5000;
    String qplogfolder = "C:\\QP\\log", qptransfolder = "C:\\QP\\trans";

    for (String s : args) {
      if (!"".equals(s)) {
        if (s.startsWith("alivecheck:")) {
          reader.setAliveCheckInterval(Integer.parseInt(CardReaderParameter.getParam(s, "alivecheck:")));
        }
        else if (s.startsWith("paymentblock:")) {
          reader.setPaymentBlockingPeriod(Integer.parseInt(CardReaderParameter.getParam(s, "paymentblock:")));
        }
        else if (s.startsWith("housekeeping:")) {
          houseKeepInterval = Long.parseLong(CardReaderParameter.getParam(s, "housekeeping:")) * 60 * 1000;
        }
        else if (s.startsWith("folder:")) {
          qplogfolder = CardReaderParameter.getParam(s, "folder:");
        }
        else if (s.startsWith("trans:")) {
          qptransfolder = CardReaderParameter.getParam(s, "trans:");
        }
        else if (s.startsWith("dev:")) {
          dev = CardReaderParameter.getParam(s, "dev:");
        }
        else if (s.startsWith("timeout:")) {
          timeout = Integer.parseInt(CardReaderParameter.getParam(s, "timeout:"));
        }
        else if (s.startsWith("totaltimeout:")) {
          totalTimeout = Integer.parseInt(CardReaderParameter.getParam(s, "totaltimeout:"));
        }
        else if (s.equals("quickpass")) {
          reader.acceptTypes.add(CardType.UNION_QUICKPASS);
        }
        else if (s.equals("mifare")) {
          reader.acceptTypes.add(CardType.MIFARE);
        }
        else if (s.equals("autogenini")) {
          try {
            genMPIni(dev, timeout, totalTimeout, qplogfolder, qptransfolder);
          } catch (IOException ioe) {
            reader.log(ioe);
          }
        }
        else {
          throw new CardReaderException(reader.id, reader.devType, CardType.UNION_QUICKPASS, 200004);
        }
      }
    }
  }

  @Override
  public void init() throws CardReaderException {
    try {
      if (OS.isWindows()) {
        // dataportString is expected to hold a "-" followed by "COMn,baud"; for "x-COM3,9600" the
        // split gives ["COM3", "9600"], so the port is 3 and the baud rate is 9600.
        String[] param = reader.dataportString.split("-")[1].split(",");

        cPort = Integer.parseInt(param[0].substring(param[0].indexOf("COM") + 3));
        cBaud = Integer.parseInt(param[1]);

        reader.log(5, "Connecting to QuickPass Reader on Port : " + cPort + " at " + cBaud + "bps...");
        int result = quickpassInitComm(cPort, cBaud, cCtrlID, 0);
        reader.log(9, "Jni", "quickpassInitComm : " + result);
        // Opening the port counts as housekeeping, so the first quickpassSetPara(1) is due a full
        // interval after connecting.
        lastHouseKeeping = VM.upMillis();

        if (result != 0) {
          reader.log(6, CardError.getMessage(result));
          throw new CardReaderException(reader.id, reader.devType, CardType.UNION_QUICKPASS, result);
        }
      }

      reader.log(7, "Time Ver...");
      // This result is only logged; getReaderInfo calls quickpassTimeVer again and throws if that
      // call fails.
      int result = quickpassTimeVer();
      reader.log(9, "Jni", "quickpassTimeVer : " + result);

      reader.log(7, "Reading reader info...");
      getReaderInfo(true);

      reader.errorBefore = false;
    } catch (CardReaderException cre) {
      // Only a CardReaderException marks the reader as in error, which makes the alive task check
      // again at once instead of waiting a full interval.
      reader.errorBefore = true;
      throw cre;
    } finally {
      // Runs even when init fails, so the alive-detect loop always starts and can recover the
      // reader later; the first run is scheduled 500 ms ahead.
      task = new SubTask();
      task.changeTask(TaskType.ALIVE_DETECT, null, null);
      reader.timer.schedule(task, 500);
    }
  }

  @Override
  public void close() throws CardReaderException {
    // Switching to CLOSE first makes runTask return on its next loop, so the task thread stops
    // using the port before it is closed.
    task.changeTask(TaskType.CLOSE, null, null);

    int result = quickpassPortClose();
    reader.log(9, "Jni", "quickpassPortClose : " + result);

    if (result != 0) {
      throw new CardReaderException(reader.id, reader.devType, CardType.UNION_QUICKPASS, result);
    }
  }

  @Override
  public void startPoll(CardInfo targetCard) {
    task.changeTask(TaskType.POLL, targetCard, null);
  }

  @Override
  public void stopPoll() {
    task.changeTask(TaskType.ALIVE_DETECT, null, null);
  }

  @Override
  public void startPaid(CardInfo targetCard, BigDecimal amount) {
    task.changeTask(TaskType.PAYMENT, targetCard, amount);
  }

  @Override
  public void stopPaid() {
    task.changeTask(TaskType.ALIVE_DETECT, null, null);
  }

  @Override
  public File[] dayEndJob() {
    return null;
  }

  /**
   * Reports ALIVE_DETECT until init() has created the task.
   */
  @Override
  public TaskType getTaskType() {
    if (null != task) {
      return task.type;
    }
    else {
      return TaskType.ALIVE_DETECT;
    }
  }

  // ****************************************** Task Thread ******************************************
  private class SubTask extends TimerThread implements Watchable {
    private CardInfo targetCard;

    private QuickPass targetQuickPass = null;

    private MifareCard targetMifare = null;

    /**
     * Read by the loop in runTask on every pass and written by changeTask from other threads.
     */
    private TaskType type = TaskType.NULL;

    private BigDecimal amount;

    SubTask() {
      super("QuickPassSubTask", 6);
    }

    /**
     * A second ALIVE_DETECT request is ignored so the alive check already waiting is not
     * interrupted and restarted. Any other request clears both targets, then sets whichever ones
     * the given CardInfo contains; a card holding both types sets both, and a null card leaves
     * both null, which means "accept any card".
     */
    protected synchronized void changeTask(TaskType type, CardInfo targetCard, BigDecimal amount) {
      if (TaskType.ALIVE_DETECT == this.type && this.type == type) {
        return;
      }
      else {
        if (TaskType.PAYMENT == type) {
          useRetryDeduct = false;
        }

        targetQuickPass = null;
        targetMifare = null;

        this.type = type;
        this.amount = amount;
        this.targetCard = targetCard;

        if (null != targetCard) {
          if (targetCard.contains(CardType.MIFARE)) {
            targetMifare = targetCard.getMifareCard();
          }

          if (targetCard.contains(CardType.UNION_QUICKPASS)) {
            targetQuickPass = targetCard.getQuickPass();
          }
        }

        interrupt();
      }
    }

    @Override
    public String getGroup() {
      return "Card Reader SubTask";
    }

    @Override
    public boolean isWatchEnded() {
      return getState() == TimerThread.State.TERMINATED;
    }

    @Override
    public int replyRefreshRate() {
      // Alive detection runs slowly, so watchers refresh less often than during poll or payment.
      return TaskType.ALIVE_DETECT == type ? 1000 : 100;
    }

    /**
     * Alive detection task.
     */
    private boolean aliveTask() {
      // if already in error status, check immediately, otherwise, sleep for period.
      if (reader.errorBefore || sleep(reader.aliveCheckInterval * 1000)) {
        // Only runs if the reader is already in error or the full alive-check interval slept
        // without sleep() returning false; otherwise false is returned and runTask skips
        // housekeeping for that pass.
        int result = quickpassCheckAlive();
        reader.log(9, "Jni", "quickpassCheckAlive : " + result);

        if (result != 100032) {
          reader.log(7, type, "Alive Check Result : " + result);
        }

        // These codes count as healthy: the first healthy result after an error fires a NORMAL
        // event and clears the error flag, and other healthy results do nothing.
        if (result < 100000 || result == 100032 || result == 101803 || result == 101804) {
          if (reader.errorBefore) {
            CardReader.fireCardActionEvent(new CardEvent(reader, type, CardEventType.NORMAL, CardType.UNION_QUICKPASS, targetCard));
            reader.errorBefore = false;
          }
        }
        else if (result == 100016) {
          if (!reader.errorBefore) {
            CardReader.fireCardActionEvent(new CardEvent(reader, type, result, CardType.UNION_QUICKPASS, targetCard));
            reader.errorBefore = true;
          }
        }
        else if (result <= 100010) {
          if (!reader.errorBefore) {
            CardReader.fireCardActionEvent(new CardEvent(reader, type, result, CardType.UNION_QUICKPASS, targetCard));
            reader.errorBefore = true;
          }

          try {
            reader.log(9, "Jni", "quickpassPortClose : " + quickpassPortClose());
          } catch (Exception e) {
          }

          try {
            reader.log(9, "Jni", "quickpassInitComm : " + quickpassInitComm(cPort, cBaud, cCtrlID, 0));
          } catch (Exception e) {
          }

          sleep(200);
        }

        return true;
      }
      else {
        return false;
      }
    }

    /**
     * Polling task.
     */
    private boolean pollTask() {
      try {
        errorCard = null;

        // Uses a timeout of 10 on each poll; the task loop repeats this call until a card is
        // accepted or the task changes.
        Card polledCard = instantPoll(targetQuickPass, targetMifare, 10, false);

        if (null == targetCard) {
          targetCard = new CardInfo();
        }

        // A new CardInfo is created when polling for any card, so the event always carries a card
        // holder.
        targetCard.addCard(polledCard);
        CardEvent event = new CardEvent(reader, type, CardEventType.POLLED, polledCard.getCardType(), targetCard);

        // The task is set to NULL before the event fires, so a listener that starts a new poll or
        // payment inside its handler is not overwritten afterwards; the event keeps its own
        // reference to targetCard even though changeTask clears the field.
        changeTask(TaskType.NULL, null, null);

        CardReader.fireCardActionEvent(event);
        return true;
      } catch (CardReaderException cre) {
        // 100032 is handled like a healthy result: clear any error state and poll again after 50
        // ms.
        if (cre.getErrorCode() == 100032) {
          if (reader.errorBefore) {
            CardReader.fireCardActionEvent(new CardEvent(reader, type, CardEventType.NORMAL, CardType.UNION_QUICKPASS, targetCard));
            reader.errorBefore = false;
          }

          if (!sleep(50)) {
            return false;
          }
        }
        else if (cre.getErrorCode() < 100000 || cre.getErrorCode() > 100010) {
          CardEvent event;

          if (null != errorCard) {
            CardInfo dummyCard = new CardInfo();
            dummyCard.addCard(errorCard);

            event = new CardEvent(reader, type, cre.getErrorCode(), errorCard.getCardType(), dummyCard);
          }
          else {
            CardInfo dummyCard;

            if (null != targetCard) {
              dummyCard = targetCard;
            }
            else {
              dummyCard = null;
            }

            event = new CardEvent(reader, type, cre.getErrorCode(), CardType.UNION_QUICKPASS, dummyCard);
          }

          CardReader.fireCardActionEvent(event);

          if (!sleep(3000)) {
            return false;
          }
        }
        else {
          // error
          if (!reader.errorBefore) {
            CardReader.fireCardActionEvent(new CardEvent(reader, type, cre.getErrorCode(), CardType.UNION_QUICKPASS, targetCard));
            reader.errorBefore = true;
          }

          try {
            reader.log(9, "Jni", "quickpassPortClose : " + quickpassPortClose());
          } catch (Exception e) {
          }

          try {
            reader.log(9, "Jni", "quickpassInitComm : " + quickpassInitComm(cPort, cBaud, cCtrlID, 0));
          } catch (Exception e) {
          }
        }
        return true;
      }
    }

    /**
     * Payment task.
     */
    private boolean payTask() {
      try {
        errorCard = null;

        // On the retry path this reuses targetQuickPass without polling again, so errorCard stays
        // null for this attempt.
        Card paidCard = instantPayment(amount, targetQuickPass);

        if (null == targetCard) {
          targetCard = new CardInfo();
        }

        targetCard.addCard(paidCard);
        CardEvent event = new CardEvent(reader, type, CardEventType.PAID, paidCard.getCardType(), targetCard);

        changeTask(TaskType.NULL, null, null);

        CardReader.fireCardActionEvent(event);
        return true;
      } catch (CardReaderException cre) {
        if (cre.getErrorCode() == 100032) {
          if (reader.errorBefore) {
            CardReader.fireCardActionEvent(new CardEvent(reader, type, CardEventType.NORMAL, CardType.UNION_QUICKPASS, targetCard));
            reader.errorBefore = false;
          }

          if (!sleep(50)) {
            return false;
          }
        }
        else if (cre.getErrorCode() < 100000 || cre.getErrorCode() > 100010) {
          // 100022 keeps the task in PAYMENT but switches the next attempt to
          // quickpassRetryDeduct. When the failed card was a QuickPass, it becomes the target, so
          // the retry goes to the same card even if the payment was started without one.
          if (cre.getErrorCode() == 100022) {
            if (null != errorCard && errorCard instanceof QuickPass) {
              targetQuickPass = (QuickPass) errorCard;
            }

            useRetryDeduct = true;

            if (null != errorCard) {
              CardReader.fireCardActionEvent(new CardEvent(reader, type, cre.getErrorCode(), errorCard.getCardType(), targetCard));
            }
            else {
              CardReader.fireCardActionEvent(new CardEvent(reader, type, cre.getErrorCode(), CardType.UNION_QUICKPASS, targetCard));
            }

            if (!sleep(3000)) {
              return false;
            }
          }
          else {
            CardEvent event;

            if (null != errorCard) {
              CardInfo dummyCard = new CardInfo();
              dummyCard.addCard(errorCard);

              event = new CardEvent(reader, type, cre.getErrorCode(), errorCard.getCardType(), dummyCard);
            }
            else {
              CardInfo dummyCard;

              if (null != targetCard) {
                dummyCard = targetCard;
              }
              else {
                dummyCard = null;
              }

              event = new CardEvent(reader, type, cre.getErrorCode(), CardType.UNION_QUICKPASS, dummyCard);
            }

            CardReader.fireCardActionEvent(event);

            if (!sleep(3000)) {
              return false;
            }
          }
        }
        else {
          // error
          if (!reader.errorBefore) {
            CardReader.fireCardActionEvent(new CardEvent(reader, type, cre.getErrorCode(), CardType.UNION_QUICKPASS, targetCard));
            reader.errorBefore = true;
          }

          try {
            reader.log(9, "Jni", "quickpassPortClose : " + quickpassPortClose());
          } catch (Exception e) {
          }

          try {
            reader.log(9, "Jni", "quickpassInitComm : " + quickpassInitComm(cPort, cBaud, cCtrlID, 0));
          } catch (Exception e) {
          }
        }
        return true;
      }
    }

    /**
     * HouseKeeping, just supplement the reader.
     */
    private boolean houseKeepingTask() {
      // Housekeeping runs only when the reader is healthy and more than houseKeepInterval ms have
      // passed since the last success.
      if (!reader.errorBefore && lastHouseKeeping + houseKeepInterval < VM.upMillis()) {
        int result = quickpassSetPara(1);

        reader.log(9, "Jni", "quickpassSetPara(1) : " + result);

        if (result == 0) {
          lastHouseKeeping = VM.upMillis();
          reader.log(1, type, "HouseKeeping completed at " + VM.toString(lastHouseKeeping));
        }
        else {
          reader.log(4, type, "HouseKeeping failed, result : " + result);

          // Roll back 15 minutes for the next time trying.
          if (houseKeepInterval - (15 * 60 * 1000) > 0) {
            lastHouseKeeping = VM.upMillis() - (houseKeepInterval - (15 * 60 * 1000));
          }
        }
      }
      else if (reader.errorBefore) {
        reader.log(6, type, "Reader in error , skip HouseKeeping");
        // Returns before the reader-info refresh, so a reader in error is not queried.
        return sleep(100);
      }

      // refresh reader info to detect a reader change
      try {
        // Runs after every completed alive check, whether or not housekeeping was due; a failure
        // here is ignored and the next cycle tries again.
        getReaderInfo(false);
      } catch (Exception cre) {
        ;
      }

      return true;
    }

    /**
     * No Task.
     */
    private boolean noTask() {
      // Idle state after a successful poll or payment, kept until a caller picks a new task.
      return sleep(500);
    }

    /**
     * Main Core execution.
     */
    @Override
    public void runTask() {
      TaskType lastType = TaskType.INIT;

      // Each pass runs one step of the current job and then checks type again, so a change made by
      // changeTask is seen on the next pass; only CLOSE or leaving the EXECUTING state ends the
      // loop.
      while (State.EXECUTING.equals(getState())) {
        if (lastType != type) {
          reader.log(5, lastType, "Task Type " + lastType + " -> " + type);
          lastType = type;
        }

        switch (type) {
        case ALIVE_DETECT:
          if (aliveTask()) {
            houseKeepingTask();
          }
          break;

        case POLL:
          pollTask();
          break;

        case PAYMENT:
          payTask();
          break;

        case NULL:
          noTask();
          break;

        case CLOSE:
          return;
        }
      }
    }
  }

  // ****************************************** Others ******************************************

  @Override
  public String getGroup() {
    return "Card Reader";
  }

  @Override
  public boolean isWatchEnded() {
    return null == task || task.getState() == TimerThread.State.TERMINATED;
  }

  @Override
  public int replyRefreshRate() {
    return 1000;
  }

  // *******************************************************************************************
  // ****************************************** JNI API ******************************************
  // *******************************************************************************************
  /**
   * JNI function to read the full QuickPass Reader's information.
   * 
   * @throws CardReaderException
   */
  public String[] getReaderInfo(boolean firstTime) throws CardReaderException {
    // The status must be 0 before the data is fetched; any other value is thrown as the error
    // code.
    int result = quickpassTimeVer();
    reader.log(9, "Jni", "quickpassTimeVer : " + result);

    if (result != 0) {
      throw new CardReaderException(reader.id, reader.devType, CardType.UNION_QUICKPASS, result);
    }

    byte[] timeVerData = quickpassGetTimeVer();
    String timeVerString = "";

    // The text ends at the first byte 0 or 0x3C. If neither byte is found, timeVerString stays
    // empty and the call fails with 200010.
    for (int i = 0; i < timeVerData.length; i++) {
      if (timeVerData[i] == 0 || timeVerData[i] == 0x3C) {
        timeVerString = new String(timeVerData, 0, i);
        break;
      }
    }

    reader.log(9, "Jni", "quickpassGetTimeVer : " + timeVerString);

    if ("".equals(timeVerString)) {
      throw new CardReaderException(reader.id, reader.devType, CardType.UNION_QUICKPASS, 200010);
    }

    // Example: "ID1|T|a|b|V1" gives ["ID1", "T", "a", "b", "V1"], indexed like TIME_VER_FIELD.
    String[] readerInfo = timeVerString.split("\\|");

    // On later calls fields are compared by position. Changes at index 1 are ignored. A change at
    // index 0 means a different reader, so the old ID is saved in reader.prevFactID and event
    // 200008 is fired. Changes at other positions are only logged.
    if (!firstTime && null != previousInfo) {
      for (int i = 0; i < previousInfo.length; i++) {
        if (!previousInfo[i].equals(readerInfo[i])) {
          if (i == 1) {
            continue;
          }
          else if (i == 0) {
            reader.prevFactID = previousInfo[0];

            reader.log(1, TIME_VER_FIELD[0] + " changed " + previousInfo[0] + " --> " + readerInfo[0]);
            CardReader.fireCardActionEvent(new CardEvent(reader, getTaskType(), 200008,
                CardType.UNION_QUICKPASS, null));
          }
          else {
            reader.log(3, TIME_VER_FIELD[i] + " changed " + previousInfo[i] + " --> " + readerInfo[i]);
          }
        }
      }
    }
    else {
      reader.log(7, "------------------------------------------------");

      // The first read, or any read with no saved copy, prints every field except the ID and
      // positions 2 and 3, with labels padded to the longest label, and then logs the ID as
      // connected.
      for (int i = 1; i < readerInfo.length; i++) {
        if (i == 2 || i == 3) {
          continue;
        }

        reader.log(7, StringTool.adjustLength(TIME_VER_FIELD[i], TIME_VER_FIELD_MAX_LENGTH, "head", " ") + " : " + readerInfo[i]);
      }

      reader.log(7, "------------------------------------------------");
      reader.log(1, TIME_VER_FIELD[0] + " : " + readerInfo[0] + " connected");
    }

    // Saved on every successful call, so the next comparison uses the latest values.
    previousInfo = readerInfo;
    reader.factID = readerInfo[0];

    return readerInfo;
  }

  /**
   * JNI function to poll any possible QuickPass card.
   * 
   * @param fromPayment
   *          Polled card to be payed in one step
   * @return The actual card object related.
   * @throws CardReaderException
   */
  public Card instantPoll(QuickPass targetQuickPass, MifareCard targetMifare, int timeout, boolean fromPayment) throws CardReaderException {
    Card readCard;

    int result = quickpassPoll(0, timeout);
    reader.log(9, "Jni", "quickpassPoll(0) : " + result);

    // A result of 100000 or less, or 101805, means a card was read. 101805 is parsed as a Mifare
    // card from the text; any other result is parsed as a QuickPass from the raw bytes together
    // with the result. Either card is also stored in errorCard, so a later rejection can still
    // report it.
    if (result <= 100000 || result == 101805) {
      byte[] pollData = quickpassGetPoll();

      String pollDataString = "";
      for (int i = 0; i < pollData.length; i++) {
        if (pollData[i] == 0 || pollData[i] == 0x3C) {
          pollDataString = new String(pollData, 0, i);
          break;
        }
      }

      if (DebugItem.CARD.accept(9)) {
        reader.log(9, "Jni", "quickpassGetPoll : " + pollDataString);
      }

      // A parse failure becomes error 300001 for the card type that was tried.
      if (result == 101805) {
        try {
          readCard = (errorCard = new MifareCard(pollDataString, reader.devType));
        } catch (Exception e) {
          throw new CardReaderException(reader.id, reader.devType, CardType.MIFARE, 300001);
        }
      }
      else {
        try {
          readCard = (errorCard = new QuickPass(pollData, result, reader.devType));
        } catch (Exception e) {
          throw new CardReaderException(reader.id, reader.devType, CardType.UNION_QUICKPASS, 300001);
        }
      }
    }
    else {
      // 100032 is thrown without reading poll data. For results above 100010 the data is still
      // read and parsed into errorCard if possible. Results from 100001 to 100010 are thrown with
      // errorCard left null.
      if (100032 == result) {
        throw new CardReaderException(reader.id, reader.devType, CardType.UNION_QUICKPASS, result);
      }
      else if (result > 100010) {
        byte[] pollData = quickpassGetPoll();

        if (DebugItem.CARD.accept(9)) {
          String pollDataString = "";
          for (int i = 0; i < pollData.length; i++) {
            if (pollData[i] == 0 || pollData[i] == 0x3C) {
              pollDataString = new String(pollData, 0, i);
              break;
            }
          }
          reader.log(9, "Jni", "quickpassGetPoll : " + pollDataString);
        }

        try {
          errorCard = new QuickPass(pollData, result, reader.devType);
        } catch (Exception e) {
        }
      }

      throw new CardReaderException(reader.id, reader.devType, CardType.UNION_QUICKPASS, result);
    }

    // With no target, any card whose type is in pollTheseType is returned; other types fail with
    // 100024.
    if (null == targetQuickPass && null == targetMifare) {
      if (reader.pollTheseType.contains(readCard.getCardType())) {
        return readCard;
      }
      else {
        throw new CardReaderException(reader.id, reader.devType, readCard.getCardType(), 100024);
      }
    }

    switch (readCard.getCardType()) {
    case UNION_QUICKPASS:
      if (!reader.pollTheseType.contains(CardType.UNION_QUICKPASS)) {
        throw new CardReaderException(reader.id, reader.devType, CardType.UNION_QUICKPASS, 100024);
      }

      // When a Mifare card is the only target, a QuickPass read is a mismatch (100017). Otherwise
      // the text IDs must match. On a match, the caller's own target object is updated with the
      // poll result and returned instead of the new object.
      if (null == targetQuickPass && null != targetMifare) {
        reader.log(6, "Card " + readCard.getTextID() + " not matched with the searching one : " + targetMifare.getTextID());
        throw new CardReaderException(reader.id, reader.devType, CardType.MIFARE, 100017);
      }
      else if (!targetQuickPass.getTextID().equals(readCard.getTextID())) {
        reader.log(6, "Card " + readCard.getTextID() + " not matched with the searching one : " + targetQuickPass.getTextID());
        throw new CardReaderException(reader.id, reader.devType, CardType.UNION_QUICKPASS, 100017);
      }

      targetQuickPass.updateRV(result);
      return targetQuickPass;

    case MIFARE:
      if (!reader.pollTheseType.contains(CardType.MIFARE)) {
        throw new CardReaderException(reader.id, reader.devType, CardType.MIFARE, 100024);
      }

      // Mifare cards are matched by hex ID, and the stored target is returned on a match.
      if (null == targetMifare && null != targetQuickPass) {
        reader.log(6, "Card " + readCard.getTextID() + " not matched with the searching one : " + targetQuickPass.getTextID());
        throw new CardReaderException(reader.id, reader.devType, CardType.UNION_QUICKPASS, 100017);
      }
      else if (!targetMifare.getHexID().equals(((MifareCard) readCard).getHexID())) {
        reader.log(6, "Card " + readCard.getTextID() + " not matched with the searching one : " + targetMifare.getTextID());
        throw new CardReaderException(reader.id, reader.devType, CardType.MIFARE, 100017);
      }

      return targetMifare;

    default:
      throw new CardReaderException(reader.id, reader.devType, CardType.UNION_QUICKPASS, 100024);
    }
  }

  /**
   * QuickPass Payment function, this function will call {@link #instantPoll}.
   * 
   * @param cartAmount
   *          The amount to pay.
   * @throws CardReaderException
   */
  public Card instantPayment(BigDecimal cartAmount, QuickPass targetQuickPass) throws CardReaderException {
    // Amounts are sent as tenths and must fit in a short. Example: 12.34 becomes 123.4 and is
    // truncated to 123 by intValue(). 3276.8 gives 32768 and is rejected with 300003.
    if (cartAmount.multiply(new BigDecimal(10)).intValue() > Short.MAX_VALUE) {
      throw new CardReaderException(reader.id, reader.devType, CardType.UNION_QUICKPASS, 300003);
    }

    cartAmount = cartAmount.multiply(new BigDecimal(10));

    Card readCard;

    if (!useRetryDeduct) {
      readCard = instantPoll(targetQuickPass, null, 10, true);
    }
    else {
      readCard = targetQuickPass;
    }

    // A card seen again within reader's blocking period is refused with 300002 before any
    // deduction is made.
    if (null != readCard && !reader.checkThisIDPayable(readCard.getTextID())) {
      // Card is still within its payment blocking period.
      throw new CardReaderException(reader.id, reader.devType, readCard.getCardType(), 300002);
    }

    int result;

    if (!useRetryDeduct) {
      result = quickpassDeduct(cartAmount.intValue());
      reader.log(9, "Jni", "quickpassDeduct : " + result);
    }
    else {
      result = quickpassRetryDeduct();
      reader.log(9, "Jni", "quickpassRetryDeduct : " + result);
    }

    // Any result above 100000 fails the payment with useRetryDeduct unchanged, so after 100022
    // payTask can still choose the retry path.
    if (result > 100000) {
      throw new CardReaderException(reader.id, reader.devType, null != readCard ? readCard.getCardType() : CardType.UNION_QUICKPASS, result);
    }

    useRetryDeduct = false;

    if (null != readCard && readCard instanceof QuickPass) {
      ((QuickPass) readCard).updateRV(result); // Update remaining value.
    }

    // The deduct data is cut at the first 0 byte only and is used only for logging.
    byte[] deductData = quickpassGetDeduct();

    String deductDataString = "";
    for (int i = 0; i < deductData.length; i++) {
      if (deductData[i] == 0) {
        deductDataString = new String(deductData, 0, i);
        break;
      }
    }

    reader.log(9, "Jni", "quickpassGetDeduct : " + deductDataString);
    return readCard;
  }

  /**
   * Generates qpconfig.ini and creates the log and transaction folders.
   * 
   * @throws IOException
   */
  public static void genMPIni(String deviceNo, int readTimeout, int totalTimeout, String qpLog, String qpTrans) throws IOException {
    // Lines end with CRLF, and each folder path ends with a backslash.
    String content = "";

    content += "device_no = " + deviceNo + "\r\n";
    content += "readcom_timeout = " + readTimeout + "\r\n";
    content += "total_readcom_timeout = " + totalTimeout + "\r\n";

    // A non-null argument replaces the shared CardReaderPath entries; qpLog holds two subfolders,
    // "qplog" and "qpdkshlog".
    if (null != qpLog) {
      CardReaderPath.QUICKPASS_QPLOG = new File(qpLog, "qplog");
      CardReaderPath.QUICKPASS_DKSHLOG = new File(qpLog, "qpdkshlog");
    }

    if (null != qpTrans) {
      CardReaderPath.QUICKPASS_TRANS = new File(qpTrans);
    }

    content += "qppurchase_folder = " + CardReaderPath.QUICKPASS_TRANS.getAbsolutePath() + "\\" + "\r\n";
    content += "qplog_folder = " + CardReaderPath.QUICKPASS_QPLOG.getAbsolutePath() + "\\" + "\r\n";
    content += "dkshlog_folder = " + CardReaderPath.QUICKPASS_DKSHLOG.getAbsolutePath() + "\\" + "\r\n";

    Debug.setLog(DebugItem.CARD, 5, "Generating qpconfig.ini ...");

    // Written to the working directory and overwrites any existing qpconfig.ini.
    FileOperation.writeFile(new File("qpconfig.ini"), content);

    // mkdirs returns true only when it creates the folder, so existing folders are not logged.
    if (CardReaderPath.QUICKPASS_QPLOG.mkdirs()) {
      Debug.setLog(DebugItem.CARD, 6, "Folder : " + CardReaderPath.QUICKPASS_QPLOG + " created");
    }

    if (CardReaderPath.QUICKPASS_DKSHLOG.mkdirs()) {
      Debug.setLog(DebugItem.CARD, 6, "Folder : " + CardReaderPath.QUICKPASS_DKSHLOG + " created");
    }

    if (CardReaderPath.QUICKPASS_TRANS.mkdirs()) {
      Debug.setLog(DebugItem.CARD, 6, "Folder : " + CardReaderPath.QUICKPASS_TRANS + " created");
    }
  }

  // *******************************************************************************************
  // ****************************************** Testing ******************************************
  // *******************************************************************************************
  public static void main(String[] args) {
    try {

      // The static initializer has already run by the time main starts, because main belongs to
      // this class. The native print call then checks that the library works.
      System.out.println("Load library completed.");
      quickpassPrint("Print Message via JniQuickPass.");

      System.exit(0);
    } catch (Exception e) {
      System.err.print(e);
    }
  }
}
