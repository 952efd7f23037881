/*
 * Drives a UMF reader through native jcumf calls to detect XG tags, and reports results to the
 * owning CardReader as card events. init opens the device and schedules a SubTask on the reader's
 * timer. The task loops and, depending on its current TaskType, checks that the reader is alive,
 * polls for a tag, or idles. startPoll, stopPoll and close only switch the task's mode, which also
 * interrupts its sleep. deviceLock keeps the loop's native calls and close's fw_exit from running
 * at the same time.
 */
package dksh.card;

import dksh.util.StringTool;
import dksh.util.TimerThread;
import dksh.util.Watchable;

import jcumf.umf_javacall;

public class UMFIcodeReader implements CardDevice, CardReaderDevice, Watchable {

  protected final CardReader reader;
  protected SubTask          task;
  
  // event
  protected CardType  eventCardType = CardType.XG_TAG;

  
  // variable
  private int lDevice = 0;
  private final Object deviceLock = new Object();

  public UMFIcodeReader(CardReader reader, String[] parameters) 
      throws CardReaderException {
    
    this.reader = reader;
    
    // An "alivecheck:" parameter sets the alive check interval in seconds, since aliveTask sleeps
    // interval * 1000 ms. A non-numeric value throws out of the constructor.
    for(String param : parameters) {
      if(!"".equals(param) && param.startsWith("alivecheck:")) {
        reader.setAliveCheckInterval(Integer.parseInt(CardReaderParameter.getParam(param, "alivecheck:")));
      }
    }
    
    reader.acceptTypes.add(CardType.XG_TAG);
    eventCardType = CardType.XG_TAG;
  }
  
  public void init() throws CardReaderException {

    try {
      reader.log(5, "Connecting to UMF Reader");
      lDevice = umf_javacall.fw_init(100, 115200L);
      reader.log(9, "fw_init : " + lDevice);
      // A handle of zero or below means the open failed.
      if(lDevice <= 0)
        throw new CardReaderException(reader.id, reader.devType, eventCardType, 100001);
      else {
        int result = umf_javacall.fw_beep(lDevice, (short)10);
        if(result != 0)
          reader.log(5, "UMF Reader beep error");
      }
      // Cleared so the alive loop waits a full interval before its first check.
      reader.errorBefore = false;
    } finally {
      // The task is created and scheduled even when opening fails, so the alive check keeps
      // probing the reader and can report recovery. It starts 500 ms later in ALIVE_DETECT.
      task = new SubTask();
      task.changeTask(TaskType.ALIVE_DETECT, null);
      reader.timer.schedule(task, 500L);
    }
  }
  
  public void close() {
    task.changeTask(TaskType.CLOSE, null);
    
    // The lock makes fw_exit wait until the loop's current step, and any native call in it, has
    // finished.
    synchronized(deviceLock) {
      int result = umf_javacall.fw_exit(lDevice);
      reader.log(9, "fw_exit : " + result);
    }
  }
  
  public void startPoll(CardInfo targetCard) {
    task.changeTask(TaskType.POLL, targetCard);
  }

  public void stopPoll() {
    task.changeTask(TaskType.ALIVE_DETECT, null);
  }
  
  public TaskType getTaskType() {
    // Before init creates the task, this reports ALIVE_DETECT.
    if(null != task)
      return task.type;

    return TaskType.ALIVE_DETECT;
  }

  protected class SubTask extends TimerThread {
    
    private CardInfo targetCard;    // target card
    private XGTag targetTag     = null;
    
    // variable
     protected TaskType type = TaskType.NULL;  
    /**
     * Set once fw_config_card succeeds in a poll session, so the card is configured only once per
     * session. aliveTask and noTask clear it.
     */
    boolean                     configCard  = false;
    /**
     * Set when an inventory finds no tag. A found tag is accepted only after this, so a tag
     * already on the reader when polling starts must be lifted off and presented again.
     */
    boolean                     noCard      = false;
    
    SubTask() {
      super(reader.devType.getTag() + "SubTask", 6);
    }
    
    // For Sub Task, use only
    protected synchronized void changeTask(TaskType type, CardInfo targetCard) {
      // A repeated ALIVE_DETECT is ignored, so the interrupt does not cut the running alive wait
      // short and trigger an early check.
      if(TaskType.ALIVE_DETECT == this.type && this.type == type)
        return;
      else {
        targetTag = null;
        this.type = type;
        this.targetCard = targetCard;
        // Only a target card holding an XG_TAG gives a target tag. Otherwise any polled tag is
        // accepted.
        if(null != targetCard && targetCard.contains(CardType.XG_TAG)) {
          targetTag = targetCard.getXGTag();
        }
        // Wakes the loop from its sleep so the new mode takes effect at once.
        interrupt();
      }
    }
    
    private boolean aliveTask() {
      noCard = false;
      configCard   = false;
      
      // After an error, the check runs again straight away without waiting. When sleep reports
      // false, the check is skipped this round.
      if(!reader.errorBefore)
        if(!sleep(reader.aliveCheckInterval * 1000))
          return false;
    
      int result = umf_javacall.fw_config_card(lDevice, (byte)0x31);
      reader.log(9, "fw_config_card : " + result);
      
      // Events fire only on a change: NORMAL when the reader answers again after an error, and
      // error 100001 when it first stops answering.
      if(result == 0) {
        if(reader.errorBefore) {
          reader.fireCardActionEvent(
              new CardEvent(reader, type, CardEventType.NORMAL, 
                            eventCardType, targetCard));
          reader.errorBefore = false;
        }
      } else {
        if(!reader.errorBefore) {
          reader.fireCardActionEvent(
              new CardEvent(reader, type, 100001, eventCardType, targetCard));
          reader.errorBefore = true;
        }
      }
      
      return true;
    }
    
    private boolean pollTask() {
      byte[] pbRLen = new byte[2];
      byte[] pbUID = new byte[9];
      
      int result = 0;
        // If configuration fails, the method just sleeps 50 ms and tries again on the next round.
        if(!configCard) {
          result = umf_javacall.fw_config_card(lDevice, (byte)0x31);
          reader.log(9, "fw_config_card : " + result);
        }
        
        if(configCard || result == 0) {
          configCard = true;
          result = umf_javacall.fw_inventory(lDevice, (byte)0x36, (byte)0, (byte)0, pbRLen, pbUID);
          reader.log(9, "fw_inventory : " + result);
          
          if(result == 39) {                // means no card
            noCard = true;
          } else if(result == 0 && noCard) {
            // The first eight UID bytes are reversed (data[0] = pbUID[7], down to data[7] =
            // pbUID[0]) and written as hex without spaces to form the tag ID.
            byte[] data = new byte[8];
            for(int i=0;i<data.length;i++)
              data[i] = pbUID[7-i];
            
            try {
              XGTag polledTag = new XGTag(
                StringTool.getHexString(data).replace(" ", ""), 
                reader.devType);
              
              if(null == targetTag) {   // no target tag, accept any polled tag
                if(null == targetCard)  
                  targetCard = new CardInfo();
                targetCard.addCard(polledTag);
                result = umf_javacall.fw_beep(lDevice, (short)10);
                reader.log(9, "fw_beep : " + result);
                // The event is built before changeTask(NULL), so it still carries the poll task
                // type and the target card that changeTask clears. Switching to NULL before firing
                // stops further polling before listeners run.
                CardEvent event = 
                    new CardEvent(reader, type, CardEventType.POLLED, eventCardType, targetCard);
                changeTask(TaskType.NULL, null);
                
                reader.fireCardActionEvent(event);
                return true;
              } else {
                if(targetTag.getHexID().equals(polledTag.getHexID())) {
                  result = umf_javacall.fw_beep(lDevice, (short)10);
                  reader.log(9, "fw_beep : " + result);
                  CardEvent event = 
                      new CardEvent(reader, type, CardEventType.POLLED, eventCardType, targetCard);
                  changeTask(TaskType.NULL, null);
                  
                  reader.fireCardActionEvent(event);
                  return true;
                } else {
                  // A tag other than the target is reported with code 100017, and polling stops as
                  // well.
                  CardEvent event = 
                      new CardEvent(reader, type, 100017, eventCardType, targetCard);
                  changeTask(TaskType.NULL, null);
                  
                  reader.fireCardActionEvent(event);
                  return true;
                }
              }
            } catch(Exception e) {
              // A tag ID that XGTag rejects is reported as 300001, but polling goes on. Because
              // noCard stays true, the next read is tried 50 ms later.
              reader.fireCardActionEvent(
                  new CardEvent(reader, type, 300001, eventCardType, targetCard));
            }
          }
        }
        
      // A return after an event skips this pause, and the loop then sees NULL and idles.
      return sleep(50L);
    }
    
    private boolean noTask() {
      // Idling also ends any poll session, so the next poll reconfigures the card and needs a
      // no-card read again.
      noCard = false;
      configCard   = false;
      
      return sleep(500L);
    }
    
    public void runTask() {
      TaskType lastType = TaskType.INIT;
      
      // Runs until TimerThread leaves EXECUTING or a CLOSE task returns.
      while(TimerThread.State.EXECUTING.equals(getState())) {
        if(lastType != type) {
          reader.log(5, lastType, "Task Type " + lastType + " -> " + type);
          lastType = type;
        }
        
        // Each step, including any events it fires to listeners, runs while deviceLock is held.
        synchronized(deviceLock) {
        switch(type) {
          case ALIVE_DETECT:
            aliveTask();
            break;
            
          case POLL :
            pollTask();
            break;
            
          case CLOSE :
            return;
            
          default :
            // NULL and every mode not listed idle in 500 ms steps.
            noTask();
        }
        }
      }
    }
  }

  // Watchable interface
  public String getGroup() {
    return "Card Reader";
  }

  public boolean isWatchEnded() {
    // The watch counts as ended before init has run or once the task thread has terminated.
    return (null == task || task.getState() == TimerThread.State.TERMINATED);
  }

  public int replyRefreshRate() {
    return 1000;
  }
}
