/*
 * Drives a card reader through native calls on a background worker. The constructor reads the
 * reader's parameters, and init opens the serial port and starts a SubTask timer thread. The
 * interface methods (startPoll, startPaid, startWrite and their stop methods) only switch that
 * thread's current task. The thread then loops: in alive detection it checks the link, in POLL it
 * reads a card, in PAYMENT it deducts points, and in WRITE it updates a card. Each finished
 * operation is reported as a CardEvent through CardReader.fireCardActionEvent, and the errorBefore
 * flag on the shared reader tracks whether the link is in error. A dialog-based simulator can
 * replace a polled card when the reader is simulating.
 */
package dksh.card;

import dksh.debug.DebugItem;
import dksh.guitool.BorderTool;
import dksh.guitool.JDateChooser;
import dksh.guitool.JDoubleField;
import dksh.guitool.JIntegerChooser;
import dksh.guitool.LookAndFeel;
import dksh.util.OS;
import dksh.util.TimerThread;
import dksh.util.Watchable;

import java.awt.CheckboxMenuItem;
import java.awt.GridLayout;
import java.awt.Menu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The reader object is shared with the rest of the card package: this class reads its settings
 * (aliveCheckInterval, pollTheseType, timer) and keeps its errorBefore flag up to date, so error
 * and NORMAL events fire only when that flag changes.
 */
public class LinkMifareReader implements CardDevice, CardReaderDevice, CardPaymentDevice, CardWriterDevice, Watchable
{
    /**
     * These values match the card type codes that mf5GetType returns, as listed next to that
     * method, and getSimCard switches on them.
     */
    public static final int NORMAL_MONTHLY = 0 ;
    public static final int DISTRICT_PASS = 1 ;
    public static final int ONE_LINK = 2 ;
    public static final int SPC = 4 ;
    /**
     * Appended to a stored point card's ID in instantPoll and removed again in payTask before the
     * ID is passed to mf5Deduct.
     */
    public static final String SPC_TAIL = "9" ;

    /**
     * Runs once when the class loads. Both library files must exist in the working directory
     * before JniMf5Rw is loaded; if either is missing, an error dialog is shown and nothing is
     * loaded, so any native method called later fails with UnsatisfiedLinkError.
     */
    static
    {
        if (!new File("MF5_RW.dll").exists())
            JOptionPane.showMessageDialog(LookAndFeel.MAINUI, "MF5_RW.dll not found in project folder.", "Link Mifare Reader", JOptionPane.ERROR_MESSAGE);
        else
        if (!new File("JniMf5Rw.dll").exists())
            JOptionPane.showMessageDialog(LookAndFeel.MAINUI, "JniMf5Rw.dll not found in project folder.", "Link Mifare Reader", JOptionPane.ERROR_MESSAGE);
        else
        {
            System.loadLibrary("JniMf5Rw") ;
            // Called straight after loading, so a library that loads but cannot link fails here at
            // class load time rather than at the first card operation.
            mf5LinkTest() ;
        }
    }

    /**
     * Owned by the caller; this class only reads its settings and writes its errorBefore,
     * simulator and acceptTypes state.
     */
    private final CardReader reader ;
    /**
     * Created in init and replaced on each init call; the interface methods dereference it, so
     * they must not be called before init.
     */
    private SubTask task ;
    /**
     * Parsed from the "zr:", "fac:" and "dev:" parameters and passed unchanged to every
     * mf5InitComm call. zrCode and facKey are also stamped on written cards, and facKey decides
     * whether the simulator reverses a One Link ID.
     */
    private int zrCode = 0, facKey = 0, devId = 0 ;
    /**
     * Parsed from the dataport string in init and reused by each later re-initialisation in
     * aliveTask.
     */
    private int cPort = 1 ;
    /**
     * The native debug level from the last successful initialisation. aliveTask compares it with
     * getDebugLevel() and re-initialises the port when the log level has changed.
     */
    private int lastDebugLevel = 0 ;
    /**
     * Written by instantPoll when a card was read but the poll result was an error. pollTask
     * clears it before each poll and reads it after a failure, so it can attach that card to the
     * error event.
     */
    private Card errorCard = null ;
    private CardType errorCardType = CardType.MIFARE ;

    /**
     * Each parameter is matched by prefix or exact text. Empty strings are skipped, numeric values
     * that fail to parse throw NumberFormatException, and any other unknown value throws
     * CardReaderException 200004. For example, "zr:12" sets zrCode to 12, while "linkspc" adds
     * STORED_POINT to the accepted types.
     */
    public LinkMifareReader(CardReader reader, String[] parameters) throws CardReaderException
    {
        this.reader = reader ;

        for (String param : parameters)
        {
            if (!"".equals(param))
            {
                if (param.startsWith("alivecheck:"))
                    reader.setAliveCheckInterval(Integer.parseInt(CardReaderParameter.getParam(param, "alivecheck:"))) ;
                else
                if (param.startsWith("paymentblock:"))
                    reader.setPaymentBlockingPeriod(Integer.parseInt(CardReaderParameter.getParam(param, "paymentblock:"))) ;
                else
                if (param.startsWith("zr:"))
                    zrCode = Integer.parseInt(CardReaderParameter.getParam(param, "zr:")) ;
                else
                if (param.startsWith("fac:"))
                    facKey = Integer.parseInt(CardReaderParameter.getParam(param, "fac:")) ;
                else
                if (param.startsWith("dev:"))
                    devId = Integer.parseInt(CardReaderParameter.getParam(param, "dev:")) ;
                else
                if ("linkmonthly".equals(param))
                    reader.acceptTypes.add(CardType.MIFARE) ;
                else
                if ("linkdistrict".equals(param))
                    reader.acceptTypes.add(CardType.DISTRICT_PASS) ;
                else
                if ("linkonelink".equals(param))
                    reader.acceptTypes.add(CardType.ONE_LINK) ;
                else
                if ("linkspc".equals(param))
                    reader.acceptTypes.add(CardType.STORED_POINT) ;
                else
                    throw new CardReaderException(reader.id, reader.devType, CardType.OCTOPUS, 200004) ;
            }
        }

        // Recorded here so the first alive pass after init sees no change in log level and does
        // not re-initialise the port without need.
        lastDebugLevel = getDebugLevel() ;

        // The simulator checkbox is added only when the shared card menu exists;
        // reader.isSimulating, checked in instantPoll, presumably depends on it.
        if (null != CardReader.cardMenu)
        {
            Menu readerMenu = new Menu(reader.devType.getTag()) ;
            reader.simulator = new CheckboxMenuItem("Card Simulate") ;
            readerMenu.add(reader.simulator) ;
            CardReader.cardMenu.add(readerMenu) ;
            CardReader.cardMenu.setEnabled(true) ;
        }
    }

    /**
     * Opens the port and starts the worker. Success clears errorBefore; failure sets it and
     * rethrows. The finally block always creates and schedules a new SubTask, so alive detection
     * starts even after a failed open and keeps retrying through aliveTask.
     */
    @Override
    public void init() throws CardReaderException
    {
        try
        {
            // Runs only on Windows; any other OS throws 200001, which still goes through the catch
            // and the finally below.
            if (!OS.isWindows())
                throw new CardReaderException(reader.id, reader.devType, CardType.MIFARE, 200001) ;

            // The port number is the text after "COM" in the first comma-separated field after the
            // first '-'. For example, a dataport string ending in "-COM3,9600" gives port 3.
            String[] param = reader.dataportString.split("-")[1].split(",") ;
            cPort = Integer.parseInt(param[0].substring(param[0].indexOf("COM") + 3)) ;
            reader.log(5, "Connecting to Link Mifare Reader on Port : " + cPort + "...") ;

            int result ;
            // The fifth argument is the connect mode: 1 when card debugging at level 6 is
            // accepted, otherwise 0. Native result 1 means success; any other value is logged and
            // thrown as the error code.
            if (DebugItem.CARD.accept(6))
                result = mf5InitComm(cPort, zrCode, facKey, devId, 1, lastDebugLevel) ;
            else
                result = mf5InitComm(cPort, zrCode, facKey, devId, 0, lastDebugLevel) ;

            reader.log(9, "Jni", "mf5InitComm : " + result) ;
            if (result != 1)
            {
                reader.log(6, CardError.getMessage(result)) ;
                throw new CardReaderException(reader.id, reader.devType, CardType.MIFARE, result) ;
            }
            else
            {
                reader.log(7, "ZR = " + zrCode + " , Fac = " + facKey + " , Dev = " + devId + " , Debug = " + lastDebugLevel) ;
                reader.errorBefore = false ;
            }
        }
        catch (CardReaderException cre)
        {
            reader.errorBefore = true ;
            throw cre ;
        }
        finally
        {
            // Run watch enabled task
            task = new SubTask() ;
            // A fresh SubTask has type NULL, so this switch is never skipped by the ALIVE_DETECT
            // guard in changeTask; it also clears aliveInit, so the first alive pass
            // re-initialises the port.
            task.changeTask(TaskType.ALIVE_DETECT, null, null) ;
            // Schedules the worker on the reader's shared timer after a 500 ms delay, when runTask
            // starts its loop.
            reader.timer.schedule(task, 500) ;  // Start with 500ms delay
        }
    }

    /**
     * Switching to CLOSE makes runTask return on its next check; genSonud(2, 200) then calls sound
     * indexes 0, 1 and 2 with two 200 ms gaps.
     */
    @Override
    public void close() throws CardReaderException
    {
        task.changeTask(TaskType.CLOSE, null, null) ;
        genSonud(2, 200);
    }

    /**
     * A non-null targetCard restricts the poll to that card's IDs; instantPoll throws 100017 for
     * any other card of the same type.
     */
    @Override
    public void startPoll(CardInfo targetCard)
    {
        task.changeTask(TaskType.POLL, targetCard, null) ;
    }

    @Override
    public void stopPoll()
    {
        task.changeTask(TaskType.ALIVE_DETECT, null, null) ;
    }

    /**
     * The amount is deducted from the STORED_POINT card inside card; without one, payTask fails
     * with 160001.
     */
    @Override
    public void startPaid(CardInfo card, BigDecimal amount)
    {
        task.changeTask(TaskType.PAYMENT, card, amount) ;
    }

    @Override
    public void stopPaid()
    {
        task.changeTask(TaskType.ALIVE_DETECT, null, null) ;
    }

    /**
     * Uses the write overload of changeTask, which recomputes writeCardType from card. writeTask
     * accepts only District Pass or One Link cards and passes writeMode to mf5UpdateFacility; data
     * is stored but writeTask does not read it.
     */
    @Override
    public void startWrite(CardInfo card, int writeMode, byte[][] data)
    {
        task.changeTask(TaskType.WRITE, card, writeMode, data) ;
    }

    @Override
    public void stopWrite()
    {
        task.changeTask(TaskType.ALIVE_DETECT, null, null) ;
    }

    /**
     * This reader produces no day-end files, so it returns null rather than an empty array.
     */
    @Override
    public File[] dayEndJob()
    {
        return null ;
    }

    /**
     * Before init creates the worker, the reader reports itself as in alive detection.
     */
    @Override
    public TaskType getTaskType()
    {
        if (null != task)
            return task.type ;
        else
            return TaskType.ALIVE_DETECT ;
    }

    @Override
    public String getGroup()
    {
        return "Card Reader" ;
    }

    /**
     * True before init has run, or once the worker thread has terminated after a CLOSE.
     */
    @Override
    public boolean isWatchEnded()
    {
        return (null == task || task.getState() == TimerThread.State.TERMINATED) ;
    }

    @Override
    public int replyRefreshRate()
    {
        return 1000 ;
    }

    /**
     * Maps the CARD log level to the native debug level: 9 gives 2, 8 gives 1, and any other level
     * gives 0.
     */
    private int getDebugLevel()
    {
        if (DebugItem.CARD.getLogLevel() == 9)
            return 2 ;
        else
        if (DebugItem.CARD.getLogLevel() == 8)
            return 1 ;
        else
            return 0 ;
    }

    /**
     * The worker thread that owns all reader I/O after init. Other threads call changeTask to set
     * the task type and its target, and the interrupt in changeTask wakes runTask from its current
     * sleep so the new task starts at once. changeTask is synchronized on this worker; payTask
     * takes a snapshot under the same lock.
     */
    private class SubTask extends TimerThread implements Watchable
    {
        /**
         * Set by the first changeTask overload and read only by payTask.
         */
        private BigDecimal amount ;
        private CardInfo targetCard ;
        private int writeMode ;
        private byte[][] writeData ;
        /**
         * The card type that events and error codes are reported under. When targetCard holds
         * several types, the later checks in changeTask overwrite it, so STORED_POINT wins over
         * ONE_LINK, which wins over DISTRICT_PASS and MIFARE.
         */
        private CardType writeCardType ;
        private MifareCard targetMifare = null ;
        private DistrictPass targetDistrictPass = null ;
        private OneLinkCard targetOneLinkCard = null ;
        private StoredPointCard targetSpc = null ;
        /**
         * Counts consecutive checks that found nothing. It is compared against 25 in aliveTask and
         * 10 in pollTask; changeTask resets it.
         */
        private int noCardCount = 0 ;
        /**
         * Counts attempts since the last changeTask. Zero marks the first attempt of a pay or
         * write, which adds a short warm-up step.
         */
        private int pollCount = 0 ;
        /**
         * False until a connect-mode-0 mf5InitComm succeeds after entering alive detection;
         * aliveTask retries it on every pass until then.
         */
        private boolean aliveInit = false ;

        /**
         * Read by runTask without the lock on each loop pass, so a change takes effect on the next
         * pass.
         */
        private TaskType type = TaskType.NULL ;

        SubTask()
        {
            super("LinkMifareSubTask", 6) ;
        }

        /**
         * Used for every task except WRITE. It resets all per-task state, stores the new target
         * and amount, and interrupts the worker. The early return means a repeated stopPoll,
         * stopPaid or stopWrite during alive detection neither interrupts the alive sleep nor
         * forces a re-initialisation.
         */
        protected synchronized void changeTask(TaskType type, CardInfo targetCard, BigDecimal amount)
        {
            if (TaskType.ALIVE_DETECT == this.type && this.type == type)
                return ;

            // Entering alive detection forces aliveTask to call mf5InitComm again on its next
            // pass.
            if (TaskType.ALIVE_DETECT == type)
                aliveInit = false ;

            // Simple data reset
            targetMifare = null ;
            targetDistrictPass = null ;
            targetOneLinkCard = null ;
            targetSpc = null ;
            this.type = type ;
            this.amount = amount ;
            this.targetCard = targetCard ;
            noCardCount = 0 ;
            pollCount = 0 ;

            // Each typed part of the target card becomes the filter instantPoll matches against.
            // For example, a CardInfo holding only a DistrictPass sets targetDistrictPass and
            // makes writeCardType DISTRICT_PASS.
            if (null != targetCard)
            {
                if (targetCard.contains(CardType.MIFARE))
                {
                    targetMifare = targetCard.getMifareCard() ;
                    writeCardType = CardType.MIFARE ;
                }
                if (targetCard.contains(CardType.DISTRICT_PASS))
                {
                    targetDistrictPass = targetCard.getDistrictPass() ;
                    writeCardType = CardType.DISTRICT_PASS ;
                }
                if (targetCard.contains(CardType.ONE_LINK))
                {
                    targetOneLinkCard = targetCard.getOneLinkCard() ;
                    writeCardType = CardType.ONE_LINK ;
                }
                if (targetCard.contains(CardType.STORED_POINT))
                {
                    targetSpc = targetCard.getStoredPointCard() ;
                    writeCardType = CardType.STORED_POINT ;
                }
            }

            // Wakes the worker if it is sleeping in one of the task methods; those methods return
            // early when sleep reports false, and runTask then dispatches on the new type.
            interrupt() ;
        }

        /**
         * The WRITE version of changeTask. It clears writeCardType before scanning targetCard, so
         * a null target leaves it null and writeTask rejects the write with 160001.
         */
        protected synchronized void changeTask(TaskType type, CardInfo targetCard, int writeMode, byte[][] data)
        {
            if (TaskType.ALIVE_DETECT == this.type && this.type == type)
                return ;

            if (TaskType.ALIVE_DETECT == type)
                aliveInit = false ;

            // Simple data reset
            targetMifare = null ;
            targetDistrictPass = null ;
            targetOneLinkCard = null ;
            targetSpc = null ;
            this.type = type ;
            this.writeMode = writeMode ;
            writeData = data ;
            writeCardType = null ;
            this.targetCard = targetCard ;
            noCardCount = 0 ;
            pollCount = 0 ;

            if (null != targetCard)
            {
                if (targetCard.contains(CardType.MIFARE))
                {
                    targetMifare = targetCard.getMifareCard() ;
                    writeCardType = CardType.MIFARE ;
                }
                if (targetCard.contains(CardType.DISTRICT_PASS))
                {
                    targetDistrictPass = targetCard.getDistrictPass() ;
                    writeCardType = CardType.DISTRICT_PASS ;
                }
                if (targetCard.contains(CardType.ONE_LINK))
                {
                    targetOneLinkCard = targetCard.getOneLinkCard() ;
                    writeCardType = CardType.ONE_LINK ;
                }
                if (targetCard.contains(CardType.STORED_POINT))
                {
                    targetSpc = targetCard.getStoredPointCard() ;
                    writeCardType = CardType.STORED_POINT ;
                }
            }

            interrupt() ;
        }

        @Override
        public String getGroup()
        {
            return "Card Reader SubTask" ;
        }

        @Override
        public boolean isWatchEnded()
        {
            return (getState() == TimerThread.State.TERMINATED) ;
        }

        /**
         * The watcher checks once a second during alive detection and every 100 ms during active
         * tasks.
         */
        @Override
        public int replyRefreshRate()
        {
            return (type == TaskType.ALIVE_DETECT) ? 1000 : 100 ;
        }

        /**
         * One pass of link supervision. It sleeps aliveCheckInterval seconds while the link is
         * healthy, or 100 ms while in error. With no error and an unchanged log level it only
         * probes the reader; otherwise it re-initialises in connect mode 1 with the current debug
         * level. For example, with an interval of 5 it takes 25 failed probes, about 125 seconds,
         * before the 100001 error event fires.
         */
        private boolean aliveTask()
        {
            if (!aliveInit)
            {
                int result = mf5InitComm(cPort, zrCode, facKey, devId, 0, lastDebugLevel) ;
                reader.log(9, "Jni", "mf5InitComm : " + result) ;
                aliveInit = (result == 1) ;
            }

            // A false return from sleep, which happens when changeTask interrupts it, ends this
            // pass early so runTask can switch to the new task.
            if (!reader.errorBefore)
            {
                if (!sleep(reader.aliveCheckInterval * 1000))
                    return false ;
            }
            else
            {
                if (!sleep(100))
                    return false ;
            }

            int newDebugLevel = getDebugLevel() ;

            // Re-initialising is the only way to pass a new debug level to the native library, and
            // it is also how the link recovers after an error.
            if (!reader.errorBefore && newDebugLevel == lastDebugLevel)  // No need re-init if no error before and log level unchanged
            {
                if (isConnected())
                {
                    noCardCount = 0 ;
                    if (reader.errorBefore)
                    {
                        reader.errorBefore = false ;
                        CardReader.fireCardActionEvent(new CardEvent(reader, type, CardEventType.NORMAL, CardType.MIFARE, targetCard)) ;
                    }
                }
                else
                {
                    // One missed probe is not reported; the error event waits for 25 in a row so
                    // short glitches do not raise it.
                    noCardCount++ ;

                    if (noCardCount >= 25 && !reader.errorBefore)
                    {
                        reader.errorBefore = true ;
                        CardReader.fireCardActionEvent(new CardEvent(reader, type, 100001, CardType.MIFARE, targetCard)) ;
                    }
                }
            }
            else
            {
                int result = mf5InitComm(cPort, zrCode, facKey, devId, 1, newDebugLevel) ;
                reader.log(9, "Jni", "mf5InitComm : " + result) ;

                // A successful re-init stores the new level, so the next pass takes the probe-only
                // branch, and fires NORMAL once if the link had been in error.
                if (result == 1)
                {
                    lastDebugLevel = newDebugLevel ;
                    reader.log(7, type, "ZR = " + zrCode + " , Fac = " + facKey + " , Dev = " + devId + " , Debug = " + lastDebugLevel) ;
                    if (reader.errorBefore)
                    {
                        reader.errorBefore = false ;
                        CardReader.fireCardActionEvent(new CardEvent(reader, type, CardEventType.NORMAL, CardType.MIFARE, targetCard)) ;
                    }
                }
                else
                {
                    // The error event fires only on the change into error, not on every failed
                    // retry.
                    if (!reader.errorBefore)
                    {
                        reader.errorBefore = true ;
                        CardReader.fireCardActionEvent(new CardEvent(reader, type, 100001, CardType.MIFARE, targetCard)) ;
                    }
                }
            }

            return true ;
        }

        /**
         * One poll attempt. A card that passes instantPoll's checks sounds success, is added to
         * targetCard (created if null), and is reported as POLLED, after which the task goes idle.
         * Error code 150001 means no card was present; it counts toward a connection check after
         * 10 misses and retries after 200 ms. Any other error is reported with the best card
         * available, sounds failure, and pauses 3000 ms before the next poll.
         */
        private boolean pollTask()
        {
            try
            {
                // Reset before each poll, so the catch below only sees a card recorded during this
                // attempt.
                errorCard = null ;
                errorCardType = CardType.MIFARE ;
                Card polledCard = instantPoll(++pollCount, targetMifare, targetDistrictPass, targetOneLinkCard, targetSpc) ;

                // Any completed poll proves the link works, so a pending error state is cleared
                // and NORMAL is fired.
                noCardCount = 0 ;
                if (reader.errorBefore)
                {
                    reader.errorBefore = false ;
                    CardReader.fireCardActionEvent(new CardEvent(reader, type, CardEventType.NORMAL, CardType.MIFARE, targetCard)) ;
                }

                genSuccessSound() ;

                if (null == targetCard)
                    targetCard = new CardInfo() ;

                targetCard.addCard(polledCard) ;
                // The event captures targetCard before changeTask(NULL) clears the field. It is
                // fired after the switch so that a listener which starts a new task from the event
                // is not overwritten by the switch to NULL.
                CardEvent event = new CardEvent(reader, type, CardEventType.POLLED, polledCard.type, targetCard) ;
                changeTask(TaskType.NULL, null, null) ;
                CardReader.fireCardActionEvent(event) ;
                return true ;
            }
            catch (CardReaderException cre)
            {
                // 150001 is the no-card result after instantPoll's +100000 offset. Every other
                // code comes from a reader that answered, so the link is treated as working.
                if (cre.getErrorCode() != 150001)
                {
                    noCardCount = 0 ;
                    if (reader.errorBefore)
                    {
                        reader.errorBefore = false ;
                        CardReader.fireCardActionEvent(new CardEvent(reader, type, CardEventType.NORMAL, CardType.MIFARE, targetCard)) ;
                    }

                    // Prefers the card instantPoll read before the error, wrapped in a new
                    // CardInfo; otherwise it uses the caller's target; otherwise null.
                    CardInfo dummyCard ;
                    if (null != errorCard)
                    {
                        dummyCard = new CardInfo() ;
                        dummyCard.addCard(errorCard) ;
                    }
                    else
                    if (null != targetCard)
                        dummyCard = targetCard ;
                    else
                        dummyCard = null ;

                    CardReader.fireCardActionEvent(new CardEvent(reader, type, cre.getErrorCode(), errorCardType, dummyCard)) ;
                    genFailSound() ;
                    return sleep(3000) ;
                }
                else
                {
                    noCardCount++ ;
                    // After 10 empty polls, about 2 seconds at 200 ms each, the link is probed.
                    // The counter resets only when the probe succeeds, so while disconnected every
                    // later miss probes again.
                    if (noCardCount >= 10)
                    {
                        if (!isConnected())
                        {
                            if (!reader.errorBefore)
                            {
                                reader.errorBefore = true ;
                                CardReader.fireCardActionEvent(new CardEvent(reader, type, 100001, CardType.MIFARE, targetCard)) ;
                            }
                        }
                        else
                        {
                            noCardCount = 0 ;
                            if (reader.errorBefore)
                            {
                                reader.errorBefore = false ;
                                CardReader.fireCardActionEvent(new CardEvent(reader, type, CardEventType.NORMAL, CardType.MIFARE, targetCard)) ;
                            }
                        }
                    }
                    return sleep(200) ;
                }
            }
        }

        /**
         * One deduction attempt on the target stored point card. The result code is offset like a
         * poll result: codes from 150001 to 160000 are retried, as card not yet present; higher
         * codes fail the task; and values up to 50000 are taken as the card's new remaining value.
         * For example, native 50003 becomes 150003 and is retried after 200 ms, 60002 becomes
         * 160002 and fails, and 480 is applied through updateRV(480).
         */
        private boolean payTask()
        {
            final StoredPointCard spc ;
            final BigDecimal payAmount ;
            CardInfo payCard ;
            // Takes one consistent snapshot of the target and amount, because changeTask may
            // replace them from another thread while this attempt runs.
            synchronized (this)
            {
                spc = targetSpc ;
                payAmount = amount ;
                payCard = targetCard ;
            }
            errorCard = null ;
            errorCardType = writeCardType ;
            // Without a stored point card there is nothing to deduct from, so the task ends at
            // once with 160001.
            if (null == spc)
            {
                reader.log(4, type, "Stored Point Card should be given for deducting") ;
                CardEvent event = new CardEvent(reader, type, 160001, CardType.STORED_POINT, targetCard) ;
                genFailSound() ;
                changeTask(TaskType.NULL, null, null) ;
                CardReader.fireCardActionEvent(event) ;
                return true ;
            }

            if (!isConnected())
            {
                if (!reader.errorBefore)
                {
                    reader.errorBefore = true ;
                    CardReader.fireCardActionEvent(new CardEvent(reader, type, 100001, CardType.MIFARE, targetCard)) ;
                }
            }
            else
            {
                if (reader.errorBefore)
                {
                    reader.errorBefore = false ;
                    CardReader.fireCardActionEvent(new CardEvent(reader, type, CardEventType.NORMAL, CardType.MIFARE, targetCard)) ;
                }

                // A refused card ID fires 300002 and pauses 3000 ms, but the task stays PAYMENT,
                // so the check repeats after the pause until the caller stops it.
                if (!reader.checkThisIDPayable(spc.getTextID()))
                {
                    CardReader.fireCardActionEvent(new CardEvent(reader, type, 300002, writeCardType, targetCard)) ;
                    genFailSound() ;
                    return sleep(3000) ;
                }

                // Only the first attempt waits 100 ms and probes the reader twice before the first
                // deduction.
                if (0 == pollCount)
                {
                    if (!sleep(100))
                        return false ;
                    isConnected() ;
                    isConnected() ;
                }

                pollCount++ ;

                // Strip SPC tail from the card ID
                String id = spc.getTextID() ;
                // Undoes the suffix added in instantPoll. For example, "0000123459" becomes
                // "000012345", which parses to 12345.
                if (id.endsWith(SPC_TAIL))
                    id = id.substring(0, id.length()-SPC_TAIL.length()) ;

                // The amount is scaled by 10 before any remaining fraction is dropped. For
                // example, 12.50 is sent as 125.
                int result = mf5Deduct(Long.parseLong(id), payAmount.multiply(BigDecimal.TEN).intValue()) ;
                reader.log(9, "Jni", "mf5Deduct : " + result) ;

                // Result Code Checking
                reader.log(7, type, "Pay Result : " + result + " ( poll " + pollCount + " times )") ;
                // Moves native error codes into the same +100000 range as poll errors, so they can
                // be compared with 150000 and 160001 below.
                if (result > 50000)
                    result += 100000 ;

                if (result > 150000 && result < 160001)
                    noCardCount++ ;
                else
                if (result > 150000)
                {
                    CardEvent event = new CardEvent(reader, type, result, writeCardType, targetCard) ;
                    genFailSound() ;
                    changeTask(TaskType.NULL, null, null) ;
                    CardReader.fireCardActionEvent(event) ;
                    return sleep(3000) ;
                }
                else
                {
                    // On success the returned value replaces the card's remaining value before the
                    // card is added to the event's CardInfo.
                    spc.updateRV(result) ;
                    if (null == payCard)
                        payCard = new CardInfo() ;

                    payCard.addCard(spc) ;
                    CardEvent event = new CardEvent(reader, type, CardEventType.PAID, writeCardType, payCard) ;
                    changeTask(TaskType.NULL, null, null) ;
                    CardReader.fireCardActionEvent(event) ;
                    return true ;
                }
            }

            // Reached while disconnected or after a no-card result, so the deduction is retried
            // every 200 ms.
            return sleep(200) ;
        }

        /**
         * One facility update attempt. Only District Pass and One Link targets are accepted.
         * Result codes follow the same offset rules as payTask: codes from 150001 to 160000 retry
         * after 200 ms, higher codes fail with a 3000 ms pause, and success marks the card as
         * updated with zrCode and facKey and reports WROTE.
         */
        private boolean writeTask()
        {
            errorCard = null ;
            errorCardType = writeCardType ;
            if (null == writeCardType || (writeCardType != CardType.DISTRICT_PASS && writeCardType != CardType.ONE_LINK))
            {
                reader.log(4, type, "District Pass or One Link Card should be given for writing") ;
                CardEvent event = new CardEvent(reader, type, 160001, CardType.MIFARE, targetCard) ;
                genFailSound() ;
                changeTask(TaskType.NULL, null, null) ;
                CardReader.fireCardActionEvent(event) ;
                return true ;
            }

            if (!isConnected())
            {
                if (!reader.errorBefore)
                {
                    reader.errorBefore = true ;
                    CardReader.fireCardActionEvent(new CardEvent(reader, type, 100001, CardType.MIFARE, targetCard)) ;
                }
            }
            else
            {
                if (reader.errorBefore)
                {
                    reader.errorBefore = false ;
                    CardReader.fireCardActionEvent(new CardEvent(reader, type, CardEventType.NORMAL, CardType.MIFARE, targetCard)) ;
                }

                if (0 == pollCount)
                {
                    if (!sleep(100))
                        return false ;
                    isConnected() ;
                    isConnected() ;
                }

                pollCount++ ;

                int result ;
                // When both card types are present, only the District Pass is sent to
                // mf5UpdateFacility. If neither is present, 60001 is used, which the offset turns
                // into 160001 and so into a failure.
                if (null != targetDistrictPass)
                {
                    reader.log(7, type, "Calling update facility for " + targetDistrictPass.getID() + " to " + writeMode) ;
                    result = mf5UpdateFacility(targetDistrictPass.getID(), writeMode) ;
                    reader.log(9, "Jni", "mf5UpdateFacility : " + result) ;
                }
                else
                    if (null != targetOneLinkCard)
                    {
                        reader.log(7, type, "Calling update facility for " + targetOneLinkCard.getID() + " to " + writeMode) ;
                        result = mf5UpdateFacility(targetOneLinkCard.getID(), writeMode) ;
                        reader.log(9, "Jni", "mf5UpdateFacility : " + result) ;
                    }
                    else
                        result = 60001 ;

                // Result Code Checking
                reader.log(7, type, "Write Result : " + result + " ( poll " + pollCount + " times )") ;
                if (result > 50000)
                    result += 100000 ;

                if (result > 150000 && result < 160001)
                    noCardCount++ ;
                else
                if (result > 150000)
                {
                    CardEvent event = new CardEvent(reader, type, result, writeCardType, targetCard) ;
                    genFailSound() ;
                    changeTask(TaskType.NULL, null, null) ;
                    CardReader.fireCardActionEvent(event) ;
                    return sleep(3000) ;
                }
                else
                {
                    // The event's CardInfo is created here when the caller gave none, so the WROTE
                    // event always carries the updated card.
                    if (null == targetCard)
                        targetCard = new CardInfo() ;

                    if (null != targetDistrictPass)
                    {
                        targetDistrictPass.setUpdated(zrCode, facKey) ;
                        targetCard.addCard(targetDistrictPass) ;
                    }
                    if (null != targetOneLinkCard)
                    {
                        targetOneLinkCard.setUpdated(zrCode, facKey) ;
                        targetCard.addCard(targetOneLinkCard) ;
                    }

                    CardEvent event = null ;
                    if (null != writeCardType)
                        event = new CardEvent(reader, type, CardEventType.WROTE, writeCardType, targetCard) ;

                    changeTask(TaskType.NULL, null, null) ;
                    if (null != event)
                        CardReader.fireCardActionEvent(event) ;
                    return true ;
                }
            }

            return sleep(200) ;
        }

        /**
         * Idle pass after an operation finishes: the reader is probed between 100 ms and 150 ms
         * sleeps, so each cycle takes about 250 ms plus the probe.
         */
        private boolean noTask()
        {
            if (!sleep(100))
                return false ;

            isConnected() ;
            return sleep(150) ;
        }

        /**
         * The worker loop. It runs while the timer thread reports EXECUTING and re-reads type on
         * each pass, so a changeTask from another thread takes effect after the current task
         * method returns. lastType starts as INIT so the first pass always logs its transition.
         */
        @Override
        public void runTask()
        {
            TaskType lastType = TaskType.INIT ;
            while (TimerThread.State.EXECUTING.equals(getState()))
            {
                if (lastType != type)
                {
                    reader.log(5, lastType, "Task Type " + lastType + " -> " + type) ;
                    lastType = type ;
                }

                switch (type)
                {
                    case ALIVE_DETECT:
                        aliveTask() ;
                        break ;
                    case POLL:
                        pollTask() ;
                        break ;
                    case PAYMENT:
                        payTask() ;
                        break ;
                    case WRITE:
                        writeTask() ;
                        break ;
                    case NULL:
                        noTask() ;
                        break ;
                    // The only exit from the loop under the worker's own control. close() sets
                    // this type, and the thread then ends.
                    case CLOSE:
                        return ;
                }
            }
        }
    }

//    #############################
//    ##    Simulator Handling   ##
//    #############################
    static JPanel simPanel ;
    /**
     * The simulator widgets are static, so every instance of this class shares one set.
     * prepareSimObjects builds them when simPanel is null, and clearSimObjects drops the panel so
     * the next simulated poll builds them again.
     */
    static JPanel cardNumberPanel ;
    static JPanel cardTypePanel ;
    static JPanel lastZrPanel ;
    static JPanel lastFacPanel ;
    static JPanel masterFacPanel ;
    static JPanel lastUseLoc ;
    static JPanel rvPanel ;
    static JPanel masterExpiryPanel ;
    static JPanel expiryPanel ;
    static JPanel lastUsePanel ;
    static JPanel miscPanel ;
    static JPanel controlBitPanel ;
    static JTextField cardNumber ;
    static JComboBox cardPolling ;
    static JDoubleField presentRV, negLimit, lastUseDeduct ;
    static JDateChooser expiry, lastUseDate ;
    static JIntegerChooser lastZr, lastFac, masterFac, lastUseDev, lastUseFac ;
    static JCheckBox act, blk, reg ;
    static JButton lastUseSet, ctrlBit ;

    /**
     * Called from instantPoll when simulation is off and a panel exists. Setting simPanel to null
     * makes getSimCard rebuild every widget next time.
     */
    void clearSimObjects()
    {
        simPanel.removeAll() ;
        simPanel = null ;
    }
    /**
     * Builds every simulator widget and sub-panel. The Card Type combo box re-lays simPanel
     * whenever a type is selected, so the editable fields always match that type. The Last Use and
     * Control Bit buttons open their field panels in separate dialogs.
     */
    void prepareSimObjects()
    {
        cardNumber = new JTextField() ;
        cardNumberPanel = BorderTool.addTitledBorder(cardNumber, "Card Number") ;
        // Card Type Polling List
        cardPolling = new JComboBox() ;
        cardTypePanel = BorderTool.addTitledBorder(cardPolling, "Card Type") ;
        // Fires again when getSimCard calls setSelectedItem, so the programmatic selection also
        // lays out the matching panels.
        cardPolling.addItemListener(new ItemListener()
        {
            @Override
            public void itemStateChanged(ItemEvent e)
            {
                if (e.getStateChange() == ItemEvent.SELECTED)
                {
                    // removeAllItems in getSimCard can leave no selection, and this guard skips
                    // that case.
                    if (cardPolling.getSelectedIndex() == -1)
                        return ;

                    CardType type = (CardType) cardPolling.getSelectedItem() ;
                    if (null == type)
                        return ;

                    switch (type)
                    {
                        case DISTRICT_PASS:
                            simPanel.removeAll() ;
                            simPanel.add(cardTypePanel) ;
                            simPanel.add(cardNumberPanel) ;
                            simPanel.add(lastUseLoc) ;
                            simPanel.validate() ;
                            simPanel.repaint() ;
                            break ;
                        case ONE_LINK:
                            simPanel.removeAll() ;
                            simPanel.add(cardTypePanel) ;
                            simPanel.add(cardNumberPanel) ;
                            simPanel.add(masterFacPanel) ;
                            simPanel.add(lastUseLoc) ;
                            simPanel.validate() ;
                            simPanel.repaint() ;
                            break ;
                        case STORED_POINT:
                            simPanel.removeAll() ;
                            simPanel.add(cardTypePanel) ;
                            simPanel.add(cardNumberPanel) ;
                            // masterFacPanel is also added straight to simPanel for One Link
                            // cards, so it is moved back into masterExpiryPanel each time the
                            // stored point layout is built.
                            masterExpiryPanel.removeAll() ;
                            masterExpiryPanel.add(masterFacPanel) ;
                            masterExpiryPanel.add(expiryPanel) ;
                            simPanel.add(masterExpiryPanel) ;
                            simPanel.add(rvPanel) ;
                            simPanel.add(miscPanel) ;
                            simPanel.validate() ;
                            simPanel.repaint() ;
                            break ;
                        default:
                            simPanel.removeAll() ;
                            simPanel.add(cardTypePanel) ;
                            simPanel.add(cardNumberPanel) ;
                            simPanel.validate() ;
                            simPanel.repaint() ;
                    }
                }
            }
        }) ;
        // Last Use From ZR
        lastZr = new JIntegerChooser(0, 0, Integer.MAX_VALUE, 1) ;
        lastZrPanel = BorderTool.addTitledBorder(lastZr, "Last Use ZR") ;
        // Last Use From Fac
        lastFac = new JIntegerChooser(0, 0, Integer.MAX_VALUE, 1) ;
        lastFacPanel = BorderTool.addTitledBorder(lastFac, "Last Use Fac") ;
        // Add to common sub panel
        lastUseLoc = new JPanel(new GridLayout(1, 2, 5, 5)) ;
        lastUseLoc.add(lastZrPanel) ;
        lastUseLoc.add(lastFacPanel) ;
        // One Link Master Fac
        masterFac = new JIntegerChooser(0, 0, Integer.MAX_VALUE, 1) ;
        masterFacPanel = BorderTool.addTitledBorder(masterFac, "Master Fac") ;
        // SPC Expiry Date
        expiry = new JDateChooser() ;
        expiryPanel = BorderTool.addTitledBorder(expiry, "Expiry Date") ;
        // Add to common sub panel
        masterExpiryPanel = new JPanel(new GridLayout(1, 2, 5, 5)) ;
        // SPC RV/NL
        presentRV = new JDoubleField(0.0, -1000.0, 1000.0) ;
        // Remain Value may go down to -1000, while Neg. Limit is limited to 0 through 1000.
        rvPanel = new JPanel(new GridLayout(1, 2, 5, 5));
        rvPanel.add(BorderTool.addTitledBorder(presentRV, "Remain Value")) ;
        negLimit = new JDoubleField(0.0, 0.0, 1000.0) ;
        rvPanel.add(BorderTool.addTitledBorder(negLimit, "Neg. Limit")) ;
        // SPC Last Use : Fac , Dev , Date , Amount
        lastUseDev = new JIntegerChooser(0, 0, Integer.MAX_VALUE, 1) ;
        lastUseFac = new JIntegerChooser(0, 0, Integer.MAX_VALUE, 1) ;
        lastUseDeduct = new JDoubleField(0.0, -1000.0, 1000.0) ;
        lastUseDate = new JDateChooser() ;
        lastUsePanel = new JPanel(new GridLayout(2, 2, 5, 5)) ;
        lastUsePanel.add(BorderTool.addTitledBorder(lastUseFac, "Last Use Fac")) ;
        lastUsePanel.add(BorderTool.addTitledBorder(lastUseDev, "Last Use Dev")) ;
        lastUsePanel.add(BorderTool.addTitledBorder(lastUseDate, "Last Use Date")) ;
        lastUsePanel.add(BorderTool.addTitledBorder(lastUseDeduct, "Last Use Deduct")) ;
        // SPC Permissions Setting
        reg = new JCheckBox("Register Bit", true) ;
        blk = new JCheckBox("Block Bit", false) ;
        act = new JCheckBox("Activation Bit", true) ;
        // SPC Control Bit Panel for get/set bit
        controlBitPanel = new JPanel(new GridLayout(1, 3, 5, 5)) ;
        controlBitPanel.add(reg) ;
        controlBitPanel.add(blk) ;
        controlBitPanel.add(act) ;
        // SPC Info Button
        lastUseSet = new JButton("Last Use") ;
        ctrlBit = new JButton("Control Bit") ;
        // SPC Panel for get/set references
        miscPanel = new JPanel(new GridLayout(1, 2, 5, 5)) ;
        miscPanel.add(BorderTool.addTitledBorder(ctrlBit, "Permission")) ;
        miscPanel.add(BorderTool.addTitledBorder(lastUseSet, "History")) ;

        // Five rows, which is the most any layout uses: type, number, and three stored point
        // panels.
        simPanel = new JPanel(new java.awt.GridLayout(5, 1, 5, 5)) ;

        lastUseSet.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                JOptionPane.showMessageDialog(simPanel, lastUsePanel, reader.getDeviceType().getTag() + " - Card Simulator", JOptionPane.PLAIN_MESSAGE) ;
            }
        }) ;

        ctrlBit.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                JOptionPane.showMessageDialog(simPanel, controlBitPanel, reader.getDeviceType().getTag() + " - Card Simulator", JOptionPane.PLAIN_MESSAGE) ;
            }
        }) ;
    }
    /**
     * Shows the real card's data in an editable dialog and builds a card from the edited values.
     * The fields of cardInfo are split on '-' and ','. OK returns the new card; Cancel or any
     * exception returns null, and instantPoll then goes on with the real card data.
     */
    Card getSimCard(String polledCardID, int polledCardType, String cardInfo) throws CardReaderException
    {
        try
        {
            // Create simulation objects and bind to one panel
            if (null == simPanel)
                prepareSimObjects() ;

            // Parse card info fields
            String[] params = cardInfo.split("-|,") ;

            // Prepare panel
            cardNumber.setText(polledCardID) ;
            // Only the types the reader is set to poll can be chosen. Selecting a type not in this
            // list leaves the combo box on its previous choice.
            cardPolling.removeAllItems() ;
            for (int i=0; i<reader.pollTheseType.size(); i++)
                cardPolling.addItem(reader.pollTheseType.get(i)) ;
            simPanel.removeAll() ;
            simPanel.add(cardTypePanel) ;
            simPanel.add(cardNumberPanel) ;
            // The field positions follow the formats logged in instantPoll. A District Pass reads
            // fields 0 and 1 as last use ZR and Fac; a One Link reads field 0 as master Fac,
            // fields 1 and 2 as last use ZR and Fac, and field 3 as the original card ID.
            switch (polledCardType)
            {
                case DISTRICT_PASS:
                    cardPolling.setSelectedItem(CardType.DISTRICT_PASS) ;
                    lastZr.setValue(Integer.parseInt(params[0])) ;
                    lastFac.setValue(Integer.parseInt(params[1])) ;
                    simPanel.add(lastUseLoc) ;
                    break ;
                case ONE_LINK:
                    cardPolling.setSelectedItem(CardType.ONE_LINK) ;
                    cardNumber.setText(params[3]) ;
                    masterFac.setValue(Integer.parseInt(params[0])) ;
                    lastZr.setValue(Integer.parseInt(params[1])) ;
                    lastFac.setValue(Integer.parseInt(params[2])) ;
                    simPanel.add(masterFacPanel) ;
                    simPanel.add(lastUseLoc) ;
                    break ;
                case SPC:
                    cardPolling.setSelectedItem(CardType.STORED_POINT) ;
                    masterFac.setValue(Integer.parseInt(params[1])) ;
                    // Card values are stored in tenths, so a field of "125" shows as 12.5.
                    presentRV.setValue(Double.parseDouble(cardInfo.split("-|,")[2]) / 10) ;
                    negLimit.setValue(Double.parseDouble(cardInfo.split("-|,")[3]) / 10) ;
                    Calendar expiryDate = Calendar.getInstance() ;
                    expiryDate.set(Calendar.MILLISECOND, 999) ;
                    // The field-4 day offset is added to the fixed base day, set to 23:59:59.999.
                    // For example, 31 gives 31 days later at the end of that day.
                    expiryDate.set(2000, 0, 1, 23, 59, 59) ;
                    expiryDate.add(Calendar.DAY_OF_YEAR, Integer.parseInt(params[4])) ;
                    expiry.setDate(expiryDate.getTime()) ;
                    reg.setSelected("1".equals(params[6])) ;
                    blk.setSelected("1".equals(params[7])) ;
                    act.setSelected("1".equals(params[8])) ;

                    // The last use time is the base day at midnight plus separate day, hour,
                    // minute and second offsets from fields 9 to 12.
                    Calendar lastuse = Calendar.getInstance() ;
                    lastuse.set(Calendar.MILLISECOND, 0) ;
                    lastuse.set(2000, 0, 1, 0, 0, 0) ;
                    lastuse.add(Calendar.DAY_OF_YEAR, Integer.parseInt(params[9])) ;
                    lastuse.add(Calendar.HOUR_OF_DAY, Integer.parseInt(params[10])) ;
                    lastuse.add(Calendar.MINUTE, Integer.parseInt(params[11])) ;
                    lastuse.add(Calendar.SECOND, Integer.parseInt(params[12])) ;
                    lastUseDate.setDate(lastuse.getTime()) ;
                    lastUseFac.setValue(Integer.parseInt(params[13])) ;
                    lastUseDev.setValue(Integer.parseInt(params[14])) ;
                    lastUseDeduct.setValue(Double.parseDouble(params[15])) ;

                    masterExpiryPanel.removeAll() ;
                    masterExpiryPanel.add(masterFacPanel) ;
                    masterExpiryPanel.add(expiryPanel) ;
                    simPanel.add(masterExpiryPanel) ;
                    simPanel.add(rvPanel) ;
                    simPanel.add(miscPanel) ;
                    break ;
                default:
                    cardPolling.setSelectedItem(CardType.MIFARE) ;
            }

            // Pop-Up dialog for data checking
            int action = JOptionPane.showConfirmDialog(LookAndFeel.MAINUI, simPanel, reader.getDeviceType().getTag() + " - Card Simulator", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) ;

            // Generate & Return new simulation card object
            if (JOptionPane.OK_OPTION == action)
            {
                // The combo box choice, not the polled type, decides which card class is built, so
                // the simulated card can have a different type from the card on the reader.
                Card card ;
                switch ((CardType) cardPolling.getSelectedItem())
                {
                    case DISTRICT_PASS:
                        card = new DistrictPass(cardNumber.getText(),
                                                lastZr.getValue() + "-" + lastFac.getValue() + ",00000000",
                                                reader.devType, false) ;
                        break ;
                    case ONE_LINK:
                        String cardid = cardNumber.getText() ;
                        // When the master Fac differs from this reader's facKey, the card ID is
                        // reversed character by character, so "1234" becomes "4321". The info
                        // string keeps the unreversed number.
                        if (masterFac.getValue() != facKey)
                        {
                            String invertid = "" ;
                            for (int i=0; i<cardid.length(); i++)
                                invertid = cardid.charAt(i) + invertid ;
                            cardid = invertid ;
                        }
                        card = new OneLinkCard(cardid,
                                               masterFac.getValue() + "-" + lastZr.getValue() + "-" + lastFac.getValue() + "-" + cardNumber.getText() + ",00000000",
                                               reader.devType, false) ;
                        break ;
                    case STORED_POINT:
                        // The expiry is stored as whole days since the base day, parsed in the
                        // default time zone; integer division drops the partial day.
                        long diff = expiry.getDate().getTime() - (new SimpleDateFormat("yyyyMMdd")).parse("20000101").getTime() ;
                        long diffDays = diff / (24 * 60 * 60 * 1000) ;
                        long lastUseLong = lastUseDate.getDate().getTime() - (new SimpleDateFormat("yyyyMMdd")).parse("20000101").getTime() ;
                        long diffLastUseDay = lastUseLong / (24 * 60 * 60 * 1000) ;
                        // Each unit is taken from the total elapsed time. For example, 1 day, 2
                        // hours, 3 minutes and 4 seconds after the base gives day 1, hour 2,
                        // minute 123 and second 7384.
                        long diffLastUseHour = (lastUseLong / (60 * 60 * 1000)) % 24 ;
                        long diffLastUseMinute = (lastUseLong / (60 * 1000)) % 1440 ;
                        long diffLastUseSecond = (lastUseLong / 1000) % 86400 ;
                        // The cast applies before the multiply, so 12.5 gives 12 and then 120, and
                        // -3.7 gives -30, which is stored as 30 with the sign flag set to "1"
                        // below.
                        int lastUseValue = (int) lastUseDeduct.getValue() * 10 ;
                        if (lastUseValue < 0)
                            lastUseValue = lastUseValue * -1 ;
                        // Values are written back in tenths with (int) truncation, so a Remain
                        // Value of 12.5 is written as 125.
                        card = new StoredPointCard(cardNumber.getText(),
                                                   "0-" + masterFac.getValue() + "-" + ((int) (presentRV.getValue() * 10)) + "-" + ((int) (negLimit.getValue() * 10)) + "-" + diffDays + ",0-" + (reg.isSelected() ? "1" : "0") + "-" + (blk.isSelected() ? "1" : "0") + "-" + (act.isSelected() ? "1" : "0") + "," + diffLastUseDay + "-" + diffLastUseHour + "-" + diffLastUseMinute + "-" + diffLastUseSecond + "-" + lastFac.getValue() + "-" + lastUseDev.getValue() + "-" + lastUseValue + "-" + (lastUseDeduct.getValue() < 0 ? "1" : "0") + ",00000000",
                                                   reader.devType, false) ;
                        break ;
                    default:
                        card = new MifareCard(cardNumber.getText(),
                                              reader.devType, false) ;
                }
                return card ;
            }
        }
        catch (Exception e)
        {
            // Any parse or format failure shows its message in a dialog, and null is returned so
            // the real card is used.
            JOptionPane.showMessageDialog(LookAndFeel.MAINUI, "Exception : " + e.getMessage(), reader.getDeviceType().getTag() + " - Card Simulator", JOptionPane.ERROR_MESSAGE) ;
        }
        return null ;
    }

    /**
     * Polls once and turns the native results into a typed Card. Any result other than 1 is offset
     * by 100000; results 150001 and 160007 throw at once, while other errors still read the card
     * so it can be attached to the error. Each type then checks that the derived ID matches, that
     * the type is polled, and that the card matches the target, before raising the poll error. Any
     * unexpected exception becomes 300001.
     */
    public Card instantPoll(int count, MifareCard targetMifare, DistrictPass targetDistrictPass, OneLinkCard targetOneLinkCard, StoredPointCard targetSpc) throws CardReaderException
    {
        int result = mf5Poll() ;
        reader.log(9, "Jni", "mf5Poll : " + result) ;

        if (result != 50001)  // Skip logging of no card result
            reader.log(7, getTaskType(), "Poll Result : " + result + " ( poll " + count + " times )") ;
        // For example, a native 50001, the no-card result, becomes 150001, which pollTask treats
        // as an empty reader.
        if (result != 1)
            result += 100000 ;

        if (result == 150001 || result == 160007)
        {
            errorCard = null ;
            throw new CardReaderException(reader.id, reader.devType, CardType.MIFARE, result) ;
        }
        else
            {
                // Get CardID
                String cardId = "" + mf5GetCard() ;
                reader.log(9, "Jni", "mf5GetCard : " + cardId) ;
                // Pads the numeric ID to at least 8 digits, so 12345 becomes "00012345", the form
                // the S&B ID checks compare against.
                while (cardId.length() < 8)
                    cardId = "0" + cardId ;
                // Get CardType by
                // 0 : Normal Monthly
                // 1 : District Pass
                // 2 : One Link
                // 4 : Stored Point
                int cardType = (int) mf5GetType() ;
                reader.log(9, "Jni", "mf5GetType : " + cardType) ;
                // Get Card Brief Info
                String cardInfo = new String(mf5GetInfo()) ;
                reader.log(9, "Jni", "mf5GetInfo : " + cardInfo) ;

                // Clean tail of info
                if (cardInfo.contains("<"))
                    cardInfo = cardInfo.replaceAll("<", "") ;
                // Removes '<' characters and NUL padding returned by the native buffer, so the
                // last 8 characters used below are real data.
                if (cardInfo.contains("\0"))
                    cardInfo = cardInfo.replaceAll("\0", "") ;

                // Replace with simulated card if needed.
                if (reader.isSimulating())
                {
                    // A non-null simulated card is returned as is and skips every check below,
                    // including the poll error code.
                    Card simCard = getSimCard(cardId, cardType, cardInfo) ;
                    if (null != simCard)
                        return simCard ;
                }
                // Clean previously created panel
                else
                if (null != simPanel)
                    clearSimObjects() ;

                // Create correct card type and return instance of Card
                switch (cardType)
                {
                    case 0: try { // Mifare Card - Normal Monthly
                                // The card is built from the last 8 characters of the info string,
                                // the hex ID according to the log lines. A shorter string throws
                                // StringIndexOutOfBoundsException, which the generic catch turns
                                // into 300001.
                                MifareCard mifare = new MifareCard(cardInfo.substring(cardInfo.length()-8), reader.devType) ;
                                mifare.textid = mifare.getSNBTextID() ;
                                mifare.id = Long.parseLong(mifare.textid) ;

                                if (DebugItem.CARD.accept(7))
                                {
                                        reader.log(7, getTaskType(), "Card Read ID : " + cardId) ;
                                        reader.log(7, getTaskType(), "Card Type    : 0 ( NORMAL MONTHLY )") ;
                                        reader.log(7, getTaskType(), "Card Info    : " + cardInfo + " ( HexID )") ;
                                        reader.log(7, getTaskType(), "Swap Hex     : " + mifare.getSwapHexID()) ;
                                        reader.log(7, getTaskType(), "Swap ID      : " + mifare.getSwapTextID()) ;
                                        reader.log(7, getTaskType(), "S&B Swap ID  : " + mifare.getSNBTextID()) ;
                                }

                                // The checks run in a fixed order: an ID mismatch gives 300001, an
                                // unpolled type gives 100024, a different target card gives
                                // 100017, and only then is the poll error raised with the card
                                // recorded in errorCard.
                                if (!mifare.getSNBTextID().equals(cardId))
                                        throw new CardReaderException(reader.id, reader.devType, CardType.MIFARE, 300001) ;
                                else
                                if (!reader.pollTheseType.contains(CardType.MIFARE))
                                        throw new CardReaderException(reader.id, reader.devType, CardType.MIFARE, 100024) ;
                                else
                                if (null != targetMifare && !targetMifare.getTextID().equals(mifare.getTextID()))
                                        {
                                                reader.log(6, getTaskType(), "Card " + mifare.getTextID() + " not matched with the searching one : " + targetMifare.getTextID()) ;
                                                // In case of wrong card id
                                                throw new CardReaderException(reader.id, reader.devType, CardType.MIFARE, 100017) ;
                                        }
                                else
                                if (result != 1)
                                        {
                                                errorCard = mifare ;
                                                errorCardType = CardType.MIFARE ;
                                                throw new CardReaderException(reader.id, reader.devType, CardType.MIFARE, result) ;
                                        }
                                else
                                        return mifare ;
                                } catch (CardReaderException cre)
                                {
                                        throw cre ;
                                } catch (Exception e)
                                {
                                        // Wraps parse failures such as a non-numeric textid into
                                        // 300001, so callers see only CardReaderException.
                                        throw new CardReaderException(reader.id, reader.devType, CardType.MIFARE, 300001) ;
                                }
                    case 1: try { // Mifare Card - Link District Pass
                                DistrictPass pass = new DistrictPass(cardInfo.substring(cardInfo.length()-8), cardInfo, reader.devType) ;
                                pass.textid = pass.getSNBTextID() ;
                                pass.id = Long.parseLong(pass.textid) ;

                                if (DebugItem.CARD.accept(7))
                                {
                                        reader.log(7, getTaskType(), "Card Read ID : " + cardId) ;
                                        reader.log(7, getTaskType(), "Card Type    : 1 ( DISTRICT PASS )") ;
                                        reader.log(7, getTaskType(), "Card Info    : " + cardInfo + " ( LastUseZR-LastUseFac,HexID )") ;
                                        reader.log(7, getTaskType(), "Swap Hex     : " + pass.getSwapHexID()) ;
                                        reader.log(7, getTaskType(), "Swap ID      : " + pass.getSwapTextID()) ;
                                        reader.log(7, getTaskType(), "S&B Swap ID  : " + pass.getSNBTextID()) ;
                                        reader.log(7, getTaskType(), "Last Use ZR  : " + pass.getLastUseZR()) ;
                                        reader.log(7, getTaskType(), "Last Use Fac : " + pass.getLastUseFac()) ;
                                }

                                if (!pass.getSNBTextID().equals(cardId))
                                        throw new CardReaderException(reader.id, reader.devType, CardType.DISTRICT_PASS, 300001) ;
                                else
                                if (!reader.pollTheseType.contains(CardType.DISTRICT_PASS))
                                        throw new CardReaderException(reader.id, reader.devType, CardType.DISTRICT_PASS, 100024) ;
                                else
                                if (null != targetDistrictPass && !targetDistrictPass.getTextID().equals(pass.getTextID()))
                                        {
                                                reader.log(6, getTaskType(), "Card " + pass.getTextID() + " not matched with the searching one : " + targetDistrictPass.getTextID()) ;
                                                // In case of wrong card id
                                                throw new CardReaderException(reader.id, reader.devType, CardType.DISTRICT_PASS, 100017) ;
                                        }
                                else
                                if (result != 1)
                                        {
                                                errorCard = pass ;
                                                errorCardType = CardType.DISTRICT_PASS ;
                                                throw new CardReaderException(reader.id, reader.devType, CardType.DISTRICT_PASS, result) ;
                                        }
                                else
                                        return pass ;
                                } catch (CardReaderException cre)
                                {
                                        throw cre ;
                                } catch (Exception e)
                                {
                                        throw new CardReaderException(reader.id, reader.devType, CardType.DISTRICT_PASS, 300001) ;
                                }
                    case 2: try { // Mifare Card - Link One-Link Card
                                OneLinkCard oneLink = new OneLinkCard(cardInfo.substring(cardInfo.length()-8), cardInfo, reader.devType) ;
                                // The One Link ID is taken straight from mf5GetCard. The
                                // consistency check below instead compares the S&B ID with the
                                // original card ID held in the info string.
                                oneLink.textid = cardId ;
                                oneLink.id = Long.parseLong(oneLink.textid) ;

                                if (DebugItem.CARD.accept(7))
                                {
                                        reader.log(7, getTaskType(), "Card Read ID : " + cardId) ;
                                        reader.log(7, getTaskType(), "Card Type    : 2 ( ONE LINK MONTHLY )") ;
                                        reader.log(7, getTaskType(), "Card Info    : " + cardInfo + " ( MasterFac-LastUseZR-LastUseFac-OriCardID,HexID )") ;
                                        reader.log(7, getTaskType(), "Swap Hex     : " + oneLink.getSwapHexID()) ;
                                        reader.log(7, getTaskType(), "Swap ID      : " + oneLink.getSwapTextID()) ;
                                        reader.log(7, getTaskType(), "S&B Swap ID  : " + oneLink.getSNBTextID()) ;
                                        reader.log(7, getTaskType(), "Master Fac   : " + oneLink.getMasterFac()) ;
                                        reader.log(7, getTaskType(), "Last Use ZR  : " + oneLink.getLastUseZR()) ;
                                        reader.log(7, getTaskType(), "Last Use Fac : " + oneLink.getLastUseFac()) ;
                                        reader.log(7, getTaskType(), "Original ID  : " + oneLink.getOriginalCardID()) ;
                                }

                                if (!oneLink.getSNBTextID().equals(oneLink.getOriginalCardID()))
                                        throw new CardReaderException(reader.id, reader.devType, CardType.ONE_LINK, 300001) ;
                                else
                                if (!reader.pollTheseType.contains(CardType.ONE_LINK))
                                        throw new CardReaderException(reader.id, reader.devType, CardType.ONE_LINK, 100024) ;
                                else
                                if (null != targetOneLinkCard && !targetOneLinkCard.getTextID().equals(oneLink.getTextID()))
                                        {
                                                reader.log(6, getTaskType(), "Card " + oneLink.getTextID() + " not matched with the searching one : " + targetOneLinkCard.getTextID()) ;
                                                // In case of wrong card id
                                                throw new CardReaderException(reader.id, reader.devType, CardType.ONE_LINK, 100017) ;
                                        }
                                else
                                if (result != 1)
                                        {
                                                errorCard = oneLink ;
                                                errorCardType = CardType.ONE_LINK ;
                                                throw new CardReaderException(reader.id, reader.devType, CardType.ONE_LINK, result) ;
                                        }
                                else
                                        return oneLink ;
                                } catch (CardReaderException cre)
                                {
                                        throw cre ;
                                } catch (Exception e)
                                {
                                        throw new CardReaderException(reader.id, reader.devType, CardType.ONE_LINK, 300001) ;
                                }
                    case 4: try { // Mifare Card - Link Stored Point Card
                                StoredPointCard spc = new StoredPointCard(cardInfo.substring(cardInfo.length()-8), cardInfo, reader.devType) ;
                                // Stored point IDs get the SPC_TAIL suffix and are padded to 10
                                // digits, so card 00012345 becomes "0000123459".
                                spc.textid = cardId + SPC_TAIL ;
                                while (spc.textid.length() < 10)
                                    spc.textid = "0" + spc.textid ;
                                spc.id = Long.parseLong(spc.textid) ;

                                if (DebugItem.CARD.accept(7))
                                {
                                        reader.log(7, getTaskType(), "Card Read ID : " + cardId + SPC_TAIL) ;
                                        reader.log(7, getTaskType(), "Card Type    : 4 ( STORED POINT CARD )") ;
                                        reader.log(7, getTaskType(), "Card Info    : " + cardInfo + " ( MasterFac-LastUseZR-LastUseFac-OriCardID,HexID )") ;
                                        reader.log(7, getTaskType(), "Swap Hex     : " + spc.getSwapHexID()) ;
                                        reader.log(7, getTaskType(), "Swap ID      : " + spc.getSwapTextID()) ;
                                        reader.log(7, getTaskType(), "S&B Swap ID  : " + spc.getSNBTextID()) ;
                                        reader.log(7, getTaskType(), "Int. Card ID : " + spc.getInternalCardID()) ;
                                        reader.log(7, getTaskType(), "Master Fac   : " + spc.getMasterFac()) ;
                                        reader.log(7, getTaskType(), "Remaining Pt.: " + spc.getRVString()) ;
                                        reader.log(7, getTaskType(), "Neg. Limit   : " + spc.getNegativeLimitString()) ;
                                        reader.log(7, getTaskType(), "Expiry Date  : " + spc.getExpiryDate().getTime()) ;
                                        reader.log(7, getTaskType(), "SPC Type     : " + spc.getType()) ;
                                        reader.log(7, getTaskType(), "Reg. Bit     : " + spc.getRegisterBit()) ;
                                        reader.log(7, getTaskType(), "Block Bit    : " + spc.getBlockBit()) ;
                                        reader.log(7, getTaskType(), "Act. Bit     : " + spc.getActivationBit()) ;
                                        reader.log(7, getTaskType(), "Last Use Time: " + spc.getLastUseTime().getTime()) ;
                                        reader.log(7, getTaskType(), "Last Use Fac : " + spc.getLastUseFac()) ;
                                        reader.log(7, getTaskType(), "Last Use Dev : " + spc.getLastUseDev()) ;
                                        reader.log(7, getTaskType(), "Last Use Amt : " + spc.getLastUseAmountString()) ;
                                        reader.log(7, getTaskType(), "Last Use Type: " + spc.getLastUseType()) ;
                                }

                                if (!spc.getSNBTextID().equals(cardId))
                                        throw new CardReaderException(reader.id, reader.devType, CardType.STORED_POINT, 300001) ;
                                else
                                if (!reader.pollTheseType.contains(CardType.STORED_POINT))
                                        throw new CardReaderException(reader.id, reader.devType, CardType.STORED_POINT, 100024) ;
                                else
                                if (null != targetSpc && !targetSpc.getTextID().equals(spc.getTextID()))
                                        {
                                                reader.log(6, getTaskType(), "Card " + spc.getTextID() + " not matched with the searching one : " + targetSpc.getTextID()) ;
                                                // In case of wrong card id
                                                throw new CardReaderException(reader.id, reader.devType, CardType.STORED_POINT, 100017) ;
                                        }
                                else
                                if (result != 1)
                                        {
                                                errorCard = spc ;
                                                errorCardType = CardType.STORED_POINT ;
                                                throw new CardReaderException(reader.id, reader.devType, CardType.STORED_POINT, result) ;
                                        }
                                else
                                        return spc ;
                                } catch (CardReaderException cre)
                                {
                                        throw cre ;
                                } catch (Exception e)
                                {
                                        throw new CardReaderException(reader.id, reader.devType, CardType.STORED_POINT, 300001) ;
                                }
                    // Card type codes other than 0, 1, 2 and 4 are reported as unpolled types,
                    // with code 100024.
                    default: throw new CardReaderException(reader.id, reader.devType, CardType.MIFARE, 100024) ;
                }
            }
    }

    /**
     * Plays sound indexes 0 to 3 with 100 ms gaps.
     */
    public boolean genFailSound()
    {
        return genSonud(3, 100) ;
    }

    /**
     * Plays sound indexes 0 and 1 with no gap.
     */
    public boolean genSuccessSound()
    {
        return genSonud(1, 0) ;
    }

    /**
     * Used as the link probe: sound index 0 returning 1 counts as connected, so every probe also
     * sends a sound command.
     */
    public boolean isConnected()
    {
        return (mf5Sound(0) == 1) ;
    }

    /**
     * Calls mf5Sound for each index from 0 to count inclusive, so count + 1 calls with count gaps
     * of interval ms. It returns false on the first call that does not return 1. An interrupted
     * gap ends the sequence early but still returns true.
     */
    protected boolean genSonud(int count, int interval)
    {
        for (int i=0; i<=count; i++)
        {
            if (mf5Sound(i) != 1)
                return false ;
            else
            if (i != count)
                try { Thread.sleep(interval) ; } catch (Exception e) { return true ; }
        }
        return true ;
    }

    /**
     * Loading this class runs the static initializer, so the library is already loaded, or an
     * error dialog has already been shown, before the first line prints.
     */
    public static void main(String[] args)
    {
        try
        {
            System.out.println("Load library completed.") ;
            mf5Print("Print Message via JniMf5Rw.") ;
            unloadLibrary() ;
            System.out.println("Library unloaded.") ;
            System.exit(0) ;
        }
        catch (Exception e)
        {
            e.printStackTrace() ;
            System.exit(1) ;
        }
    }

//  =================================
//    JniMf5Rw.dll Implementation
//  =================================
    public native static void unloadLibrary() ;
    public native static int mf5LinkTest() ;
    public native static void mf5Print(String message) ;
    /**
     * The native instance methods are synchronized on this reader, so calls from the worker thread
     * and from other threads never overlap inside the library.
     */
    public native synchronized int mf5InitComm(int port, long zr, long fac, long dev, int connectMode, int debugLevel) ;
    public native synchronized int mf5Poll() ;
    public native synchronized long mf5GetType() ;    // Mifare Card Type - 0 = Normal Monthly , 1 = District Pass , 2 = One Link Card , 4 = Stored Point Card
    public native synchronized long mf5GetCard() ;    // Card ID
    public native synchronized byte[] mf5GetInfo() ;  // Other Info
    /**
     * Used by writeTask; its result follows the same offset rules as mf5Deduct.
     */
    public native synchronized int mf5UpdateFacility(long cardId, int mode) ;
    public native synchronized int mf5Deduct(long cardId, int amount) ;         // Stored Point Deduction
    /**
     * Besides playing sounds, index 0 serves as the connection probe in isConnected.
     */
    public native synchronized int mf5Sound(int soundIndex) ;
}
