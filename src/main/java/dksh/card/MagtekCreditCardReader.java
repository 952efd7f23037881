/*
 * Drives a magnetic-stripe card reader over a data port through the McpProtocol and
 * IntelliStripe320Protocol helpers, and reports card events to the owning CardReader. The
 * constructor reads option strings into the CardReader. init opens and syncs the port, then always
 * schedules one SubTask thread that does all later device work. startPoll, stopPoll, startPaid and
 * close mostly just switch that thread's task type through changeTask. The thread then loops on
 * alive detection, card scanning or idling, sharing the mcp instance and the cardInserted,
 * cardTaken and lastLoc fields with the outer methods.
 */
package dksh.card;

import dksh.dataport.DataPortException;
import dksh.dataport.protocol.intellistripe320.CardLocation;
import dksh.dataport.protocol.intellistripe320.IntelliStripe320Protocol;
import dksh.dataport.protocol.intellistripe320.TrackInfo;
import dksh.dataport.protocol.mcp.McpProtocol;
import dksh.debug.DebugItem;
import dksh.util.TimerThread;
import dksh.util.Watchable;

import java.awt.CheckboxMenuItem;
import java.awt.Menu;
import java.io.File;
import java.math.BigDecimal;

public class MagtekCreditCardReader implements CardDevice, CardReaderDevice, CardPaymentDevice, Watchable {
    /**
     * Owning reader: supplies the port, timer, accepted card types, the errorBefore flag and the
     * event dispatcher used throughout.
     */
    private final CardReader reader;
    /**
     * The single background worker; it stays null until init runs, so startPoll, stopPoll,
     * startPaid and close need init to have been called first.
     */
    private SubTask task;
    /**
     * Created by init, or by aliveTask when init failed before reaching that step.
     */
    private McpProtocol mcp;
    /**
     * Set once a card has entered or been read; together with cardTaken it lets aliveTask watch
     * for the card's removal when absent detection is on.
     */
    private boolean cardInserted = false;
    private boolean cardTaken = false;
    /**
     * Last logged sensor pattern; it starts empty so the first reading is always logged.
     */
    private String lastLoc = "";
    /**
     * Set by the absentdetect option; enables the TAKEN event raised from aliveTask.
     */
    private boolean ejectDetect = false;

    /**
     * Applies each non-empty option string in turn and skips empty entries; an unrecognised option
     * aborts construction with code 200004. For example {"alivecheck:30","visa",""} sets the alive
     * interval to 30 and adds Visa to the accepted types.
     */
    public MagtekCreditCardReader(CardReader reader, String[] parameters) throws CardReaderException {
        this.reader = reader;
        for (String param : parameters) {
            if (!"".equals(param)) {
                if (param.startsWith("alivecheck:")) {
                    reader.setAliveCheckInterval(Integer.parseInt(CardReaderParameter.getParam(param, "alivecheck:")));
                } else if (param.startsWith("paymentblock:")) {
                    reader.setPaymentBlockingPeriod(Integer.parseInt(CardReaderParameter.getParam(param, "paymentblock:")));
                } else if ("visa".equals(param)) {
                    reader.acceptTypes.add(CardType.VISA_CREDITCARD);
                } else if ("master".equals(param)) {
                    reader.acceptTypes.add(CardType.MASTER_CREDITCARD);
                } else if ("union".equals(param)) {
                    reader.acceptTypes.add(CardType.UNION_CREDITCARD);
                } else if ("klub11".equals(param)) {
                    reader.acceptTypes.add(CardType.KLUB11);
                } else if ("absentdetect".equals(param)) {
                    ejectDetect = true;
                } else if ("usedatfile".equals(param)) {
                    ;// accepted, nothing to configure
                } else {
                    throw new CardReaderException(reader.id,reader.devType,CardType.CREDITCARD,200004);
                }
            }
        }
        // Visa and Master acceptance also need CreditCard's file checks to pass, otherwise code
        // 200005 is raised for that type; these checks run after all options are read, so option
        // order does not matter.
        if (reader.acceptTypes.contains(CardType.VISA_CREDITCARD) && (!CreditCard.checkVisaFiles())) {
            throw new CardReaderException(reader.id,reader.devType,CardType.VISA_CREDITCARD,200005);
        }
        if (reader.acceptTypes.contains(CardType.MASTER_CREDITCARD) && (!CreditCard.checkMasterFiles())) {
            throw new CardReaderException(reader.id,reader.devType,CardType.MASTER_CREDITCARD,200005);
        }
        // The simulate menu is built only when a card menu exists and DebugItem.CARD accepts 6.
        if (null != reader.cardMenu && DebugItem.CARD.accept(6)) {
            Menu readerMenu = new Menu(reader.devType.getTag());
            reader.simulator = new CheckboxMenuItem("Card Simulate");
            readerMenu.add(reader.simulator);
            reader.cardMenu.add(readerMenu);
            reader.cardMenu.setEnabled(true);
        }
    }
    /**
     * Opens the port and requires the first baud sync and resync to succeed, then resets the
     * device, syncs again and clears its data. Any failure sets errorBefore and is rethrown as a
     * CardReaderException; port faults are logged first. The finally block runs on success and
     * failure alike, so the worker always starts in ALIVE_DETECT after a 500 delay. With
     * errorBefore set, aliveTask retries the full sync sequence, so a reader whose init failed can
     * still come up later.
     */
    @Override
    public void init() throws CardReaderException {
        try {
            reader.port.openPort(reader.dataportString);
            mcp = new McpProtocol(reader.port);
            // Because of ||, reSync is skipped when baudSync has already failed.
            if (!mcp.baudSync() || !mcp.reSync()) {
                throw new CardReaderException(reader.id,reader.devType,CardType.CREDITCARD,100001);
            }
            // After the reset the link is synced again before any IntelliStripe command is sent.
            mcp.reset();
            mcp.baudSync();
            mcp.reSync();
            IntelliStripe320Protocol.clearData(mcp);
            if (DebugItem.CARD.accept(6)) {
                IntelliStripe320Protocol.playTone(mcp,1);
            }
            reader.errorBefore = false;
        } catch (DataPortException dpe) {
            reader.errorBefore = true;
            reader.log(dpe);
            throw new CardReaderException(reader.id,reader.devType,CardType.CREDITCARD,100001);
        } catch (InterruptedException ie) {
            reader.errorBefore = true;
            throw new CardReaderException(reader.id,reader.devType,CardType.CREDITCARD,100005);
        } catch (CardReaderException cre) {
            reader.errorBefore = true;
            throw cre;
        } finally {
            task = new SubTask();
            task.changeTask(TaskType.ALIVE_DETECT,null,null);
            reader.timer.schedule(task,500L);
        }
    }
    /**
     * Reports whether the absentdetect option was given.
     */
    public boolean isTakenDetectEnabled() {
        return ejectDetect;
    }
    /**
     * Switches the worker to CLOSE first, so runTask returns at its next loop check. It then
     * clears data, ejects any card, turns auto-consume off and closes the protocol. Each step has
     * its own try, so a failure is logged and the remaining steps still run.
     */
    @Override
    public void close() {
        task.changeTask(TaskType.CLOSE,null,null);
        try { IntelliStripe320Protocol.clearData(mcp); } catch (Exception e) {reader.log(e);}
        try { IntelliStripe320Protocol.ejectCard(mcp); } catch (Exception e) {reader.log(e);}
        try { IntelliStripe320Protocol.setAutoConsume(mcp, false); } catch (Exception e) {reader.log(e);}
        try { mcp.close(); } catch (Exception e) {reader.log(e);}
    }

    /**
     * Resets the scan state and starts scanning. targetCard may be null, in which case any first
     * card is accepted, or it may hold a card that the read card must match by text ID.
     */
    @Override public void startPoll(CardInfo targetCard) {
        task.changeTask(TaskType.POLL,targetCard,null);
    }
    /**
     * Returns the worker to alive detection; if it is already alive-detecting, changeTask returns
     * early and nothing is reset.
     */
    @Override public void stopPoll() {
        task.changeTask(TaskType.ALIVE_DETECT,null,null);
    }
    /**
     * When the caller already holds a credit card, payment is decided at once without reading. The
     * card goes through MagneticTapeAnalyser.checkList, then the payable-ID, expiry and limit
     * checks; success fires PAID and returns the worker to alive detection. A failed check fires
     * the error event and clears targetCard, so the method falls through to scanning in PAYMENT
     * mode for any card. A null target, or one without a credit card, goes straight to scanning.
     */
    @Override public void startPaid(CardInfo targetCard,BigDecimal amount) {
        if (null != targetCard && targetCard.contains(CardType.CREDITCARD)) {
            try {
                CreditCard card = targetCard.getCreditCard();
                card = MagneticTapeAnalyser.checkList(reader,card);
                if (!reader.checkThisIDPayable(card.getTextID())) {
                    throw new CardReaderException(reader.id,reader.devType,card.getCardType(),300002);
                }
                reader.log(6,"Checking expiry...");
                if (card.isExpired()) {
                    throw new CardReaderException(reader.id,reader.devType,card.getCardType(),300011);
                }
                reader.log(6,"Checking limit...");
                // An amount equal to the limit passes: 100.00 against a 100.00 limit gives
                // compareTo 0, while 100.01 gives 1 and raises 100048.
                if (amount.compareTo(card.getCardLimit()) > 0) {
                    throw new CardReaderException(reader.id,reader.devType,card.getCardType(),100048);
                }
                // A tone failure must not stop the PAID event, so its exception is dropped.
                try { IntelliStripe320Protocol.playTone(mcp,1); } catch (Exception e) {}
                reader.fireCardActionEvent(new CardEvent(reader,TaskType.PAYMENT,CardEventType.PAID,targetCard.getCreditCard().getCardType(),targetCard));
                stopPaid();
                return;
            } catch (CardReaderException cre) {
                reader.fireCardActionEvent(new CardEvent(reader,TaskType.PAYMENT,cre.getErrorCode(),cre.getCardType(),targetCard));
                targetCard = null;
            }
        }
        task.changeTask(TaskType.PAYMENT,targetCard,amount);
    }
    @Override public void stopPaid() { stopPoll(); }
    @Override public File[] dayEndJob() { return null; }
    @Override public String getGroup() { return "Card Reader"; }
    /**
     * A worker that was never created counts as ended, as does one whose timer state is
     * TERMINATED.
     */
    @Override public boolean isWatchEnded() { return null == task || task.getState() == TimerThread.State.TERMINATED; }
    @Override public int replyRefreshRate() { return 100; }
    /**
     * Before init has created a worker, ALIVE_DETECT is reported.
     */
    @Override public TaskType getTaskType() { if (null != task) return task.type; else return TaskType.ALIVE_DETECT; }

    /**
     * Builds a rear-middle-front pattern with < for a covered sensor and - for a free one; for
     * example, rear and middle covered with the front free gives <<-. Only a change from lastLoc
     * is logged, which keeps the frequent scan loop from flooding the log.
     */
    private void logCardLocation(CardLocation loc) {
        String thisLoc = (loc.rear?"<":"-") + (loc.middle?"<":"-") + (loc.front?"<":"-");
        if (!thisLoc.equals(lastLoc)) {
            lastLoc = thisLoc;
            reader.log(6,"Card Location : Rear-Middle-Front = "+thisLoc);
        }
    }

    /**
     * Worker thread that holds the per-task state. runTask dispatches on type on each pass.
     * changeTask is called from other threads and from inside the worker itself to swap the task
     * and reset state. The scan flags form a state machine whose meaning depends on hvToTryAgain
     * and autoConsumed together.
     */
    private class SubTask extends TimerThread implements Watchable {
        private CardInfo targetCard;
        private CardInfo dummyCard;
        /**
         * Credit and Klub11 parts of targetCard, extracted by changeTask so the poll and pay steps
         * can compare text IDs.
         */
        private CreditCard targetCreditCard = null;
        private Klub11Card targetKlubCard = null;
        protected TaskType type = TaskType.NULL;
        /**
         * In the first trial this becomes true once auto-consume was enabled on an empty reader;
         * in the second trial, once a consume command was sent.
         */
        private boolean autoConsumed = false;
        /**
         * Second-trial mode, entered when a card stalls across the front and middle sensors or its
         * tracks cannot be read.
         */
        private boolean hvToTryAgain = false;
        private boolean retried = false;
        /**
         * Suppresses repeated waiting messages in the log.
         */
        private boolean waitPrinted = false;
        /**
         * Set once the POLLING event has fired for the current card; an empty reader after that
         * means the card was withdrawn.
         */
        private boolean pollingFired = false;
        /**
         * Grants one 300 pause when a card covers the front and middle sensors, before switching
         * to the second trial.
         */
        private boolean skipOnceFrontMiddle = true;
        /**
         * Consecutive failed location reads; cleared whenever a location is returned.
         */
        private int noResponseCount = 0;
        /**
         * Failed consume attempts while the card sits at the front only; one failure is tolerated.
         */
        private int cardAtFrontCount = 0;
        /**
         * Payment amount; it is null for POLL, since startPoll passes null.
         */
        private BigDecimal amount;
        SubTask() { super(reader.devType.getTag()+"SubTask",6); }

        /**
         * Synchronized, so concurrent callers apply one change at a time. The type is set to NULL
         * and the thread interrupted before the fields are rewritten, so a loop pass starting
         * meanwhile idles rather than acting on half-updated targets. The new type is then set and
         * the thread interrupted again. Scan counters and flags, and the outer lastLoc, are reset
         * only for POLL and PAYMENT.
         */
        protected synchronized void changeTask(TaskType type,CardInfo targetCard,BigDecimal amount) {
            // A repeated ALIVE_DETECT request is ignored, so calling stopPoll twice does not
            // interrupt the running alive check.
            if ((TaskType.ALIVE_DETECT == this.type) && (this.type == type)) return;
            this.type = TaskType.NULL;
            interrupt();
            dummyCard = null;
            targetCreditCard = null;
            targetKlubCard = null;
            this.targetCard = targetCard;
            this.amount = amount;
            if (null != targetCard && targetCard.contains(CardType.CREDITCARD)) {
                targetCreditCard = targetCard.getCreditCard();
            }
            if (null != targetCard && targetCard.contains(CardType.KLUB11)) {
                targetKlubCard = targetCard.getKlub11Card();
            }
            if ((TaskType.POLL == type) || (TaskType.PAYMENT == type)) {
                autoConsumed = false;
                hvToTryAgain = false;
                waitPrinted = false;
                retried = false;
                pollingFired = false;
                skipOnceFrontMiddle = true;
                noResponseCount = 0;
                cardAtFrontCount = 0;
                lastLoc = "";
            }
            this.type = type;
            interrupt();
            reader.log(7,"Task Type : "+type);
        }

        @Override public String getGroup() { return "Card Reader SubTask"; }
        @Override public boolean isWatchEnded() { return getState() == TimerThread.State.TERMINATED; }
        /**
         * Refreshed less often while the worker is only alive-detecting.
         */
        @Override public int replyRefreshRate() { return (type==TaskType.ALIVE_DETECT)?1000:100; }

        //******************************************************************
        //          Alive Task
        //******************************************************************
        private boolean aliveTask() {
            // Refreshes the data files and makes sure a port and protocol exist. When an error was
            // recorded, it reruns baud sync, resync, reset, baud sync and resync; &= keeps every
            // step running, but any false result retries after 100. Otherwise it sleeps the alive
            // interval times 1000, or only 100 while watching for a taken card.
            CreditCard.updateDatFiles();
            try {
                if (null == mcp) {
                    reader.port.openPort(reader.dataportString);
                    mcp = new McpProtocol(reader.port);
                }
                if (reader.errorBefore) {
                    boolean result = true;
                    result &= mcp.baudSync();
                    result &= mcp.reSync();
                    result &= mcp.reset();
                    result &= mcp.baudSync();
                    result &= mcp.reSync();
                    if (!result) {
                        return sleep(100);
                    }
                }

                //force consumption disable & card check
                if (IntelliStripe320Protocol.setAutoConsume(mcp, false)
                   |IntelliStripe320Protocol.ejectCard(mcp)
                   |IntelliStripe320Protocol.clearData(mcp)
                   ) {
                    // Reached when at least one of the three commands returned true; they are
                    // joined with | rather than ||, so all three are always sent. Leaving the
                    // error state fires a single NORMAL event.
                    if (reader.errorBefore) {
                        reader.errorBefore = false;
                        reader.fireCardActionEvent(new CardEvent(reader,type,CardEventType.NORMAL,CardType.CREDITCARD,targetCard));
                    }
                } else {
                    // Error events fire only on the switch into the error state, not on every
                    // failed cycle.
                    if (!reader.errorBefore) {
                        reader.errorBefore = true;
                        reader.fireCardActionEvent(new CardEvent(reader,type,100001,CardType.CREDITCARD,targetCard));
                    }
                    return sleep(100);
                }

                // With absent detection on and an inserted card not yet taken, the sensors are
                // checked every 100 instead of every full alive interval. All three sensors free
                // marks the card taken and fires TAKEN with no card info.
                if (ejectDetect && cardInserted && !cardTaken) {
                    CardLocation loc = IntelliStripe320Protocol.getCardLocation(mcp);
                    if (null != loc) {
                        logCardLocation(loc);
                        if (!loc.rear && !loc.middle && !loc.front) {//front,middle,rear all false => taken
                            cardInserted = false;
                            cardTaken = true;
                            if (ejectDetect) reader.fireCardActionEvent(new CardEvent(reader,type,CardEventType.TAKEN,CardType.CREDITCARD,null));
                        }
                    }
                    return sleep(100);
                }
            } catch (DataPortException dpe) {
                reader.log(4,"Port Error : " + dpe.getMessage());
                if (!reader.errorBefore) {
                    reader.errorBefore = true;
                    reader.fireCardActionEvent(new CardEvent(reader,type,100001,CardType.CREDITCARD,targetCard));
                }
                return sleep(100);
            } catch (InterruptedException ignore) {
                if (type != TaskType.CLOSE) {
                    try { mcp.reSync(); } catch (Exception e) {}
                }
                return false;
            }
            // For example, an interval of 30 sleeps 30000.
            return sleep(reader.aliveCheckInterval*1000);
        }

        //******************************************************************
        //          Exam & Payment Task
        //******************************************************************
        private boolean scanTask() {
            // Runs one step of the POLL or PAYMENT state machine from a fresh sensor reading, then
            // usually sleeps 50. Card faults are raised as CardReaderException and handled at the
            // end: the card is ejected and the code reported, but the task type is left unchanged,
            // so scanning carries on for the next card.
            try {
                CardLocation loc = IntelliStripe320Protocol.getCardLocation(mcp);
                // A null location is a failed read. A successful resync retries after 50 without
                // counting the miss. Otherwise the miss is counted, and the first four consecutive
                // misses just wait 100. From the fifth on, a full baud sync, resync and clear is
                // tried; success restarts the first trial from a clean state, and failure fires
                // the error event once. A successful recovery does not clear the count; only the
                // next real location does.
                if (null == loc) {//Communication error occurred
                    if (mcp.reSync()) return sleep(50);
                    noResponseCount++;
                    if (noResponseCount < 5) return sleep(100);
                    if (mcp.baudSync() && mcp.reSync() && IntelliStripe320Protocol.clearData(mcp)) {
                        autoConsumed = false;
                        retried = false;
                        waitPrinted = false;
                        return sleep(50);
                    }
                    if (!reader.errorBefore) {
                        reader.fireCardActionEvent(new CardEvent(reader,type,100001,CardType.CREDITCARD,targetCard));
                        reader.errorBefore = true;
                    }
                    return sleep(50);
                } else {
                    noResponseCount = 0;
                }
                // A good reading ends any error state with one NORMAL event.
                if (reader.errorBefore) {
                    reader.errorBefore = false;
                    reader.fireCardActionEvent(new CardEvent(reader,type,CardEventType.NORMAL,CardType.CREDITCARD,targetCard));
                }
                logCardLocation(loc);

                // Card Action and Tracking
                if (!hvToTryAgain) {//first try : consume the passed card
                    // Before auto-consume is on, the reader is first emptied: a card inside is
                    // ejected, and a card at the front is left for the user to take. Only an empty
                    // reader gets its data cleared and auto-consume enabled. The front-middle
                    // pause and the front failure count are also renewed here, so each new card
                    // gets them fresh.
                    if (!autoConsumed) {//consume disabled
                        if (loc.rear  || loc.middle) { //card floating in reader
                            reader.log(8,"Card in reader, ejecting");
                            IntelliStripe320Protocol.ejectCard(mcp);
                            waitPrinted = false;
                            cardInserted = false;
                            cardTaken = false;
                        } else if (loc.front) { //card at front, waiting to be taken
                            reader.log(8,"Card ejected, wait taken");
                            waitPrinted = true;
                            cardInserted = false;
                            cardTaken = false;
                        } else if (!loc.rear && !loc.middle && !loc.front) {
                            reader.log(8,"No card detected, enable consume");
                            waitPrinted = false;
                            IntelliStripe320Protocol.clearData(mcp);
                            // autoConsumed follows the command's result, so a refused enable
                            // repeats this step on the next scan.
                            autoConsumed = IntelliStripe320Protocol.setAutoConsume(mcp, true);
                            cardAtFrontCount = 0;
                            cardInserted = false;
                            cardTaken = false;
                            skipOnceFrontMiddle = true;
                        }
                    } else {//consume enabled
                        // Sensor patterns are tested in order. All three covered falls into the
                        // front-and-middle branch, while rear only, middle only, or rear and front
                        // without middle match nothing and just wait.
                        if (!loc.rear && !loc.middle && !loc.front) {  //no card, waiting for card
                            // An empty reader after POLLING has fired means the card was pulled
                            // out before it could be read.
                            if (pollingFired) {
                                if (!waitPrinted) {
                                    reader.log(8,"Card removed after polling event");
                                }
                                cardInserted = false;
                                cardTaken = false;
                                throw new CardReaderException(reader.id,reader.devType,CardType.CREDITCARD,100016);
                            }
                            if (!waitPrinted) {
                                reader.log(8,"Waiting card");
                            }
                            waitPrinted = true;
                        } else if (!loc.rear && !loc.middle && loc.front) { //card at front, try consume
                            // The first front-only sighting only announces the card with a POLLING
                            // event; consuming starts on the next scan. For example, scan one
                            // fires POLLING, and scan two's consume returns nonzero, making the
                            // count 1. If the card is still at the front on scan three, it is
                            // rejected with 100016.
                            if (!pollingFired) {
                                reader.log(8,"Card entering");
                                reader.fireCardActionEvent(new CardEvent(reader,type,CardEventType.POLLING,CardType.CREDITCARD,null));
                                pollingFired = true;
                                cardInserted = true;
                                cardTaken = false;
                                return sleep(100);
                            }
                            if (cardAtFrontCount != 0) {
                                throw new CardReaderException(reader.id,reader.devType,CardType.CREDITCARD,100016);
                            }
                            int result = IntelliStripe320Protocol.consumeCard(mcp);
                            if (result != 0) {
                                cardAtFrontCount++;
                                reader.log(8,"Card stop at front for too long , consume result : "+result + " trial : "+cardAtFrontCount);
                            }
                        } else if (loc.front && loc.middle) {
                            // A card covering the front and middle sensors gets one 300 wait in
                            // case it is still moving in; if it is seen there again, the second
                            // trial starts.
                            if (skipOnceFrontMiddle) {
                                reader.log(8,"Card still entering , wait longer time");
                                skipOnceFrontMiddle = false;
                                return sleep(300);
                            }
                            reader.log(8,"Card can't enter , switch to 2nd trial");
                            hvToTryAgain = true;
                            retried = false;
                            autoConsumed = false;
                            cardAtFrontCount = 0;
                        } else if (loc.rear && loc.middle) { //card in reader, get track
                            reader.log(8,"Card in reader, get track");
                            // Only a read that has a card, has data and has no track error is
                            // decoded, and the card goes to pollTask or payTask according to the
                            // task type. Any other result switches to the second trial, which
                            // ejects the card and takes it in again.
                            TrackInfo track = IntelliStripe320Protocol.getAllTrackData(mcp);
                            if (null != track) {
                                if (!track.isNoCard() && !track.isBlankCard() && !track.isTrackError()) {
                                    Card card = MagneticTapeAnalyser.getCard(reader,track.trackData);
                                    cardInserted = true;
                                    cardTaken = false;
                                    if (type == TaskType.POLL) return pollTask(card);
                                    else if (type == TaskType.PAYMENT) return payTask(card);
                                } else {//fail to get card -> eject and try again
                                    if (track.isNoCard()) {
                                        reader.log(4,"No card");
                                    } else if (track.isBlankCard()) {
                                        reader.log(4,"Blank card");
                                    } else {
                                        reader.log(4,"Track error");
                                    }
                                    hvToTryAgain = true;
                                    retried = false;
                                    autoConsumed = false;
                                    cardAtFrontCount = 0;
                                }
                            } else {
                                // A null track read is counted here, but the next successful
                                // location read clears the count again.
                                noResponseCount++;
                            }
                        }
                    }//end of (autoConsumed) else
                } else {//hv to try again : card probablly jammed in front or middle
                    // Second trial without a consume yet: the card is ejected until it sits at the
                    // front only, then consumed once. A card covering front and middle matches the
                    // rear-or-middle branch and is ejected. An empty reader rejects with 100016.
                    if (!autoConsumed) {//not consume before (everything is weird)
                        if (!loc.rear && !loc.middle && loc.front) { //card ejected to front, try consume
                            reader.log(8,"2nd try , Card ejected to front, consuming");
                            waitPrinted = false;
                            IntelliStripe320Protocol.consumeCard(mcp);
                            // Marked as consumed whatever consumeCard returned; the next scan then
                            // expects the card at rear and middle.
                            autoConsumed = true;
                        } else if (!loc.rear && !loc.middle && !loc.front) {
                            reader.log(8,"2nd try , No card detected");
                            throw new CardReaderException(reader.id,reader.devType,CardType.CREDITCARD,100016);
                        } else if (loc.rear || loc.middle)  { //card in reader
                            reader.log(8,"2nd try , Card in reader, ejecting");
                            IntelliStripe320Protocol.ejectCard(mcp);
                            waitPrinted = false;
                        }
                    } else {//consume done, check and get track
                        // After the second consume the tracks must read cleanly. Any position
                        // other than rear plus middle on the following scan rejects the card with
                        // 100016, and no third trial follows.
                        if (loc.rear && loc.middle) { //card in reader, get track
                            reader.log(8,"2nd try , Card in reader, get track");
                            TrackInfo track = IntelliStripe320Protocol.getAllTrackData(mcp);
                            if (null != track) {
                                if (!track.isNoCard() && !track.isBlankCard() && !track.isTrackError()) {
                                    Card card = MagneticTapeAnalyser.getCard(reader,track.trackData);
                                    cardInserted = true;
                                    cardTaken = false;
                                    if (type == TaskType.POLL) return pollTask(card);
                                    else if (type == TaskType.PAYMENT) return payTask(card);
                                } else {//fail to get card -> fail
                                    if (track.isNoCard()) {
                                        reader.log(4,"No card");
                                    } else if (track.isBlankCard()) {
                                        reader.log(4,"Blank card");
                                    } else {
                                        reader.log(4,"Track error");
                                    }
                                    throw new CardReaderException(reader.id,reader.devType,CardType.CREDITCARD,100016);
                                }
                            } else {
                                noResponseCount++;
                            }
                        } else {
                            reader.log(8,"2nd try , No card detected after consume executed");
                            throw new CardReaderException(reader.id,reader.devType,CardType.CREDITCARD,100016);
                        }
                    }
                }//end of hvtotryagain-else
            } catch (DataPortException dpe) {
                reader.log(4,"Port Error : " + dpe.getMessage());
                if (!reader.errorBefore) {
                    reader.errorBefore = true;
                    reader.fireCardActionEvent(new CardEvent(reader,type,100001,CardType.CREDITCARD,targetCard));
                }
                return sleep(100);
            } catch (InterruptedException ie) {
                if (type != TaskType.CLOSE) {
                    try { mcp.reSync(); } catch (Exception e) {}
                }
                return false;
            } catch (CardReaderException cre) {
                try {
                    hvToTryAgain = false;
                    autoConsumed = false;
                    waitPrinted = false;
                    retried = false;
                    cardInserted = false;
                    cardTaken = false;
                    pollingFired = false;
                    noResponseCount = 0;
                    IntelliStripe320Protocol.clearData(mcp);
                    IntelliStripe320Protocol.ejectCard(mcp);
                    reader.fireCardActionEvent(new CardEvent(reader,type,cre.getErrorCode(),cre.getCardType(),targetCard));
                    dummyCard = null;
                    IntelliStripe320Protocol.playTone(mcp,2);
                } catch (DataPortException dpe) {
                    reader.log(4,"Port Error : " + dpe.getMessage());
                    if (!reader.errorBefore) {
                        reader.errorBefore = true;
                        reader.fireCardActionEvent(new CardEvent(reader,type,100001,CardType.CREDITCARD,targetCard));
                    }
                    return sleep(100);
                } catch (Exception e) {
                }
            } catch (Exception e) {
                // Any other exception is only logged, and the step ends with the usual 50 sleep.
                reader.log(e);
            }
            return sleep(50);
        }

        //******************************************************************
        //          Task : Poll & Pay
        //******************************************************************
        private boolean pollTask(Card card) throws CardReaderException {
            // Accepts Visa, Master and Union credit cards and Klub11 cards; any other type is
            // rejected with 100024. If the target holds no card of that kind, the read card is
            // added to the target (created if absent) and reported as POLLED. If it does, the text
            // IDs must match, or the card is rejected with 100017. The event is built before
            // changeTask(NULL) because changeTask clears targetCard. The task is stopped before
            // the event fires, so a listener that starts a new task is not overridden by this
            // method afterwards.
            switch (card.type) {
            case VISA_CREDITCARD:
            case MASTER_CREDITCARD:
            case UNION_CREDITCARD:
                if (null == targetCreditCard) { //poll first card
                    if (null == targetCard) targetCard = new CardInfo();
                    targetCard.addCard(card);
                    CardEvent event = new CardEvent(reader,type,CardEventType.POLLED,card.getCardType(),targetCard);
                    // task refers to this same worker, so the call interrupts the running thread
                    // itself and leaves it idling in noTask.
                    task.changeTask(TaskType.NULL,null,null); //stop scanning
                    reader.fireCardActionEvent(event);
                    return true;
                } else if (targetCreditCard.getTextID().equals(card.getTextID())) {//polled card
                    targetCard.addCard(card);
                    CardEvent event = new CardEvent(reader,type,CardEventType.POLLED,card.getCardType(),targetCard);
                    task.changeTask(TaskType.NULL,null,null); //stop scanning
                    reader.fireCardActionEvent(event);
                    return true;
                } else { //other card
                    throw new CardReaderException(reader.id,reader.devType,card.getCardType(),100017);
                }
            case KLUB11:
                if (null == targetKlubCard) { //poll first card
                    if (null == targetCard) targetCard = new CardInfo();
                    targetCard.addCard(card);
                    CardEvent event = new CardEvent(reader,type,CardEventType.POLLED,card.getCardType(),targetCard);
                    task.changeTask(TaskType.NULL,null,null); //stop scanning
                    reader.fireCardActionEvent(event);
                    return true;
                } else if (targetKlubCard.getTextID().equals(card.getTextID())) {//polled card
                    targetCard.addCard(card);
                    CardEvent event = new CardEvent(reader,type,CardEventType.POLLED,card.getCardType(),targetCard);
                    task.changeTask(TaskType.NULL,null,null); //stop scanning
                    reader.fireCardActionEvent(event);
                    return true;
                } else { //other card
                    throw new CardReaderException(reader.id,reader.devType,card.getCardType(),100017);
                }
            default:
                throw new CardReaderException(reader.id,reader.devType,card.getCardType(),100024);
            }
        }
        /**
         * Only credit cards can pay; Klub11 and other types are rejected here with 100024. The
         * payable-ID, expiry and limit checks run in that order. The same target matching as in
         * pollTask then applies, with a tone and a PAID event on success. amount must be non-null,
         * as it is for a PAYMENT task started through startPaid with an amount.
         */
        private boolean payTask(Card card) throws CardReaderException,InterruptedException,DataPortException {
            switch (card.type) {
            case VISA_CREDITCARD:
            case MASTER_CREDITCARD:
            case UNION_CREDITCARD:
                //check card id, expiry and limit
                if (!reader.checkThisIDPayable(card.getTextID())) {
                    dummyCard = new CardInfo(); dummyCard.addCard(card);
                    throw new CardReaderException(reader.id,reader.devType,card.getCardType(),300002);
                }
                reader.log(6,"Checking expiry...");
                if (((CreditCard)card).isExpired()) {
                    dummyCard = new CardInfo(); dummyCard.addCard(card);
                    throw new CardReaderException(reader.id,reader.devType,card.getCardType(),300011);
                }
                reader.log(6,"Checking limit...");
                // The limit comparison works as in startPaid: an amount equal to the limit passes,
                // and a larger one raises 100048.
                if (amount.compareTo(((CreditCard)card).getCardLimit()) > 0) {
                    dummyCard = new CardInfo(); dummyCard.addCard(card);
                    throw new CardReaderException(reader.id,reader.devType,card.getCardType(),100048);
                }

                if (null == targetCreditCard) { //pay first card
                    if (null == targetCard) targetCard = new CardInfo();
                    targetCard.addCard(card);
                    try { IntelliStripe320Protocol.playTone(mcp,1); } catch (Exception e) {}
                    CardEvent event = new CardEvent(reader,type,CardEventType.PAID,card.getCardType(),targetCard);
                    task.changeTask(TaskType.NULL,null,null); //stop scanning
                    reader.fireCardActionEvent(event);
                    return true;
                } else if (targetCreditCard.getTextID().equals(card.getTextID())) {//paid card
                    targetCard.addCard(card);
                    try { IntelliStripe320Protocol.playTone(mcp,1); } catch (Exception e) {}
                    CardEvent event = new CardEvent(reader,type,CardEventType.PAID,card.getCardType(),targetCard);
                    task.changeTask(TaskType.NULL,null,null); //stop scanning
                    reader.fireCardActionEvent(event);
                    return true;
                } else { //other card
                    throw new CardReaderException(reader.id,reader.devType,card.getCardType(),100017);
                }
            default:
                throw new CardReaderException(reader.id,reader.devType,card.getCardType(),100024);
            }
        }
        /**
         * Idle step for NULL, INIT and any type other than ALIVE_DETECT, POLL, PAYMENT and CLOSE;
         * it wakes every 100 to let runTask recheck the type.
         */
        private boolean noTask() {
            //sleep until a new task comes
            return sleep(100);
        }

        //******************************************************************
        //          Task Loop
        //******************************************************************
        @Override public void runTask() {
            // Runs while the timer state is EXECUTING and re-reads type on each pass, so a
            // changeTask call takes effect on the next iteration; the step results are ignored.
            // lastType starts at INIT, so the starting type is normally logged on the first pass.
            // CLOSE ends the loop outright.
            TaskType lastType = TaskType.INIT;
            while (TimerThread.State.EXECUTING.equals(getState())) {
                if (lastType != type) {
                    reader.log(5,lastType,"Task Type "+lastType+" -> "+type);
                    lastType = type;
                }
                switch (type) {
                    case ALIVE_DETECT: aliveTask(); break;
                    case POLL: scanTask(); break;
                    case PAYMENT: scanTask(); break;
                    case CLOSE: return;
                    default: noTask(); break;
                }
            }
        }
    }
}
