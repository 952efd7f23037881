/*
 * Sends link-movement strings to every FieldNet member and keeps undelivered ones in an SQLite
 * table until an acknowledgement arrives. sendMovementString sends to connected members and queues
 * a message for each disconnected one. The server's monitor callbacks add failed LINK_MOVEMENT
 * messages to the same queue and record acknowledged task IDs. The run loop, which the constructor
 * does not start, deletes acknowledged rows and then moves the queue into the table, or into a
 * timestamped SQL script file when more than 100 are pending. When a member comes back online, a
 * thread for that member resends its stored rows in batches of 50 until none remain
 * unacknowledged.
 */
package dksh.fieldnet.service;

import dksh.dbconn.DBConnectionType;
import dksh.dbconn.DBConnector;
import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.fieldnet.FieldNetCommand;
import dksh.fieldnet.FieldNetMember;
import dksh.fieldnet.FieldNetMessage;
import dksh.fieldnet.FieldNetMonitor;
import dksh.fieldnet.FieldNetNakType;
import dksh.fieldnet.FieldNetServer;
import dksh.guitool.LookAndFeel;
import dksh.util.SysTray;
import dksh.util.Watchable;

import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.RandomAccessFile;
import java.sql.ResultSet;
import java.util.ArrayList;

import javax.swing.JOptionPane;

public class LinkMovementSync extends Thread implements FieldNetMonitor , Watchable {
    
    public final FieldNetServer server;    
    
    /**
     * The path is relative to the working directory, so the database sits in a fieldDB folder
     * beside wherever the process was started.
     */
    public static final File movementdb = new File("fieldDB/movementsync.db");
    DBConnector dbc;    
    
    private final Debug debug = new Debug(DebugItem.FIELDNET, "LinkMvtSync");
    /**
     * Queue of LINK_MOVEMENT messages still to be stored. It is filled by sendMovementString,
     * messageSendFailure and the run loop's error paths, and drained by run. Every access
     * synchronizes on the list itself.
     */
    final ArrayList<FieldNetMessage> failedMessage = new ArrayList<FieldNetMessage>();
    /**
     * Task IDs held as decimal strings, each at most once. messageSendSuccess adds them;
     * getSuccessTaskID joins them and, when asked, drains them. Access synchronizes on the list.
     */
    final ArrayList<String> successTaskID = new ArrayList<String>();
    
    String lastSuccess = "";
    
    public LinkMovementSync(FieldNetServer server) throws Exception {
        super("Failed Movement Logging");
        this.server = server;
        // This is checked before connecting, because opening an SQLite database creates a missing
        // file and the check would then always see it.
        boolean createNew = !movementdb.exists();        
        dbc = new DBConnector(DBConnectionType.SQLITE, movementdb.toString());
        dbc.setProcessName(debug.getMainProcess());
        dbc.connect();                        
        
        // A failing count query means the table is absent even though the file exists, so the
        // table is created in that case too.
        try {
            dbc.querySQL("SELECT COUNT(*) FROM movement" , false);
        }catch (Exception e){
            createNew = true;
        }
        
        if (createNew) {
            debug.log(6,"Creating new movement table");            
            ArrayList<String> column = new ArrayList<String>();
            column.add("TargetIP VARCHAR(15) NULL");
            column.add("TaskID INTEGER NOT NULL");
            column.add("Statement VARCHAR(1000) NULL");
            dbc.createTable("movement", column);
            column.clear();
            // The index serves the per-TaskID lookups and deletes done in the run loop.
            dbc.updateSQL("CREATE INDEX IF NOT EXISTS TaskIndex ON movement ( TaskID )");
        }
        
        // Registering routes memberStatusChanged, messageSendFailure and messageSendSuccess from
        // the server to this object.
        server.addFieldNetMonitor(this);
    }

    @Override
    public String getGroup() {
        return "Network Serv.";
    } 

    /**
     * Watching stops once the server is closed.
     */
    public boolean isWatchEnded() {
        return server.isClosed();
    }

    public int replyRefreshRate() {
        return 1000;
    }
    
    public void sendMovementString(String movementString){
        sendMovementString(movementString, false);
    }
        
    /**
     * Forces the string's trailing flag field to 1 for exactly one recipient when
     * requireCounterAdjust is set, and to 0 for every other recipient. Example:
     * "[A-B-C-D-E-F-G-H]" splits into 8 fields and becomes "[A-B-C-D-E-F-G-H-0-1]" for the flagged
     * recipient and "[A-B-C-D-E-F-G-H-0-0]" for the rest. A 9-field string gains only the flag,
     * and a 10-field string has its existing flag swapped.
     */
    public void sendMovementString(String movementString , boolean requireCounterAdjust){
        
        // The index of the last member decides which disconnected member may carry the flag, if no
        // connected member took it first.
        int last = server.getMembers().size()-1;
        for (FieldNetMember member : server.getMembers()) {

            // The movement string is padded to ten dash-separated fields;
            // the last field flags whether the receiver must adjust its space counter.
            
            if (member.isConnected()) {
                if (requireCounterAdjust) {
                    String str = movementString;
                    if (movementString.split("-").length==10) {
                        str = movementString.replace("-0]", "-1]");
                    } else if (movementString.split("-").length==9) {
                        str = movementString.replace("]", "-1]");
                    } else if (movementString.split("-").length==8) {
                        str = movementString.replace("]", "-0-1]");
                    }
                    
                    long taskId = member.sendCommand(FieldNetCommand.LINK_MOVEMENT, str);
                    debug.log(7, "Instant send movement " + taskId + " to " + member + " and request counter adjust");
                    // Clearing the flag makes the first connected member the only one told to
                    // adjust its counter.
                    requireCounterAdjust = false;                    
                } else {
                    String str = movementString;
                    if (movementString.split("-").length==10) {
                        str = movementString.replace("-1]", "-0]");
                    } else if (movementString.split("-").length==9) {
                        str = movementString.replace("]", "-0]");
                    } else if (movementString.split("-").length==8) {
                        str = movementString.replace("]", "-0-0]");
                    }
                    long taskId = member.sendCommand(FieldNetCommand.LINK_MOVEMENT, str);
                    debug.log(7, "Instant send movement " + taskId + " to " + member);
                }
            } else {
                // A disconnected member gets the flag only when it is last in the list and no
                // earlier connected member received it. Disconnected members before it are queued
                // with flag 0.
                if (requireCounterAdjust && server.getMembers().indexOf(member)==last){                
                    String str = movementString;
                    if (movementString.split("-").length==10) {
                        str = movementString.replace("-0]", "-1]");
                    } else if (movementString.split("-").length==9) {
                        str = movementString.replace("]", "-1]");
                    } else if (movementString.split("-").length==8) {
                        str = movementString.replace("]", "-0-1]");
                    }
                    
                    FieldNetMessage message = new FieldNetMessage(FieldNetCommand.LINK_MOVEMENT, str);
                    // The socket's address is what the run loop later writes as TargetIP, tying
                    // the stored row to this member.
                    message.setRemoteHostSocket(member.getHostSocket());       
                    debug.log(6, "member disconnected failed send movement " + message.getTaskId() + " to " + member + " and request counter adjust when online");
                    synchronized (failedMessage) {                    
                        failedMessage.add(message);
                    }
                    requireCounterAdjust = false;
                } else {
                    String str = movementString;
                    if (movementString.split("-").length==10) {
                        str = movementString.replace("-1]", "-0]");
                    } else if (movementString.split("-").length==9) {
                        str = movementString.replace("]", "-0]");
                    } else if (movementString.split("-").length==8) {
                        str = movementString.replace("]", "-0-0]");
                    }
                    
                    FieldNetMessage message = new FieldNetMessage(FieldNetCommand.LINK_MOVEMENT, str);
                    message.setRemoteHostSocket(member.getHostSocket());       
                    debug.log(6, "member disconnected failed send movement " + message.getTaskId() + " to " + member);
                    synchronized (failedMessage) {                    
                        failedMessage.add(message);
                    }
                }
            }            
        }
    }
    
    /**
     * Empties the whole table and compacts the file with VACUUM. Returns false if either statement
     * throws.
     */
    public boolean clearDB(){
        try {            
            dbc.updateSQL("DELETE FROM movement");            
            dbc.updateSQL("VACUUM");
            return true;
        } catch (Exception e) {
            debug.log(4, "Failed to delete movement from table");
        }
        return false;        
    }
    
    /**
     * On platforms with a system tray, adds a menu item that runs clearDB and reports the outcome
     * in a dialog.
     */
    public void enableTrayIcon(){
        if (SysTray.isSupported()){
            MenuItem monitor = new MenuItem("Clear Movement Sync");
            monitor.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    if (clearDB()) {
                        JOptionPane.showMessageDialog(LookAndFeel.MAINUI, "DB Cleared.", "Link Movement Sync", JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        JOptionPane.showMessageDialog(LookAndFeel.MAINUI, "Failed.", "Link Movement Sync", JOptionPane.ERROR_MESSAGE);
                    }                                    
                }
            });
            SysTray.add(monitor);
        }         
    } 
    
    /**
     * Joins the acknowledged IDs with commas in arrival order, for example ["12","15"] gives
     * "12,15". The result is spliced directly into SQL IN lists. It returns null when nothing is
     * pending, and callers branch on that to use a query without an IN clause. With clear set, the
     * IDs are removed as they are joined, so each ID is handed to the run loop only once.
     */
    public String getSuccessTaskID(boolean clear){
        String completedTaskID = "";
        synchronized (successTaskID) {
            if (successTaskID.size()==0) return null;
            if (clear){
                while (successTaskID.size()>0){
                    if (!"".equals(completedTaskID)){
                        completedTaskID += ",";
                    }
                    completedTaskID += successTaskID.remove(0);
                }
            } else {
                for (String id : successTaskID){
                    if (!"".equals(completedTaskID)){
                        completedTaskID += ",";
                    }
                    completedTaskID += id;
                }
            }
        }
        if (!"".equals(completedTaskID)) lastSuccess = completedTaskID;
        return completedTaskID;                
    }

    /**
     * Only the online transition matters. Each time a member comes online, one background thread
     * is started to resend that member's stored rows.
     */
    public void memberStatusChanged(FieldNetMember member, boolean online) {
        if (online){
            // The member's user object marks a sync already in progress. The thread clears it on
            // every exit path, so a later online event can start a new sync.
            if (null!=member.getUserObject()) {
                debug.log(6, "Another sync thread is executing for member : " + member);
                return;
            }

            Thread syncThread = new Thread("Movement Sync - " + member.toString()){
                public void run(){
                    setPriority(MIN_PRIORITY);

                    // Wait until the member's online time changes; abort if it goes offline first
                    waitOnline: {
                        try {
                            long memberLastOnline = member.getLastOnlineTime();
                            do {
                                if (member.getLastOnlineTime()!=memberLastOnline) break waitOnline;
                                sleep(1000);
                            }while(member.isConnected());
                            debug.log(5, "Member found offline , abort sync");
                            member.setUserObject(null);
                            return;
                        } catch (Exception e) {}
                    }

                    ResultSet rs = null;
                    try{
                        // Acknowledged IDs that the run loop has not deleted yet are excluded, so
                        // rows already delivered are neither counted nor resent.
                        String okTask = getSuccessTaskID(false);

                        debug.log(7, "Checking numbers of unsync movement...");
                        if (null==okTask){
                            rs = dbc.querySQL("SELECT COUNT(*) AS num FROM movement WHERE TargetIP='" + member.toString() + "'" , true);
                        } else {
                            rs = dbc.querySQL("SELECT COUNT(*) AS num FROM movement WHERE TargetIP='" + member.toString() + "' AND TaskID NOT IN (" + okTask + ")" , true);
                        }

                        int num = rs.getInt("num");
                        DBConnector.closeResultSet(rs);
                        debug.log(7, "numbers of unsync movement = " + num);

                        // Rows are sent in rounds of at most 50 and recounted after each round. A
                        // row drops out only once its acknowledgement arrives, so a row still
                        // unacknowledged at the recount is fetched and sent again in the next
                        // round.
                        while (num>0){
                            debug.log(5, "Start sync : " + ((num>50)?"50 of " + num: num) + " record to " + member);

                            okTask = getSuccessTaskID(false);
                            debug.log(7, "Getting unsync movement data...");
                            if (null==okTask){
                                rs = dbc.querySQL("SELECT * FROM movement WHERE TargetIP='" + member.toString() + "' LIMIT 50" , true);
                            } else {
                                rs = dbc.querySQL("SELECT * FROM movement WHERE TargetIP='" + member.toString() + "' AND TaskID NOT IN (" + okTask + ") LIMIT 50" , true);
                            }

                            while (rs.next()){
                                debug.log(7, "Sending unsync movement : " + rs.getString("TaskID"));

                                // Checked for each row, so a disconnect stops the sync within one
                                // row.
                                if (!member.isConnected()) {
                                    debug.log(5, "Member found offline , abort sync");
                                    member.setUserObject(null);
                                    return ;
                                }

                                // Holds back while the member's send buffer is at least half full,
                                // polling once a second and aborting if the member disconnects.
                                while (member.bufferUsed()>=0.5){
                                    if (!member.isConnected()) {
                                        debug.log(5, "Member found offline , abort sync");
                                        member.setUserObject(null);
                                        return ;
                                    }
                                    debug.log(7, "Member buffer over 50% usage , waiting for idle");
                                    sleep(1000);
                                }
                                
                                // The stored TaskID is reused so that the acknowledgement matches
                                // the row and the run loop deletes it. The 100 ms pause spaces out
                                // the sends.
                                member.sendMessage(new FieldNetMessage(rs.getLong("TaskID"),FieldNetCommand.LINK_MOVEMENT,rs.getString("Statement")));
                                sleep(100);
                            }
                            DBConnector.closeResultSet(rs);

                            okTask = getSuccessTaskID(false);
                            debug.log(7, "Checking numbers of unsync movement...");
                            if (null==okTask){
                                rs = dbc.querySQL("SELECT COUNT(*) AS num FROM movement WHERE TargetIP='" + member.toString() + "'" , true);
                            } else {
                                rs = dbc.querySQL("SELECT COUNT(*) AS num FROM movement WHERE TargetIP='" + member.toString() + "' AND TaskID NOT IN (" + okTask + ")" , true);
                            }

                            num = rs.getInt("num");
                            DBConnector.closeResultSet(rs);
                            debug.log(7, "numbers of unsync movement = " + num);
                        }
                        DBConnector.closeResultSet(rs);
                        debug.log(5, "End sync to " + member);
                    }catch (Exception e){
                        debug.log(e);
                    }finally{
                        if (null!=rs) DBConnector.closeResultSet(rs);
                    }
                    
                    // Reached after a normal finish or a caught exception, so the member can be
                    // synced again on its next online event.
                    member.setUserObject(null);
                }
            };
            // The marker is set before start so that an online event arriving before the thread
            // runs is already turned away.
            member.setUserObject(syncThread);
            syncThread.start();
        }
    }

    public void memberPingSuccess(FieldNetMember member) {
    }

    /**
     * Non-movement messages are ignored. The contains check relies on FieldNetMessage equality to
     * avoid queuing the same message twice.
     */
    public void messageSendFailure(FieldNetMember member, FieldNetMessage message, FieldNetNakType nakType) {
        if (message.getCommand() != FieldNetCommand.LINK_MOVEMENT) return ;
        synchronized(failedMessage){
            if (failedMessage.contains(message)) return ;
            failedMessage.add(message);
        }        
    }

    /**
     * Records the acknowledged task ID once, for the sync threads to exclude and for the run loop
     * to delete.
     */
    public void messageSendSuccess(FieldNetMember member, FieldNetMessage sourceMessage, FieldNetMessage ackMessage) {
        if (sourceMessage.getCommand() != FieldNetCommand.LINK_MOVEMENT) return ;
        synchronized (successTaskID){
            if (!successTaskID.contains(""+sourceMessage.getTaskId())){
                successTaskID.add(""+sourceMessage.getTaskId());
            }
        }
    }
    
    /**
     * Endless storage loop. Each pass deletes acknowledged rows, drains the queue, stores the
     * drained messages, and then sleeps 100 ms if more are pending, otherwise 1 s.
     */
    public void run(){        
        try {
            sleep(1000);
        } catch (Exception e) {
        }

        final ArrayList<FieldNetMessage> failedMessageBuffer = new ArrayList<FieldNetMessage>();

        while(true){
            try{

                // Draining here means each acknowledged ID triggers exactly one DELETE. The
                // okTasks array keeps those IDs so that messages drained in the same pass are not
                // stored again.
                String okTask = getSuccessTaskID(true);
                String[] okTasks;

                if (null!=okTask){
                    debug.log(6, "Delete Success TaskID from Movement DB : " + okTask);
                    try {
                        dbc.updateSQL("DELETE FROM movement WHERE TaskID IN (" + okTask + ")");
                        dbc.updateSQL("VACUUM");
                    } catch (Exception e) {
                        debug.log(4, "Failed to delete movement from table , ID=" + okTask);
                    }        

                    okTasks = okTask.split(",");
                } else {
                    okTasks = new String[0];
                }

                // Copying the queue under the lock and working on the copy keeps the lock short
                // while file and database writes run.
                failedMessageBuffer.clear();
                synchronized (failedMessage) {
                    while(failedMessage.size()>0){
                        failedMessageBuffer.add(failedMessage.remove(0));
                    }
                }

                if (failedMessageBuffer.size()>0) {
                    setName("Failed Movement Logging - " + failedMessageBuffer.size());
                    // Above 100 pending messages, the statements go to a new script file instead
                    // of the database. Example: 150 queued messages, 10 of them acknowledged,
                    // produce a file with BEGIN, 140 INSERT lines and COMMIT.
                    if (failedMessageBuffer.size()>100){                        
                        // The name is the current time in milliseconds, so each large batch gets
                        // its own file.
                        File tempMovement = new File("fieldDB/" + System.currentTimeMillis() + ".mvt");                        
                        if (!tempMovement.exists()){
                            tempMovement.getParentFile().mkdirs();
                            tempMovement.createNewFile();                            
                        }
                                                
                        RandomAccessFile raf = null;
                        try {
                            raf = new RandomAccessFile(tempMovement, "rw");                                                        
                            // Seeking to the end appends if a file with the same name already
                            // exists.
                            raf.seek(raf.length());
                            raf.writeBytes("BEGIN;\r\n");
                        filemsg:for (FieldNetMessage message : failedMessageBuffer){

                                for (int i=0;i<okTasks.length;i++){
                                    if (okTasks[i].equals(""+ message.getTaskId()) ){
                                        debug.log(7,"TaskID " + message.getTaskId() + " found succeeded , skipped writing to file");
                                        continue filemsg;
                                    }
                                }

                                debug.log(7,"TaskID " + message.getTaskId() + " appending to file");

                                // Row layout is TargetIP, TaskID, Statement. Slashes are stripped
                                // from the address text, and single quotes in the movement string
                                // are doubled to keep it a valid SQL literal.
                                String sql = "INSERT INTO movement VALUES ( " +
                                             "'" + message.getRemoteHostSocket().getAddress().toString().replaceAll("/", "") +  "' , " +
                                             message.getTaskId() + " , " +
                                             "'" + String.valueOf(message.getParameter()[0]).replace("'", "''") + "' )" ;
                                raf.writeBytes(sql + ";\r\n");
                                
                                debug.log(7,"TaskID " + message.getTaskId() + " appended to file");
                            }
                            raf.writeBytes("COMMIT;\r\n");
                        }catch (Exception e){
                            debug.log(4, "Failed to insert movement to file : " + failedMessageBuffer.size() + " records");
                        }finally{
                            if (null!=raf){
                                try {raf.close();}catch(Exception e){}
                            }
                        }
                    }else{
                        // Smaller batches are built into one BEGIN/COMMIT script and run in a
                        // single updateSQL call.
                        String transaction = "BEGIN;\r\n";
                        String taskID = "";

                        dbMsg : for (FieldNetMessage message : failedMessageBuffer){
                               
                            for (int i=0;i<okTasks.length;i++){
                                if (okTasks[i].equals(""+ message.getTaskId()) ){
                                    debug.log(7,"TaskID " + message.getTaskId() + " found succeeded , skipped writing to DB");
                                    continue dbMsg;
                                }
                            }

                            // A message whose TaskID is already in the table is not inserted
                            // again, for instance when a resend from a sync thread fails once
                            // more.
                            ResultSet rs = dbc.querySQL("SELECT COUNT(*) AS num FROM movement WHERE TaskID = " + message.getTaskId(), true);
                            if (rs.next()){
                               if (rs.getInt("num")==0){
                                   // This list serves only for logging and to detect that nothing
                                   // needs inserting.
                                   taskID += message.getTaskId() + ",";
                                   String sql = "INSERT INTO movement VALUES ( " +
                                                "'" + message.getRemoteHostSocket().getAddress().toString().replaceAll("/", "") +  "' , " +
                                                message.getTaskId() + " , " +
                                                "'" + String.valueOf(message.getParameter()[0]).replace("'", "''") + "' )" ;
                                   transaction += sql + ";\r\n";
                               }
                            }
                            DBConnector.closeResultSet(rs);
                        }

                        if (!"".equals(taskID)){
                            debug.log(7,"TaskIDs " + taskID + " inserting to DB");
                            transaction += "COMMIT;";
                            try {
                                dbc.updateSQL(transaction);
                                debug.log(7,"transaction inserted to DB");
                            } catch (Exception e) {
                                debug.log(4, "Failed to insert movements to table");
                                synchronized (failedMessage) {
                                    // On failure the whole buffer goes back on the queue,
                                    // including skipped and already-stored messages, to be retried
                                    // on the next pass.
                                    failedMessage.addAll(failedMessageBuffer);
                                }
                            }
                        }else{
                            debug.log(7,"TaskIDs = blank");
                        }
                    }
                }
                failedMessageBuffer.clear();
                
                // The thread name shows how many messages are still queued.
                setName("Failed Movement Logging - " + failedMessage.size());
                if (failedMessage.size()==0) sleep(1000);
                else sleep(100);
            }catch (Exception e){
                debug.log(e);
                // Any other failure in the pass puts the drained messages back on the queue so
                // they are not lost.
                synchronized (failedMessage) {
                    failedMessage.addAll(failedMessageBuffer);
                }
                failedMessageBuffer.clear();
            }
        }
    }
    
}
