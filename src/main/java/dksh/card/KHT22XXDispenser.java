/*
 * Drives a card dispenser over the KHT2 protocol on the port of the owning CardReader, optionally
 * paired with a ticket-reading device that reads each issued card. The constructor parses option
 * strings. init opens the port and starts a SubTask timer thread in ALIVE_DETECT, so it must run
 * before capture, eject, close or the motor methods, which all use the task and protocol objects.
 * Those public calls only change SubTask.type; the SubTask loop does the port work and fires
 * CardEvents through the reader. capture and eject then poll type until the loop moves back to
 * ALIVE_DETECT.
 */
package dksh.card;

import dksh.DeviceType;
import dksh.dataport.DataPortException;
import dksh.dataport.protocol.kht2.KHT2Protocol;
import dksh.dataport.protocol.kht2.KHT2Response;
import dksh.dataport.protocol.kht2.KHT2Status;
import dksh.debug.Debug;
import dksh.util.ThreadTracer;
import dksh.util.TimerThread;
import dksh.util.Watchable;
import dksh.util.Watches;

import java.util.HashMap;

/**
 * CardDevice for KHT2Protocol<br>
 * - Card type : any cards<br>
 */
public class KHT22XXDispenser implements CardDevice ,TicketDrivingDevice ,Watchable{
    /**
     * Owning CardReader: supplies the port, port string, timer, logging, accepted types, the
     * shared errorBefore flag and event delivery.
     */
    private final CardReader reader;
    /**
     * Paired reader whose device is both a dispenser and a ticket-reading device; it stays null
     * unless setTicketReader accepted one, and most task branches split on it.
     */
    private CardReader readingDevice;
    private SubTask task;
    private KHT2Protocol kht2;
    /**
     * Stays UNKNOWN unless setTicketReader pairs a RecycleMifareReader; it is copied into every
     * exception and CardEvent this class raises.
     */
    private CardType registeredCardType = CardType.UNKNOWN;
	/**
	 * Handed to sleep between feedHold and feedStop on each scroll of a card the paired reader has
	 * not yet found; set with the scrolltimeout1: option.
	 */
	private int issueScrollTimeout = 5;
    /**
     * cardEmpty and cardLow remember the last reported stock state, so aliveTask fires an event
     * only when a status flag changes, not on every check; init and the errorBefore recovery clear
     * both.
     */
    private boolean cardEmpty = false;
    private boolean cardLow = false; 
    
    /**
     * Each option's value is taken by CardReaderParameter.getParam and parsed with
     * Integer.parseInt, so a non-numeric value throws NumberFormatException; for example
     * "scrolltimeout1:8" sets the scroll time to 8.
     */
    public KHT22XXDispenser(CardReader reader,String[] parameters) throws CardReaderException{
        this.reader = reader;
        for (String param :parameters){
            // Empty entries are skipped, so an empty parameter list or blank slots leave all
            // defaults in place.
            if ("".equals(param)) continue;
            if (param.startsWith("alivecheck:")){
                reader.setAliveCheckInterval(Integer.parseInt(CardReaderParameter.getParam(param,"alivecheck:")));
            }else if (param.startsWith("scrolltimeout1:")){
                issueScrollTimeout = Integer.parseInt(CardReaderParameter.getParam(param,"scrolltimeout1:"));
            }else{
                // Any other option is rejected with error code 200004 rather than ignored.
                throw new CardReaderException(reader.id,reader.devType,registeredCardType, 200004);
            }
        }
    }
    
    /**
     * The device counts as usable only if a ROM version is returned and errorClear succeeds;
     * either failure, a port error (100001) or an interrupt (100005) sets reader.errorBefore so
     * aliveTask can later report the return to normal.
     */
    @Override
    public void init() throws CardReaderException {
        try {
            reader.port.openPort(reader.dataportString);
            kht2 = new KHT2Protocol(reader.port);
            if (null == kht2.getRomVersion() || !kht2.errorClear()){
            	throw new CardReaderException(reader.id,reader.devType,registeredCardType, 100001);	
            }
            reader.errorBefore = false;
            cardEmpty = false;
            cardLow = false;
        } catch (DataPortException dpe) {
            reader.errorBefore = true;
            reader.log(dpe);
            throw new CardReaderException(reader.id,reader.devType, registeredCardType, 100001);
        } catch (InterruptedException ie){
            reader.errorBefore = true;
            throw new CardReaderException(reader.id,reader.devType, registeredCardType, 100005);
        } catch (CardReaderException cre){
            reader.errorBefore = true;
            throw cre;
        }finally{
            // Runs in finally, so the SubTask is created and scheduled after 100 ms even when init
            // throws. The alive loop then keeps probing the device, and task is never null
            // afterwards for the other methods.
            task = new SubTask();
            task.changeTask(TaskType.ALIVE_DETECT,null);
            reader.timer.schedule(task,100L);
        }
    }

    @Override
    public void close() throws CardReaderException {
        // CLOSE makes runTask return; the capture that follows pulls any card left in the lane
        // back before the port is closed, and failures are only logged.
        task.changeTask(TaskType.CLOSE,null);
        try{
            kht2.errorClear();
            kht2.capture();
            kht2.close();
        }catch(Exception e){
            reader.log(e);
        }
    }

    /**
     * Returns false at once without a paired reader. Otherwise captureTask must move type off
     * CAPTURE within 30 polls of 100 ms, about 3 seconds, for a true result; the reader's polling
     * is stopped either way.
     */
    @Override
    public boolean capture() {
    	if (null != readingDevice) {
	        task.changeTask(TaskType.CAPTURE,null);
	        int retry = 0;
	        while (TaskType.CAPTURE == task.type && retry < 30){
	            try{
	                Thread.sleep(100);
	                retry++;
	            }catch(Exception e){
	                return false;
	            }
	        }
	        readingDevice.stopPoll();
	        // The loop exits with retry below 30 only if the task changed type, so retry == 30
	        // means a timeout.
	        return retry < 30;
    	} else {
    		return false;
    	}
    }


    /**
     * Same waiting scheme as capture, but ejectTask ends the EJECT state once the lane is clear or
     * the card sits at the hold position.
     */
    @Override
    public boolean eject() {
       	if (null != readingDevice) {
	        task.changeTask(TaskType.EJECT,null);
	        int retry = 0;
	        while (TaskType.EJECT == task.type && retry < 30){
	            try{
	                Thread.sleep(100);
	                retry++;
	            }catch(Exception e){
	                return false;
	            }
	        }
	        readingDevice.stopPoll();
	        return retry < 30;
       	} else {
       		return false;
       	}
    }

    @Override
    public boolean motorPoll() {
        return false;
    }

    /**
     * Only switches the worker to DISPENSE and returns true without waiting; the outcome arrives
     * later as CardEvents or through the paired reader.
     */
    @Override
    public boolean motorDispense() {
        task.changeTask(TaskType.DISPENSE, null);
        return true;
    }

    /**
     * Refuses, with false, only a request for ALIVE_DETECT while already in ALIVE_DETECT; any
     * other type is applied, interrupting the worker.
     */
    @Override
    public boolean motorStop(TaskType targetTaskType) {
        if (getTaskType() == targetTaskType && targetTaskType == TaskType.ALIVE_DETECT) return false;
        task.changeTask(targetTaskType,null);
        return true;
    }

    @Override
    public boolean getBeamEnable() {
        return false;
    }
    
    /**
     * A reader whose device is not both a CardDispenserDevice and a TicketReadingDevice is ignored
     * silently, leaving readingDevice unchanged.
     */
    @Override
    public void setTicketReader(CardReader cardReader) {
    	if (cardReader.getDevice() instanceof CardDispenserDevice && cardReader.getDevice() instanceof TicketReadingDevice){
    		readingDevice = cardReader;
    		((TicketReadingDevice)readingDevice.getDevice()).registerDrivingDevice(this);
            if (readingDevice.getDevice() instanceof RecycleMifareReader) {
                registeredCardType = CardType.RECYCLE_MIFARE;
                reader.acceptTypes.add(CardType.RECYCLE_MIFARE);
                reader.log(6, "Dispense "+registeredCardType+" cards");
            }
    		
    	}
    }

    @Override
    public CardReader getTicketReader() {
        return readingDevice;
    }

    @Override
    public String getGroup() {
        return "Card Reader";
    }

    /**
     * True before init has created the task and after its thread has terminated.
     */
    @Override
    public boolean isWatchEnded() {
        return null == task || task.getState() == TimerThread.State.TERMINATED;
    }

    @Override
    public int replyRefreshRate() {
        return 100;
    }

    /**
     * Returns 0 when ready, 400004 when either jam flag is set, 400002 when stock is empty, and
     * 400005 when there is no response or any exception. Jam is checked first, so a jammed, empty
     * unit reports 400004.
     */
    private int isReadyToIssue() {
        try {
            KHT2Response response = kht2.statusRequest();
            if (null == response) return 400005;
            HashMap<KHT2Status, Boolean> status = response.getStatus();
            if (status.get(KHT2Status.DISPENSER_JAM) || status.get(KHT2Status.FEED_JAM))
                return 400004;
            if (status.get(KHT2Status.CARD_EMPTY))
                return 400002;
        } catch (Exception e) {
            return 400005;
        }
        return 0;
    }

    /**
     * Reports ALIVE_DETECT before init has created the task, matching the state the task starts
     * in.
     */
    @Override
    public TaskType getTaskType() {
        if (null != task) {
            return task.type;
        }
        return TaskType.ALIVE_DETECT;
    }

    /**
     * Worker thread owning all port traffic after init: runTask repeatedly calls the handler for
     * the current type, and the public methods steer it only through changeTask.
     */
    private class SubTask extends TimerThread implements Watchable {

        private CardInfo targetCard;
        /**
         * Starts as NULL; init sets ALIVE_DETECT, and handlers switch it themselves when their job
         * completes.
         */
        protected TaskType type = TaskType.NULL;
        /**
         * Counts unbroken checks that found a card in aliveTask and the scroll retries in
         * dispenseTask; only changeTask resets it, so it keeps growing across repeated
         * dispenseTask calls while the type stays DISPENSE.
         */
        int retryCount = 0;
        /**
         * Set while aliveTask, with no paired reader, sees a card in the lane, so TAKEN fires once
         * when the lane next reads empty.
         */
        private boolean cardInLane = false;

        SubTask() {
            super(reader.devType.getTag()+"SubTask", 6);
        }

        /**
         * Synchronized so the type, target card and retry counter change together with respect to
         * other changeTask callers.
         */
        protected synchronized void changeTask(TaskType type, CardInfo targetCard) {
            // A repeated ALIVE_DETECT request is dropped, so it neither resets retryCount nor cuts
            // short the running alive interval sleep.
            if (TaskType.ALIVE_DETECT == this.type && this.type == type) return;
            this.targetCard = targetCard;
            retryCount = 0;
            this.type = type;
            // Interrupting the worker ends its pending wait, so runTask dispatches on the new type
            // without waiting out the old handler's delay.
            interrupt();
        }

        @Override
        public String getGroup() {
            return "Card Reader SubTask";
        }

        @Override
        public boolean isWatchEnded() {
            return getState() == State.TERMINATED;
        }

        /**
         * The alive loop is watched every 1000 ms and busy tasks every 100 ms.
         */
        @Override
        public int replyRefreshRate() {
            return type == TaskType.ALIVE_DETECT ?1000:100;
        }

        /**
         * With no paired reader this tracks card removal, stock and jam state and port health,
         * then sleeps aliveCheckInterval seconds. With a reader it only keeps the lane clear or
         * reports a taken ticket.
         */
        private boolean aliveTask() {
            try {
                if (null == readingDevice) {
                    if (kht2.waitNoCard(200)) { /* already ejected */
                        if (cardInLane) {
                            cardInLane = false;
                            reader.log(8, "card taken");
                            reader.fireCardActionEvent(new CardEvent(reader, getTaskType(), CardEventType.TAKEN, registeredCardType, null));
                        }
                    }else if (++retryCount>=100){ /* no card reader, keep card position */
                        reader.log(8, "Keep lane clearance");
                        kht2.capture();
                        cardInLane = false;
                    }else{
                        cardInLane = true;
                    }
                    // Each of the status blocks below fires its event only on a change of state,
                    // using cardLow, cardEmpty and reader.errorBefore as memory.
                    KHT2Response response = kht2.statusRequest();
                    if (null != response) {
                        reader.log(8, "checking dispenser status");
                        HashMap<KHT2Status, Boolean> status = response.getStatus();
                        if (status.get(KHT2Status.LOW_WARNING)) {
                            if (!cardLow) {
                                cardLow = true;
                                reader.log(8, "card low");
                                reader.fireCardActionEvent(new CardEvent(reader, type, 400030, registeredCardType, null));
                            }
                        } else if (cardLow) {
                            cardLow = false;
                            reader.log(8, "card reloaded , cancelling card low");
                            reader.fireCardActionEvent(new CardEvent(reader, type, CardEventType.NORMAL, registeredCardType, null));
                        }
                        if (status.get(KHT2Status.CARD_EMPTY)) {
                            if (!cardEmpty) {
                                cardEmpty = true;
                                reader.log(8, "card empty");
                                reader.fireCardActionEvent(new CardEvent(reader, type, 400002, registeredCardType, null));
                            }
                        } else if (cardEmpty) {
                            cardEmpty = false;
                            reader.log(8, "card reloaded , cancelling card empty");
                            reader.fireCardActionEvent(new CardEvent(reader, type, CardEventType.NORMAL, registeredCardType, null));
                        }
                        // Recovery order: clear the error and capture; if a card remains, clear
                        // again and feed it out. A failure is only logged, and the next alive
                        // cycle repeats the check.
                        if (status.get(KHT2Status.DISPENSER_JAM) || status.get(KHT2Status.FEED_JAM)) {
                            reader.log(4, getTaskType(), "jam occurs, trying to restore");
                            kht2.errorClear();
                            reader.log(4, getTaskType(), "jam occurs, trying to capture");
                            kht2.capture();
                            if (!kht2.waitNoCard(200)) {
                                kht2.errorClear();
                                reader.log(4, getTaskType(), "jam occurs, trying to eject");
                                kht2.feedOut();
                                if (!kht2.waitNoCard(200)) {
                                    reader.log(4, getTaskType(), "cannot resume jam");
                                }
                            }
                        }
                        // The first good status after an error clears the stock flags and reports
                        // NORMAL, so low or empty is reported again afresh if still present.
                        if (reader.errorBefore) {
                            reader.errorBefore = false;
                            cardEmpty = false;
                            cardLow = false;
                            reader.fireCardActionEvent(new CardEvent(reader, type, CardEventType.NORMAL, registeredCardType, null));
                        }
                    } else {
                        // A missing status response reports 100001 once, until a later response
                        // clears errorBefore.
                        if (!reader.errorBefore) {
                            reader.errorBefore = true;
                            reader.fireCardActionEvent(new CardEvent(reader, type, 100001, registeredCardType, null));
                        }
                    }
                } else {
                    // After the reader reports the ticket taken, any card still detected in the
                    // lane is captured.
                    if (((TicketReadingDevice) readingDevice.getDevice()).isTicketTaken()) {
                        if (!kht2.waitNoCard(200)){
                            reader.log(8, "Keep lane clearance");
                            kht2.capture();
                        }
                    } else {
                        // TAKEN is relayed through the reader only when it asks for eject
                        // detection and its last ticket was not in error.
                        if (kht2.waitNoCard(200) && ((TicketReadingDevice) readingDevice.getDevice()).requireEjectDetect()
                                && !((TicketReadingDevice) readingDevice.getDevice()).isLastTicketError()) {
                            reader.log(8, "card taken");
                            ((TicketReadingDevice) readingDevice.getDevice()).fireTaken();
                        }
                    }
                    // Returns before the interval sleep, so with a paired reader this branch does
                    // not wait aliveCheckInterval between checks.
                    return false;
                }
            } catch (DataPortException dpe) {
                reader.log(4, type, "Port Error : " + dpe.getMessage());
                return sleep(100L);
            } catch (InterruptedException ignore) {
                return false;
            } catch (Exception e) {
                reader.log(e);
                return sleep(100L);
            }
            // aliveCheckInterval is in seconds here; 5 gives a 5000 ms sleep.
            return sleep(reader.aliveCheckInterval * 1000);
        }

        /**
         * runTask calls this repeatedly while type stays DISPENSE, and each call moves the job on
         * by one step: stock check, lane clearance, issue to standby, then scrolling until the
         * reader finds the card.
         */
        private boolean dispenseTask() {
            try {
                if (null != readingDevice) {
                    // A card already read ends the job, with type set to NULL rather than
                    // ALIVE_DETECT.
                    if (((TicketReadingDevice) readingDevice.getDevice()).readFound()) {
                        ((TicketReadingDevice) readingDevice.getDevice()).setTicketTaken(false);
                        task.changeTask(TaskType.NULL, null);
                        return true;
                    }
                    // A jam is recovered here and the dispense continues; empty stock or a status
                    // failure is reported with its code and the task returns to ALIVE_DETECT.
                    int readyResult = isReadyToIssue();
                    if (readyResult != 0) {
                        if (readyResult == 400004) {
                            reader.log(4, getTaskType(), "jam occurs while dispensing, trying to restore");
                            kht2.errorClear();
                            reader.log(4, getTaskType(), "jam occurs while dispensing, trying to capture");
                            kht2.capture();
                            if (!kht2.waitNoCard(200)) {
                                kht2.errorClear();
                                reader.log(4, getTaskType(), "jam occurs while dispensing, trying to eject");
                                kht2.feedOut();
                                // A lane cleared by feedOut ends this call; the next one starts
                                // over with a fresh status check.
                                if (kht2.waitNoCard(200)) {
                                    return sleep(100L);
                                }
                                reader.log(4, getTaskType(), "cannot resume jam while dispensing - try dispense");
                            }
                        } else {
                            reader.log(8, "reader empty stock");
                            reader.fireCardActionEvent(new CardEvent(reader, type, readyResult, registeredCardType, null));
                            task.changeTask(TaskType.ALIVE_DETECT, null);
                            return true;
                        }
                    }
                    reader.log(8, "card in stock");
                    // The reader's own dispense task is started only once, and the dispenser error
                    // is cleared again after starting it.
                    if (readingDevice.getTaskType() != TaskType.DISPENSE) {
                        reader.log(8, "start reader dispense task");
                        readingDevice.startDispense(targetCard);
                        kht2.errorClear();
                    }
                    reader.log(8, "check lane clearance");
                    // A card left in the lane is captured instead of issuing a new one; the next
                    // call checks again.
                    if (!kht2.waitNoCard(200)) {
                        reader.log(8, "lane clearance action - capture");
                        kht2.capture();
                    } else {
                        reader.log(8, "issuing card");
                        // The reader is told a ticket is inserted and to poll before the card
                        // reaches standby, so it can read as soon as the card arrives.
                        if (kht2.issueStandby()) {
                            ((TicketReadingDevice) readingDevice.getDevice()).setTicketInserted(true);
                            ((TicketReadingDevice) readingDevice.getDevice()).firePolling();
                            reader.log(8, "waiting card ready");
                            if (kht2.waitStandby(2000)) {
                                if (!sleep(50L)) return false;
                                if (((TicketReadingDevice) readingDevice.getDevice()).readFound()) {
                                    reader.log(8, "card found , switching");
                                    return true;
                                } else {
                                    reader.log(8, "scrolling card");
                                    // Each pass feeds the card to the hold position, pauses
                                    // issueScrollTimeout, stops and pulls it back to standby. A
                                    // changed type or a successful read ends the loop early.
                                    for (int i = 0; i < ((TicketReadingDevice) readingDevice.getDevice()).getMaxRetry(); i++) {
                                        if (type != TaskType.DISPENSE)
                                            return true;
                                        if (((TicketReadingDevice) readingDevice.getDevice()).readFound()) {
                                            reader.log(8, "card found after scrolling , switching");
                                            return true;
                                        } else {
                                            reader.log(8, "scrolling out");
                                            // feedHold is repeated until the sensor pattern shows
                                            // the card at the hold position, at most as many times
                                            // as a card is scrolled, so a card that never reaches
                                            // it is pulled back like any other.
                                            int feeds = 0;
                                            // The sensor pattern waited for is the one ejectTask
                                            // treats as the card being at a suitable position.
                                            do {
                                                kht2.feedHold();
                                            } while (!kht2.waitSensor(200, true, true, false) && ++feeds < ((TicketReadingDevice) readingDevice.getDevice()).getMaxRetry());
                                            if (!sleep(issueScrollTimeout)) return false;
                                            reader.log(8, "scrolling stop");
                                            kht2.feedStop();
                                            reader.log(8, "scrolling in");
                                            kht2.feedStandby();
                                            reader.log(8, "check ready");
                                            ((TicketReadingDevice) readingDevice.getDevice()).fireRetried(++retryCount);
                                            kht2.waitStandby(2000);
                                        }
                                    }
                                }
                            } else {
                                reader.log(8, "issuing card cannot move to ready position");
                                kht2.capture();
                            }
                        }
                    }
                } else {
                    // With no reader, a jam that capture or feedOut clears lets the dispense go
                    // on; one that persists is reported with 400004 and the task returns to
                    // ALIVE_DETECT.
                    int readyResult = isReadyToIssue();
                    if (readyResult != 0) {
                        if (readyResult == 400004) {
                            reader.log(4, getTaskType(), "jam occurs while dispensing, trying to restore");
                            kht2.errorClear();
                            reader.log(4, getTaskType(), "jam occurs while dispensing, trying to capture");
                            kht2.capture();
                            if (kht2.waitNoCard(200)) {
                                reader.log(8, "card in stock");
                            } else {
                                kht2.errorClear();
                                reader.log(4, getTaskType(), "jam occurs while dispensing, trying to eject");
                                kht2.feedOut();
                                if (kht2.waitNoCard(200)) {
                                    return sleep(100L);
                                } else {
                                    reader.log(4, getTaskType(), "cannot resume jam while dispensing");
                                    reader.fireCardActionEvent(new CardEvent(reader, type, readyResult, registeredCardType, null));
                                    task.changeTask(TaskType.ALIVE_DETECT, null);
                                    return true;
                                }
                            }
                        } else {
                            reader.log(8, "reader jam or empty stock");
                            reader.fireCardActionEvent(new CardEvent(reader, type, readyResult, registeredCardType, null));
                            task.changeTask(TaskType.ALIVE_DETECT, null);
                            return true;
                        }
                    } else {
                        reader.log(8, "card in stock");
                    }
                    reader.log(8, "no card reader registered");
                    if (!kht2.waitNoCard(200)) {
                        reader.log(8, "lane clearance action - capture");
                        kht2.capture();
                    } else {
                        reader.log(8, "issuing card");
                        if (kht2.issueStandby()) {
                            reader.log(8, "waiting card ready");
                            if (kht2.waitStandby(2000)) {
                                // DISPENSING and DISPENSED are fired together once the card
                                // reaches standby; an empty CardInfo replaces a null target so
                                // listeners always get a card object.
                                reader.fireCardActionEvent(new CardEvent(reader, getTaskType(), CardEventType.DISPENSING, registeredCardType, null));
                                if (null == targetCard) targetCard = new CardInfo();
                                reader.fireCardActionEvent(new CardEvent(reader, type, CardEventType.DISPENSED, registeredCardType, targetCard));
                                return true;
                            }
                        }
                    }
                }
            } catch (DataPortException dpe) {
                reader.log(4, type, "Port Error : " + dpe.getMessage());
                return sleep(100L);
            } catch (InterruptedException ignore) {
                return false;
            } catch (Exception e) {
                return false;
            }
            return sleep(100L);
        }

        /**
         * Captures repeatedly, 100 ms apart, until the lane reads empty, then returns to
         * ALIVE_DETECT, which ends the wait in capture().
         */
        private boolean captureTask() {
            try {
                if (kht2.waitNoCard(200)) {
                    task.changeTask(TaskType.ALIVE_DETECT, null);
                } else {
                    reader.log(8, "capturing");
                    kht2.capture();
                }
            } catch (DataPortException dpe) {
                reader.log(4, type, "Port Error : " + dpe.getMessage());
                return sleep(100L);
            } catch (InterruptedException ignore) {
                return false;
            } catch (Exception e) {
                return false;
            }
            return sleep(100L);
        }

        /**
         * Ends EJECT when the lane is empty or the sensors show the card at the hold position
         * within 1000 ms; otherwise feeds toward hold and checks again.
         */
        private boolean ejectTask() {
            try {
                if (kht2.waitNoCard(200)) {
                    reader.log(8, "card ejected");
                    task.changeTask(TaskType.ALIVE_DETECT, null);
                } else if (kht2.waitSensor(1000, true, true, false)) {
                    reader.log(8, "card dispensed to suitable position");
                    task.changeTask(TaskType.ALIVE_DETECT, null);
                } else {
                    reader.log(8, "card found, dispensing");
                    kht2.feedHold();
                }
            } catch (DataPortException dpe) {
                reader.log(4, type, "Port Error : " + dpe.getMessage());
                return sleep(100L);
            } catch (InterruptedException ignore) {
                return false;
            } catch (Exception e) {
                return false;
            }
            return sleep(100L);
        }

        private boolean noTask() {
            return sleep(100L);
        }

        /**
         * Handler return values are ignored; the loop re-reads type after each handler, so a type
         * change from changeTask or a handler takes effect on the next pass.
         */
        @Override
        public void runTask() {
        	// INIT differs from every task type, so the first pass always logs the starting
        	// transition.
        	TaskType lastType = TaskType.INIT;
            while (State.EXECUTING.equals(getState())) {
            	if (lastType != type)  {
            		reader.log(5,lastType,"Task Type " +lastType+" -> "+ type );
            		lastType = type;
            	}
                switch (type) {
                    case CAPTURE :
                        captureTask();
                        break;
                    case DISPENSE :
                        dispenseTask();
                        break;
                    case EJECT :
                        ejectTask(); 
                        break;
                    case ALIVE_DETECT:
                        aliveTask();
                        break;
                    // CLOSE exits the loop, ending the thread, which isWatchEnded then reports.
                    case CLOSE :
                        return;
                    default:
                        noTask();
                }
            }
        }
    }
    

    
    
    /**
     * Pairs a dispenser on COM2 with a RECYCLE_MIFARE reader on COM6 and starts one dispense
     * through the reader.
     */
    public static void main(String[] args){
    	try{
    	    Watches.commonWatches().enableTrayIcon();
    	    Debug.enableTrayIcon();
    	    ThreadTracer.enableTrayIcon();
    	    final CardReader reader = new CardReader(0, DeviceType.KHT2XXX_DISPENSER,"serial-COM2,9600,8,N,1","");
    	    final CardReader reader2 = new CardReader(1,DeviceType.RECYCLE_MIFARE_READER,"serial-COM6,9600,8,N,1","kyt2xxx,absentdetect");
    	    Watches.addWatch(reader);
    	    Watches.addWatch(reader2);
    	    // Ejects the card 5 s after the reader reports it dispensed.
    	    reader2.addCardReaderListener(new CardReaderListener(){

				@Override
				public void cardActionPerformed(CardEvent ce) {
					switch(ce.eventType){
						case DISPENSED :
							try{
								Thread.sleep(5000);
							}catch(Exception e){}
							reader2.eject();
							break;
						default:
					}
					
				}
				
			});
    	    ((KHT22XXDispenser)reader.getDevice()).setTicketReader(reader2);
    	    // setTicketReader runs before init here, so the pairing is already in place when the
    	    // alive loop starts.
    	    reader.init();
    	    reader2.init();
    	    Thread.sleep(5000);
    	    System.out.println("testtesttest");
    	    reader2.startDispense(null);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
}
