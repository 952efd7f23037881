package dksh.io;
import dksh.card.CardReader;
import dksh.card.CardReaderListener;
import dksh.card.TaskType;
import dksh.card.TicketDrivingDevice;
import dksh.card.TicketReadingDevice;
import dksh.dataport.DataPortListener;
import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.devmon.CountLogger;
import dksh.devmon.DeviceMonitorListener;
import dksh.devmon.Monitorable;
import dksh.fieldnet.FieldNetListener;
import dksh.sound.SystemSound;
import dksh.util.StringTool;
import dksh.util.VM;
import dksh.util.Watchable;
import java.util.ArrayList;

public class IOBoard
    implements DataPortListener, TicketDrivingDevice, CardReaderListener, FieldNetListener, Watchable, Monitorable, DeviceMonitorListener {
  
  /** The debug instance */
  protected final Debug debug = new Debug(DebugItem.IOBOARD);
  
  // The commands waiting to be sent
  private final ArrayList<IOControlCommand> bufferedCmd = new ArrayList<>();
  
  // The Rx command
  private final ArrayList<IOControlCommand> receivedCmd = new ArrayList<>();
  
  // The last received status text for comparison
  private String lastdataB = "";
  
  // The Rx status, decoded from data bytes 2 and 3
  private boolean[] newStatus = new boolean[]{false,false,false,false,false,false,false,false,false,false,false,false,false,false,false,false};
  
  // The Rx indicator
  private boolean[] ledState = new boolean[]{true,true,true}; // Button / Receipt / Reader
  private boolean motorWorking = true;
  private boolean motorOffSent = false;
  private int vehicleCount = 0;
  private long lastDataReceived = VM.upMillis();
  private long lastAlertReceived = VM.upMillis();
  private long lastStatusRead = -1L; // -1 if not read yet

  private IOBoardLedMode[] ledBuffer = new IOBoardLedMode[]{IOBoardLedMode.NULL,IOBoardLedMode.NULL,IOBoardLedMode.NULL};  
  private long[] loopBouncingCount = new long[]{0,0,0};
  private long[] loopTriggeredCount = new long[]{0,0,0};
  private int remoteVehicleCount = 0; // vehicle count at remote side
  private int barrierControlSequence = 0; // sequence for barrier control commands
  private PassingVehicleData pvData = null;
  private boolean passingVehicleDataSaved = false;
  
  // The TxThread waiting for response
  private Thread echoWaitingThread = null;
  
  // Communication health monitoring
  private final Object txCheckLock = new Object();
  private int txEchoCheck = 0; // decremented on each echo, overflow safe
  private boolean errTx = false;
  private long errAck = -1;
  
  // The barrier driver instance
  private BarrierDriver barrierDriver = null;
  
  // The input mapping
  private IOBoardTriggerSource[] mapping = IOBoardTriggerSource.getFilteredEnum();
  private boolean[] invert = new boolean[mapping.length];
  
  private int version = 1; // firmware version
  protected CardReader readingDevice = null;
  private boolean beamEnable = false; // set after a ticket is reported inserted
  TaskType motorTask = TaskType.ALIVE_DETECT;
  int ticketScrollRetry = 0;
  int ticketHoldResult = -1;
  int ticketEjectResult = -1;
  int ticketCaptureResult = -1;
  int motorQueryMode = -1;
  int motorQueryStep = -1;
  int motorSpeedRef = -1;
  private long ticketModeSwitchTime = -1L;
  private IOControlMonitor monitor = null;
  private CountLogger commChannelErrorLogger;
  private CountLogger vehicleCountLogger;

  /**
   * Handles one decoded frame from the board: updates communication health, applies the command's
   * effect to local state, and wakes the thread waiting for an echo when the frame acknowledges a
   * sent command. A null command is ignored, and the monitor's Rx indicator is always cleared
   * again in the finally block.
   */
  private void processReceivedResponse(IOControlCommand cmd, String cmdStr) {
  try {
    if (null == cmd)
      return;
    
    if (null != monitor) {
      monitor.setRx(true);
      monitor.setCommNormal(1);
    }
    boolean notifyEcho = false;
    switch (cmd.getType()) {
    case COMMAND_TYPE : {
      synchronized(txCheckLock) {
        // Guarded so repeated echoes without matching sends cannot wrap the counter from
        // Integer.MIN_VALUE to Integer.MAX_VALUE.
        if (txEchoCheck > Integer.MIN_VALUE)
          txEchoCheck--;
      }
      lastDataReceived = VM.upMillis();
      errTx = false;
      
      // Only frames of COMMAND_TYPE wake the waiting sender by default; individual cases below
      // switch this off again for replies that are not echoes.
      notifyEcho = true;
      if (null != monitor)
        monitor.setCommNormal(0);
      
      break;
    }
    case ALERT_TYPE : {
      lastAlertReceived = VM.upMillis();
      break;
    }
    default :
      break;
    }
    
    // Default level for the summary log after the switch; cases that log on their own set it to -1
    // so the frame is not logged twice.
    int debugLevel = 8;
    
    // Format the data bytes as hex for logging
    String cmdDataStr = cmdStr;
    // Keeps the first two characters and the last one as they are and shows each character between
    // them as hex, e.g. a five-character frame becomes two characters, three <hex> groups and the
    // last character.
    if (cmdStr.length() > 3) {
      cmdDataStr = "" + cmdStr.charAt(0) + cmdStr.charAt(1);
      for (int i=2; i<cmdStr.length()-1; i++)
        cmdDataStr = cmdDataStr + "<" + StringTool.getHexString(cmdStr.charAt(i)) + ">";
      cmdDataStr = cmdDataStr + "" + cmdStr.charAt(cmdStr.length()-1);
    }
    
  switch (cmd) {
  case READ_STATUS : {
    
    // A status frame needs at least five characters so that the data bytes at index 2 and 3 exist;
    // shorter frames are dropped before lastStatusRead is updated.
    if (cmdStr.length() < 5) { // invalid data
      debug.log(9, "Comm", "Rx", "Rece Data : " + cmdDataStr);
      return; // return immediately without error message
    }
    
    lastStatusRead = VM.upMillis();
    
    // The status mapping is as byte 2 and 3
    int dataH = (int)cmdStr.charAt(2);
    int dataL = (int)cmdStr.charAt(3);
    int j = 0;
    // The mask runs 128, 64, ..., 1, so newStatus[0] is the top bit of dataH and newStatus[8] the
    // top bit of dataL. An input is active when its bit is clear, or set when the input is
    // inverted; e.g. dataH 0x80 with invert[0] false gives newStatus[0] false.
    for (int i=128; i>0; i/=2) {
      // newStatus[0-7] from dataH, newStatus[8-15] from dataL, with inverted inputs
      newStatus[j] = (dataH & i) == (invert[j]?i:0);
      newStatus[8+j] = (dataL & i) == (invert[8+j]?i:0);
      j++;
    }
    
    if (DebugItem.IOBOARD.accept(8)) {
      // format the status array as text, inverted inputs marked with '
      String dataB = "";
      for (int i=0; i<newStatus.length; i++) {
        // Each new bit is prepended, so the text reads index 15 down to 0 from left to right, with
        // a space between the two bytes.
        if (newStatus[i])
          dataB = invert[i]?("1'"+dataB):("1"+dataB);
        else
          dataB = invert[i]?("0'"+dataB):("0"+dataB);
        if (i==7)
          dataB = " "+dataB;
      }
      
      // show status
      debug.log(9, "Comm", "Rx", "Rece Command : "+cmd+" ("+dataB+") ("+StringTool.getHexString(dataH)+" "+StringTool.getHexString(dataL)+")");
      if (!lastdataB.equals(dataB)) {
        // On the first status only, the previous value is shown as all zeros instead of an empty
        // string.
        if ("".equals(lastdataB))
          lastdataB="00000000 00000000";
        debug.log(8, "Input", "Check", "Status : "+lastdataB+" -> "+dataB);
        lastdataB = dataB;
      }
    }
    
    debugLevel = -1;
    // A status reply is not an echo of a sent command, so the waiting sender is not woken.
    notifyEcho = false;
      
    checkStatusChanges();
    
    break;
    }
  case RE_INIT : {
    if (! receivedCmd.contains(cmd))
      receivedCmd.add(cmd);
    // clear all variables
    resetVariables();
    debugLevel = 6;
    break;
    }
  case BUTTON_LED_ON : {
    ledState[0] = true;
    if (! receivedCmd.contains(cmd))
      receivedCmd.add(cmd);
    break;
    }
  case RECEIPT_LED_ON : {
    ledState[1] = true;
    if (! receivedCmd.contains(cmd))
      receivedCmd.add(cmd);
    break;
    }
  case READER_LED_ON : {
    ledState[2] = true;
    if (! receivedCmd.contains(cmd))
      receivedCmd.add(cmd);
    break;
    }
  case BUTTON_LED_OFF : {
    ledState[0] = false;
    if (! receivedCmd.contains(cmd))
      receivedCmd.add(cmd);
    break;
    }
  case RECEIPT_LED_OFF : {
    ledState[1] = false;
    if (! receivedCmd.contains(cmd))
      receivedCmd.add(cmd);
    break;
    }
  case READER_LED_OFF : {
    ledState[2] = false;
    if (! receivedCmd.contains(cmd))
      receivedCmd.add(cmd);
    break;
    }
  case LED_ALL_OFF : {
    ledState[0] = false;
    ledState[1] = false;
    ledState[2] = false;
    if (! receivedCmd.contains(cmd))
      receivedCmd.add(cmd);
    break;
    }
  case LED_MODE : {
    // An LED counts as lit for any buffered mode other than OFF or NULL.
    ledState[0] = ledBuffer[0]==IOBoardLedMode.OFF?false:ledBuffer[0]!=IOBoardLedMode.NULL;
    ledState[1] = ledBuffer[1]==IOBoardLedMode.OFF?false:ledBuffer[1]!=IOBoardLedMode.NULL;
    ledState[2] = ledBuffer[2]==IOBoardLedMode.OFF?false:ledBuffer[2]!=IOBoardLedMode.NULL;
    if (! receivedCmd.contains(cmd))
      receivedCmd.add(cmd);
    break;
    }
  case LED_RING_FLASH:
  case LED_ALT_FLASH : {
    ledState[0] = true;
    ledState[1] = true;
    ledState[2] = true;
    if (! receivedCmd.contains(cmd))
      receivedCmd.add(cmd);
    break;
  }
  case MOTOR_DIR :
  case MOTOR_DIR_CLR : {
    break; 
  }
  case TICKET_IDLE : {
    motorTask = TaskType.ALIVE_DETECT;
    ticketModeSwitchTime = VM.upMillis();
    if (! receivedCmd.contains(cmd))
      receivedCmd.add(cmd);
    break; 
  }
  case TICKET_POLL : {
    motorTask = TaskType.POLL;
    ticketModeSwitchTime = VM.upMillis();
    if (! receivedCmd.contains(cmd))
      receivedCmd.add(cmd);
    break; 
  }
  case TICKET_RESET : {
    motorTask = TaskType.ALIVE_DETECT;
    ticketModeSwitchTime = VM.upMillis();
    if (! receivedCmd.contains(cmd))
      receivedCmd.add(cmd);
    break; 
  }
  case TICKET_EJECT_DETECT : {
    motorTask = TaskType.EJECT;
    ticketModeSwitchTime = VM.upMillis();
    if (! receivedCmd.contains(cmd))
      receivedCmd.add(cmd);
    break; 
  }
  case TICKET_HOLD : {
    motorTask = TaskType.NULL;
    ticketModeSwitchTime = VM.upMillis();
    if (! receivedCmd.contains(cmd))
      receivedCmd.add(cmd);
    break; 
  }
  case TICKET_EJECT : {
    motorTask = TaskType.EJECT;
    ticketModeSwitchTime = VM.upMillis();
    if (! receivedCmd.contains(cmd))
      receivedCmd.add(cmd);
    break; 
  }
  case TICKET_CAPTURE : {
    motorTask = TaskType.CAPTURE;
    ticketModeSwitchTime = VM.upMillis();
    if (! receivedCmd.contains(cmd))
      receivedCmd.add(cmd);
    break; 
  }
  case TICKET_ACTION_SUCCESS : {
    debug.log(8, "Comm", "Rx", "Rece Command : "+cmd+" ("+cmdDataStr+")");
    // Success and failure reports carry no action code; they are matched to the last ticket mode
    // set by a TICKET_* reply through motorTask.
    switch (motorTask) {
      case NULL : {
        debug.log("Motor", "Alert", "Ticket hold action success");
        ticketHoldResult = 1;
        break;
      }
      case EJECT : {
        debug.log("Motor", "Alert", "Ticket eject action success");
        ticketEjectResult = 1;
        break;
      }
      case CAPTURE : {
        debug.log("Motor", "Alert", "Ticket capture action success");
        ticketCaptureResult = 1;
        break;
      }
      default : {
        debug.log("Motor", "Alert", "Ticket scroll action success");
      }
    }
    debugLevel = -1;
    break; 
  }
  case TICKET_ACTION_FAILED : {
    debug.log(8, "Comm", "Rx", "Rece Command : "+cmd+" ("+cmdDataStr+")");
    switch (motorTask) {
      case NULL : {
        debug.log(2, "Motor", "Alert", "Ticket hold action failed");
        ticketHoldResult = 0;
        break;
      }
      case EJECT : {
        debug.log(2, "Motor", "Alert", "Ticket eject action failed");
        ticketEjectResult = 0;
        break;
      }
      case CAPTURE : {
        debug.log(2, "Motor", "Alert", "Ticket capture action failed");
        ticketCaptureResult = 0;
        break;
      }
      default : {
        debug.log(2, "Motor", "Alert", "Ticket scroll action failed");
      }
    }
    // update status
    sendCmd(IOControlCommand.TICKET_QUERY);
    
    debugLevel = -1;
    break; 
  }
  case TICKET_INSERTED : {
    debug.log(8, "Comm", "Rx", "Rece Command : "+cmd+" ("+cmdDataStr+")");
    debug.log(3, "Motor", "Alert", "Ticket inserted, enable laser beam");
    if (null != readingDevice) {
      ((TicketReadingDevice) readingDevice.getDevice()).firePolling();
      beamEnable = true;
    }
    debugLevel = -1; // no more output
    break; 
  }
  case TICKET_TAKEN : {
    debug.log(8, "Comm", "Rx", "Rece Command : "+cmd+" ("+cmdDataStr+")");
    debug.log(3, "Motor", "Alert", "Ticket taken");
    if (null != readingDevice && ! ((TicketReadingDevice) readingDevice.getDevice()).isTicketTaken())
      ((TicketReadingDevice) readingDevice.getDevice()).fireTaken();
    debugLevel = -1;
    break; 
  }
  case TICKET_SCROLL_RETRY : {
    debug.log(8, "Comm", "Rx", "Rece Command : "+cmd+" ("+cmdDataStr+")");
    if (null != readingDevice) {
      ticketScrollRetry++;
      // Only a positive count is reported as a retry; a counter that is zero or below after the
      // increment is logged as track clearance.
      if (ticketScrollRetry > 0)
        ((TicketReadingDevice) readingDevice.getDevice()).fireRetried(ticketScrollRetry);
      else {
        debug.log("Motor", "Alert", "Ticket track clearance ok");
      }
    }
    debugLevel = -1;
    break; 
  }
  case TICKET_QUERY : {
    // Firmware version 3 packs mode into the high nibble and step into the low nibble of byte 2,
    // with the speed in byte 3; e.g. 0x23 gives mode 2, step 3. Other versions send mode and step
    // as whole bytes.
    if (version == 3) {
      debug.log(9, "Comm", "Rx", "Rece Command : "+cmd+" ("+cmdDataStr+")");
      motorQueryMode = ((int) cmdStr.charAt(2)) / 16;
      motorQueryStep = ((int) cmdStr.charAt(2)) % 16;
      motorSpeedRef = (int) cmdStr.charAt(3);
      debug.log("Motor", "Reply","Ticket auto scroll at mode "+motorQueryMode+" step "+motorQueryStep+" , speed ref : "+motorSpeedRef);
      // For IOControlMonitor
      if (null != monitor)
        monitor.showMotorDetails(motorModeText(), motorQueryMode, motorQueryStep, motorSpeedRef);
    } else {
      debug.log(8, "Comm", "Rx", "Rece Command : "+cmd+" ("+cmdDataStr+")");
      motorQueryMode = (int) cmdStr.charAt(2);
      motorQueryStep = (int) cmdStr.charAt(3);
      debug.log("Motor", "Reply","Ticket auto scroll at mode "+motorQueryMode+" step "+motorQueryStep);
    }
    if (! receivedCmd.contains(cmd))
      receivedCmd.add(cmd);
    debugLevel = -1;
    break; 
  }
  case ARM_UP_PULSE : {
    if (null != monitor && monitor.isVisible())
      SystemSound.upBeep();
    if (! receivedCmd.contains(cmd))
      receivedCmd.add(cmd);
   break;
  }
  case ARM_DOWN_PULSE : {
    if (null != monitor && monitor.isVisible())
      SystemSound.downBeep();
    if (! receivedCmd.contains(cmd))
      receivedCmd.add(cmd);
   break;
  }
  case ARM_UP : {
    // The beep sounds only on the first unprocessed ARM_UP or ARM_DOWN, not on repeats, unlike the
    // pulse variants above.
    if (! receivedCmd.contains(cmd)) {
      receivedCmd.add(cmd);
      if (null != monitor && monitor.isVisible())
        SystemSound.upBeep();
    }
    break;
  }
  case ARM_DOWN : {
    if (! receivedCmd.contains(cmd)) {
      receivedCmd.add(cmd);
      if (null != monitor && monitor.isVisible())
        SystemSound.downBeep();
    }
    break;
  }
  case HEADER : 
  case TAIL : {
    // Frame delimiters are not replies and must not wake the sender.
    notifyEcho = false;
    break;
  }
  case MOTOR_ON : {
    motorWorking = true;
    if (! receivedCmd.contains(cmd))
      receivedCmd.add(cmd);
    break;
  }
  case MOTOR_OFF : {
    motorWorking = false;
    motorOffSent = false;
    if (! receivedCmd.contains(cmd))
      receivedCmd.add(cmd);
    break;
  }
  case INPUT_CHANGED : {
    debug.log(8, "Comm", "Rx", "Rece Command : "+cmd+" ("+cmdDataStr+")");
    // check the status
    debug.log(3, "Input", "Alert", "Input changed, reading status");
    sendCmd(IOControlCommand.READ_STATUS);
    debugLevel = -1;
    break;
  }
  case RESET_PASSING_VEHICLE_COUNT : {
    if (null != pvData) {
      pvData.lastCount = 0;
      // Integer.MIN_VALUE marks "no previous reading" so the next query is always taken as a new
      // sequence.
      pvData.lastSeq = Integer.MIN_VALUE;
      pvData.saveData();
      passingVehicleDataSaved = false;
    }
    break;
  }
  case QUERY_PASSING_VEHICLE_COUNT : {
    debug.log(8, "Comm", "Rx", "Rece Command : "+cmd+" ("+cmdDataStr+")");
    if (cmdStr.length() >= 6 && null != pvData) {
      if (! receivedCmd.contains(cmd))
        receivedCmd.add(cmd);
      // The count is a 16-bit big-endian value in bytes 3 and 4; e.g. 0x01 and 0x2C give 300. Byte
      // 2 is the sequence.
      int newPassingVehicleCount = ((int) cmdStr.charAt(3)) * 256 + (int) cmdStr.charAt(4);
      if (((int) cmdStr.charAt(2)) > pvData.lastSeq || pvData.lastSeq == Integer.MIN_VALUE) { // new sequence, or no previous reading
        int incPassingVehicleCount = newPassingVehicleCount - pvData.lastCount;
        // A drop in the count, such as after the board resets its counter, is not logged as a
        // negative increment; the new value still becomes the baseline.
        if (incPassingVehicleCount > 0) { // ignore non-positive increment
          // count up the counter
          debug.log(3, "Comm", "VehicleCount", "Passing vehicle increment : "+incPassingVehicleCount);
          if (null != vehicleCountLogger)
            vehicleCountLogger.incCount(0, incPassingVehicleCount);
        }
      }
      pvData.lastCount = newPassingVehicleCount;
      pvData.lastSeq = (int) cmdStr.charAt(2);
      // At 255 the sequence is reset to the sentinel, so the next reading, whatever its sequence
      // number, is accepted as new.
      if (pvData.lastSeq >= 255) // wrap the sequence
        pvData.lastSeq = Integer.MIN_VALUE;
      pvData.saveData();
    }
    debugLevel = -1;
    break;
  }
  case QUERY_VARIABLES : {
    debug.log(9, "Comm", "Rx", "Rece Command : "+cmd+" ("+cmdDataStr+")");
    // Byte 2 holds the remote count in the high nibble and the local count in the low nibble, so
    // each is limited to 0..15.
    remoteVehicleCount = ((int) cmdStr.charAt(2)) / 16;
    vehicleCount = ((int) cmdStr.charAt(2)) % 16;
    if (((int) cmdStr.charAt(3)) != barrierControlSequence) {
      // synchronize the sequence once detected difference
      synchronized(bufferedCmd) {
        // don't change sequence if new barrier command pending
        if (! (bufferedCmd.contains(IOControlCommand.BARRIER_UP_INC_VEHICLE_COUNT) || bufferedCmd.contains(IOControlCommand.BARRIER_UP_ONLY))) {
          int oldBarrierControlSequence = barrierControlSequence;
          barrierControlSequence = (int) cmdStr.charAt(3);
          debug.log(3, "Comm", "BCS", "Re-sync barrier control sequence : "+oldBarrierControlSequence+" -> "+barrierControlSequence);
        }
      }
    }
    debugLevel = -1;
    // This periodic reply is not an echo, so the sender is not woken.
    notifyEcho = false;
    if (null != monitor)
      monitor.vehicleCount(vehicleCount, remoteVehicleCount);
    break;
  }
  case AS_IN : {
    debug.log(8, "Comm", "Rx", "Rece Command : "+cmd+" ("+cmdDataStr+")");
    debug.log(3, "Loop", "Alert", "Entering AS");
    for (int i=0; i<mapping.length; i++) {
      // Only the first input mapped to AS is changed.
      if (mapping[i] == IOBoardTriggerSource.AS) {
        newStatus[i] = true;
        break;
      }
    }
    checkStatusChanges();
    debugLevel = -1;
    break;
  }
  case AS_OUT : {
    debug.log(8, "Comm", "Rx", "Rece Command : "+cmd+" ("+cmdDataStr+")");
    debug.log(3, "Loop", "Alert", "Leaving AS");
    for (int i=0; i<mapping.length; i++) {
      if (mapping[i] == IOBoardTriggerSource.AS) {
        newStatus[i] = false;
        break;
      }
    }
    checkStatusChanges();
    debugLevel = -1;
    break;
  }
  case AS_ENTER_DEBOUNCE : {
    debug.log(8, "Comm", "Rx", "Rece Command : "+cmd+" ("+cmdDataStr+")");
    debug.log(3, "Loop", "Alert", "Debouncing AS");
    loopBouncingCount[1]++;
    debugLevel = -1;
    break;
  }
  case COMMUNICATION_TIMEOUT : {
    debug.log(8, "Comm", "Rx", "Rece Command : "+cmd+" ("+cmdDataStr+")");
    if (! errTx) {
      errTx = true;
      debug.log(4, "Comm", "Conn", "I/O Board reported that no data received for a period , check [PC Tx > Board Rx]");
    }
    if (null != monitor)
      monitor.setCommFailure(0);
    if (null != commChannelErrorLogger)
      commChannelErrorLogger.incCount(0, 1.0);
    debugLevel = -1;
    break;
  }
  case ARRIVAL_ACK_TIMEOUT : {
    debug.log(8, "Comm", "Rx", "Rece Command : "+cmd+" ("+cmdDataStr+")");
    // The warning and the monitor update happen only when at least 3000 ms have passed since the
    // previous ack timeout, while the alert is still cleared and counted every time.
    if (errAck + 3000 < VM.upMillis()) {
      debug.log(4, "Comm", "Conn", "I/O Board reported that no toggle signal for alert ack , check [PC DTR > Board PCT]");
      if (null != monitor)
        monitor.setCommFailure(2);
    }
    // clear the alert on the board
    sendCmd(IOControlCommand.CLEAR_ALERT);
    errAck = VM.upMillis();
    if (null != commChannelErrorLogger)
      commChannelErrorLogger.incCount(2, 1.0);
    debugLevel = -1;
    break;
  }
  case REMOTE_AS_IN : {
    debug.log(8, "Comm", "Rx", "Rece Command : "+cmd+" ("+cmdDataStr+")");
    debug.log(3, "Loop", "Alert", "Entering AS for Remote Side");
    loopTriggeredCount[1]++;
    debugLevel = -1;
    break;
  }
  case REMOTE_AS_OUT : {
    debug.log(8, "Comm", "Rx", "Rece Command : "+cmd+" ("+cmdDataStr+")");
    debug.log(3, "Loop", "Alert", "Leaving AS for Remote Side");
    loopTriggeredCount[1]++;
    loopBouncingCount[1]++;
    debugLevel = -1; // no more output
    break;
  }
  case BARRIER_DOWN_SENT : {
    debug.log(8, "Comm", "Rx", "Rece Command : "+cmd+" ("+cmdDataStr+")");
    debug.log(3, "Barrier", "Auto", "Barrier Down Sent");
    // barrierDriver is dereferenced without a null check, so it must be set before the board can
    // report barrier sends.
    barrierDriver.armDownSignalCalling();
    barrierDriver.armDownSignalSuccess();
    restoreOtherSidePresent("ArmDown sent");
    // stop the arm up too long count when the barrier has no end up / end down trigger
    if (! (barrierDriver.hasEndUpTrigger() || barrierDriver.hasEndDownTrigger()))
      stopCountArmUpTooLong("ArmDown sent for Barrier without EP and ED trigger");
    if (null != monitor && monitor.isVisible())
      SystemSound.downBeep();
    debugLevel = -1;
    break;
  }
  case BARRIER_UP_SENT : {
    debug.log(8, "Comm", "Rx", "Rece Command : "+cmd+" ("+cmdDataStr+")");
    debug.log(3, "Barrier", "Auto", "Barrier Up Sent");
    barrierDriver.armUpSignalCalling();
    barrierDriver.armUpSignalSuccess();
    startCountArmUpTooLong("ArmUp sent");
    if (null != monitor && monitor.isVisible())
      SystemSound.upBeep();
    debugLevel = -1;
    break;
  }
  case BARRIER_UP_INC_VEHICLE_COUNT:
  case BARRIER_UP_ONLY : {
    // Frames shorter than five characters are dropped without logging and without any
    // acknowledgement.
    if (cmdStr.length() >= 5) { // don't process when insufficient data length
      debug.log(8, "Comm", "Rx", "Rece Command : "+cmd+" ("+cmdDataStr+")");
      remoteVehicleCount = (int) (cmdStr.charAt(2) / 16);
      vehicleCount = (int) (cmdStr.charAt(2) % 16);
      // A matching sequence counts as the echo of the queued command. Otherwise the local sequence
      // takes the board's value and the command object is given the new sequence, without being
      // marked as received, so it stays pending.
      if (((int) cmdStr.charAt(3)) == barrierControlSequence) { // sequence match
        if (! receivedCmd.contains(cmd))
          receivedCmd.add(cmd);
      } else {
        int oldBarrierControlSequence = barrierControlSequence;
        barrierControlSequence = (int) cmdStr.charAt(3);
        debug.log(3, "Comm", "BCS", "Re-sync barrier control sequence : "+oldBarrierControlSequence+" -> "+barrierControlSequence);
        // update the command with the new sequence
        cmd.setValue(1, getBarrierControlSequence());
      }
      debugLevel = -1;
      if (null != monitor)
        monitor.vehicleCount(vehicleCount, remoteVehicleCount);
    }
    break;
  }
  default : {
    if (! receivedCmd.contains(cmd))
      receivedCmd.add(cmd);
  }
  }
  
  // The debug information
  if (debugLevel > -1)
    debug.log(debugLevel, "Comm", "Rx", "Rece Command : "+cmd+" ("+cmdDataStr+")");

  // The notification
  if (null != echoWaitingThread && notifyEcho) {
    try {
      echoWaitingThread.interrupt();
    } catch (Exception e) {
    }
  }
  
  } finally {
    if (null != monitor)
      monitor.setRx(false);
  }
  }
}
