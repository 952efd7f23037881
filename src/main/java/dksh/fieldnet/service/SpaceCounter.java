/*
 * Holds the occupied and available space figures for one CPNo/type pair, with a version stamp
 * (lastSync) and a separate un-synced count. They are persisted as four text lines in
 * db/Space_CP<cpno>_<type>.fnsc. The constructor reloads that file. set applies a newer or forced
 * version and saves it, while inc and dec change the figures in memory only. instantSync and
 * scheduleSync broadcast the current snapshot to members as SPACE_COUNTER_SET, and prepareLog
 * samples the figures every five minutes into a daily log.
 */
package dksh.fieldnet.service;

import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.fieldnet.FieldNetCommand;
import dksh.fieldnet.FieldNetMember;
import dksh.fieldnet.FieldNetServer;
import dksh.guitool.report.DailyValueLog;
import dksh.util.FileOperation;
import dksh.util.TaskScheduler;
import dksh.util.TimerThread;
import dksh.util.Watchable;

import java.awt.Color;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.Date;

public class SpaceCounter implements Watchable{
   /**
    * One Calendar is shared by every instance's log task. Calendar is not thread-safe, so every
    * use synchronizes on it.
    */
   private static final Calendar convert = Calendar.getInstance();
   
   final int myCpno;
   final int myType;
   private String displayName = "";
   /**
    * -1 means never synced, so set accepts any non-negative server time as newer.
    */
   private long lastSync = -1;
   private int unSyncValue = 0;
   private Thread syncThread = null;
   
   private final File counterDb;

   int occupied = 0;
   int available = 0;
   
   DailyValueLog dailyLog;
   Thread thread;
   
   private final Debug debug = new Debug(DebugItem.FIELDNET , "SpaceCounter");

   public SpaceCounter(int cpno , int type , String name) {
       this(cpno , type);
       displayName = name;
   }

    public SpaceCounter(int cpno, int type) {
        super();
        myCpno = cpno;
        myType = type;
        displayName = "CPNo : " + cpno + " - Type : " + type;
        debug.setSubProcess("CP"+ cpno + "_Type" + type);
        counterDb = new File("db" , "Space_CP" + cpno + "_" + type + ".fnsc" );
        
        // Lines are read in the order save writes them: occupied, available, un-synced value,
        // version. A parse failure stops loading, and every field not yet read keeps its default.
        if (counterDb.exists()){
            try{
                RandomAccessFile raf = new RandomAccessFile(counterDb, "r");
                occupied = Integer.parseInt(raf.readLine());
                available = Integer.parseInt(raf.readLine());
                unSyncValue = Integer.parseInt(raf.readLine());
                lastSync = Long.parseLong(raf.readLine());
                raf.close();
                debug.log(6, "Space of CPNo : " + myCpno + " (" + myType + ") Loaded : occ=" + occupied + " ava=" + available + " unsync="+ unSyncValue);
            }catch (Exception e){}
        }
    }
    
   

    @Override
    public String toString() {
        return displayName;
    }

    public String getGroup() {
        return "Network Serv.";
    }

    public boolean isWatchEnded() {
        return false;
    }

    public int replyRefreshRate() {
        return 1000;
    } 
    
    public void prepareLog(){
        dailyLog = new DailyValueLog(new Date(), 12, 2, new Color[]{new Color(0,191,0), Color.RED});
        // The first sample is taken after 1 s and then every 300000 ms (5 minutes). Series 0 holds
        // the total capacity and series 1 the occupied count.
        TaskScheduler.commonScheduler().schedule(new TimerThread("Space Counter Log - CPNo : " + myCpno + " - Type : " + myType , Thread.MIN_PRIORITY){
            @Override
            public void runTask() {
                Date thisDate = new Date();
                // When the date changes, the previous day's samples are erased before the new
                // day's are written.
                if (!dailyLog.isSameDay(thisDate)) dailyLog.eraseAllData(thisDate);
                int secondOfDay;
                synchronized(convert){
                    convert.clear();
                    convert.setTime(thisDate);
                    secondOfDay = convert.get(Calendar.HOUR_OF_DAY)*3600 + convert.get(Calendar.MINUTE)*60 + convert.get(Calendar.SECOND);
                }
                // Each hour has 12 five-minute slots. Example: 13:47:30 is second 49650, which
                // gives 13*12 = 156 plus (2850/300) = 9, so slot 165.
                int index = (secondOfDay/3600)*12;
                secondOfDay = secondOfDay % 3600;
                index += (secondOfDay/300);
                dailyLog.setValue(index, 0, occupied+available);
                dailyLog.setValue(index, 1, occupied);
            }
        }, 1000, 300000);
    }
    
    boolean match(int cpno, int type){
        return (myCpno==cpno && myType==type);
    }
    
    synchronized void updateVersion(long version){
        lastSync = version;
    }
    
    /**
     * Snapshot {occupied, available, lastSync} taken under the lock, so the three values always
     * belong together.
     */
    synchronized long[] getCounter(){
        return new long[]{occupied, available, lastSync};
    }
    
    /**
     * Applies only if serverTime is newer than the stored version, unless force is set. Example:
     * with lastSync at 100, a call carrying 90 is ignored. An accepted update is written to the
     * file at once.
     */
    synchronized void set(int occupied, int available, long serverTime, boolean force) {
        if (force || serverTime>lastSync) {
            debug.log(6, "Updating space of CPNo : " + myCpno + " (" + myType + ") , version=" + lastSync + ">" + serverTime + " occ=" + this.occupied + ">" + occupied + " ava=" + this.available + ">" + available);
            this.occupied = occupied;
            this.available = available;
            lastSync = serverTime;
            save();
        }      
    }
    
    synchronized void save(){
        String data = occupied + "\r\n" + 
                      available + "\r\n" + 
                      unSyncValue + "\r\n" + 
                      lastSync;
        try{            
            FileOperation.writeFile(counterDb, data, false);
        }catch (Exception e){}
    }
    
    /**
     * Moves value spaces from available to occupied, for example occupied 10 to 13 and available 5
     * to 2 for a value of 3. Passing -1 leaves the version unchanged. Nothing is saved here.
     */
    synchronized void inc(int value , long updateSync){
        occupied += value;
        available -= value;
        if (updateSync!=-1) lastSync = updateSync;
    }
    
    synchronized void dec(int value , long updateSync){
        occupied -= value;
        available += value;
        if (updateSync!=-1) lastSync = updateSync;
    }
    
    synchronized void incUnSync(){
        unSyncValue++;
        debug.log(7, "Un-Sync Value = " + unSyncValue);
    }
    
    synchronized void incUnSync(int value){
        unSyncValue += value;
        debug.log(7, "Un-Sync Value = " + unSyncValue);
    }
    
    synchronized void decUnSync(){
        unSyncValue--;
        debug.log(7, "Un-Sync Value = " + unSyncValue);
    }
    
    synchronized void clearUnSync(){
        unSyncValue = 0;
        debug.log(7, "Un-Sync Value = " + unSyncValue);
    }

    synchronized int unSyncValue(){
        return unSyncValue;
    }
    
    /**
     * Cancels any pending delayed broadcast first. The interrupt makes its sleep throw, and the
     * caught exception skips the send, so an older delayed broadcast cannot follow. The snapshot
     * then goes at once to connected members only.
     */
    void instantSync(final FieldNetServer server){
        if (null!=syncThread){
            syncThread.interrupt();
            try {syncThread.join(100);} catch (Exception e) { }
            syncThread = null;
        }
        long[] count = getCounter();
        for (FieldNetMember member : server.getMembers()){
            if (member.isConnected()){
                member.sendCommand(FieldNetCommand.SPACE_COUNTER_SET , "" + myCpno , "" + myType , "" + count[0] , "" + count[1] , "" + count[2]);
            }
        }
    }
    
    /**
     * After sleepTime ms, broadcasts the snapshot taken at that moment, so changes made during the
     * delay are included. With no fromMember, every member is addressed whether connected or not.
     * Otherwise the originating member and disconnected members are skipped. A newer call replaces
     * any pending one.
     */
    void scheduleSync(final int sleepTime , final FieldNetServer server , final FieldNetMember fromMember){
        if (null!=syncThread){
            syncThread.interrupt();
            try {syncThread.join(100);} catch (Exception e) { }
            syncThread = null;
        }
        syncThread = new Thread("SpaceCounter Sync Thread"){
            public void run(){
                try {
                    sleep(sleepTime);
                    long[] count = getCounter();
                    for (FieldNetMember member : server.getMembers()){
                        if (null==fromMember){
                            member.sendCommand(FieldNetCommand.SPACE_COUNTER_SET , "" + myCpno , "" + myType , "" + count[0] , "" + count[1] , "" + count[2]);
                        } else if (!member.equals(fromMember) && member.isConnected()) {
                            member.sendCommand(FieldNetCommand.SPACE_COUNTER_SET , "" + myCpno , "" + myType , "" + count[0] , "" + count[1] , "" + count[2]);
                        }
                    }
                    syncThread = null;
                } catch (Exception e) { }
            }            
        };
        syncThread.start();
    }
}
