/*
 * Buffers SQL statements in a local SQLite file and runs a two-step exchange with other FieldNet
 * members. Outgoing statements are stored per target in SQL_OUT and sent as SQL_BUFFER by the
 * background loop in run. Once every target of a task has acknowledged, SQL_COMMIT is sent to all
 * of them. Incoming SQL_BUFFER and SQL_COMMIT commands are written to SQL_IN by commandArrived,
 * acknowledged, and passed on to the registered FieldNetSyncListener objects. The set methods move
 * rows between states, and several of them interrupt the thread so its five-second sleep ends
 * early.
 */
package dksh.fieldnet;

import dksh.dbconn.DBConnectionType;
import dksh.dbconn.DBConnector;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

public class FieldNetSyncDB extends Thread implements FieldNetListener {
	/**
	 * Rows whose Retry count has reached this value are no longer picked by either query in run;
	 * it is bound again on every pass, so a change takes effect on the next pass.
	 */
	public static int MAX_RETRY = 3;
	
	private final DBConnector dbc;
	private final FieldNetServer server;
	/**
	 * Set to true in run only after its four statements are prepared; if preparing fails, run
	 * returns without setting it.
	 */
	protected boolean started = false;
	private final ArrayList<FieldNetSyncListener> listeners = new ArrayList<>();
	
	public FieldNetSyncDB(FieldNetServer server,File db) throws Exception {
		super("FieldNet SyncDB Thread");
		
		// An existing file is reused as it is, so rows left in it stay queued.
		if(!db.exists()) {
			createBuffer(db);
		}
		
		dbc = new DBConnector(DBConnectionType.SQLITE,db.getAbsolutePath());
		dbc.setProcessName("SyncDB");
		dbc.connect();
		
		this.server = server;
		// Registers this object as a listener so it can receive commands; acceptCommand narrows
		// these to the two sync commands.
		server.addFieldNetListener(this);
	}
	
	public void close(){
		// The interrupt only cuts the current sleep short; join then waits until run leaves its
		// loop, which happens once server.killed is true, so the connection is closed only after
		// the loop has stopped using it.
		interrupt();
		try {
			join();
		} catch (Exception e) {}
		dbc.close();
	}
	
	/**
	 * @deprecated Please use addFieldNetSyncListener
	 */
	@Deprecated
	public void addSyncListener(FieldNetSyncListener listener) {
		addFieldNetSyncListener(listener);
	}
	public void addFieldNetSyncListener(FieldNetSyncListener listener) {
		// Duplicates are ignored, so each listener is notified once per event.
		if(listeners.contains(listener)) return;
		listeners.add(listener);
	}
	
	public boolean syncSql(String sqlStatement) {
		// Targets every member the server currently lists.
		return syncSql(server.members,sqlStatement);
	}
	public synchronized boolean syncSql(ArrayList<FieldNetMember> members,String sqlStatement) {
		try {
			// One task id is shared by every row of the call, which is how run later groups the
			// targets of one statement for the commit step; for three members, three SQL_OUT rows
			// with the same TaskID are written.
			long taskId = FieldNetMessage.getUniqueTaskId();
			// The three zeros fill Sending, Retry and Received, in the column order of
			// createBuffer, so run picks each row up on its next pass.
			PreparedStatement ps = dbc.prepareStatement("INSERT INTO SQL_OUT VALUES ( ? , ? , ? , 0 , 0 , 0 )");
			
			for(FieldNetMember member:members) {
				ps.setString(1, member.toString());
				ps.setLong(2, taskId);
				ps.setString(3, sqlStatement);
				ps.executeUpdate();
			}
			ps.close();
			
			// Wakes the background thread so the new rows go out now instead of after its sleep;
			// if the thread is not sleeping, the interrupt flag stays set and its next sleep ends
			// at once.
			super.interrupt();
			
			return true;
		} catch (Exception e) {
			server.log("SyncDB", e);
			return false;
		}
	}
	
	/**
	 * Marks this target's copy of the task as acknowledged, which lets run count it toward the
	 * commit step, and wakes run to check at once.
	 */
	public void setBuffered(FieldNetMember member,long taskId) throws Exception{
		dbc.updateSQL("UPDATE SQL_OUT SET Sending = 0 , Received = 1 WHERE TargetIP = '" + member.toString() + "' AND TaskID=" + taskId);
		super.interrupt();
	}
	/**
	 * Deleting the row ends tracking of this target for the task; once all its rows are gone, the
	 * task no longer appears in run's queries.
	 */
	public void setCommittable(FieldNetMember member,long taskId) throws Exception{
		dbc.updateSQL("DELETE FROM SQL_OUT WHERE TargetIP = '" + member.toString() + "' AND TaskID=" + taskId);
	}
	/**
	 * Clearing Sending lets run send the row again on its next pass, until Retry reaches
	 * MAX_RETRY; Received is left as it is, so a failure after buffering repeats the commit, not
	 * the buffer.
	 */
	public void setFailed(FieldNetMember member,long taskId) throws Exception{
		dbc.updateSQL("UPDATE SQL_OUT SET Sending = 0 , Retry = Retry + 1 WHERE TargetIP = '" + member.toString() + "' AND TaskID=" + taskId);
		super.interrupt();
	}
	/**
	 * Set right after a message is sent so that later passes of run do not pick the same row while
	 * a reply is pending.
	 */
	public void setSending(FieldNetMember member,long taskId) throws Exception{
		dbc.updateSQL("UPDATE SQL_OUT SET Sending = 1 WHERE TargetIP = '" + member.toString() + "' AND TaskID=" + taskId);
	}
	/**
	 * SQL_IN rows are matched on source, task and statement text together.
	 */
	public void setShadowed(FieldNetMember member,long taskId,String sqlStatement) throws Exception{
		PreparedStatement ps = dbc.prepareStatement("UPDATE SQL_IN SET Shadowed = 1 WHERE SourceIP = ? AND TaskID = ? AND Statement = ?");
		ps.setString(1, member.toString());
		ps.setLong(2, taskId);
		ps.setString(3, sqlStatement);
		ps.executeUpdate();
		ps.close();
	}
	public void setCommitted(FieldNetMember member,long taskId,String sqlStatement) throws Exception{
		PreparedStatement ps = dbc.prepareStatement("DELETE FROM SQL_IN WHERE SourceIP = ? AND TaskID = ? AND Statement = ?");
		ps.setString(1, member.toString());
		ps.setLong(2, taskId);
		ps.setString(3, sqlStatement);
		ps.executeUpdate();
		ps.close();
	}
	
	public void cleanBuffer() {
	}
	
	public void resultArrived(FieldNetMember fromMember, FieldNetMessage message, FieldNetCommand cmd, String[] cmdPara) {
	}
	/**
	 * Returns true only for SQL_BUFFER and SQL_COMMIT.
	 */
	public boolean acceptCommand(FieldNetMember fromMember, FieldNetCommand cmd) {
		switch(cmd) {
			case SQL_BUFFER:
			case SQL_COMMIT:
				return true;
			default:
				return false;
		}
	}
	public void commandArrived(FieldNetMember fromMember, FieldNetMessage message, FieldNetCommand cmd, String[] cmdPara) {
		int rowAffected = 0;
		switch(cmd) {
			case SQL_BUFFER:
				try {
					// The two zeros fill Shadowed and Committable; the ACK and the listener calls
					// follow only a successful insert, so a failed insert gets no ACK, only log
					// entries.
					PreparedStatement ps = dbc.prepareStatement("INSERT INTO SQL_IN VALUES ( ? , ? , ? , 0 , 0 )");
					ps.setString(1, fromMember.toString());
					ps.setLong(2, message.getTaskId());
					ps.setString(3, cmdPara[0]);
					rowAffected =
					ps.executeUpdate();
					ps.close();
					fromMember.replyACK(message);
					for(FieldNetSyncListener listener:listeners) {
						listener.statementShadowable(fromMember, message.getTaskId(), cmdPara[0]);
					}
				} catch(Exception e) {
					server.log(4,"SyncDB","SQL not shadowable , statement = " + cmdPara[0] + " , from = " + fromMember.toString());
					server.log("SyncDB",e);
				}
				break;
			case SQL_COMMIT:
				try {
					// Every row of this task from this source is marked committable; if there is
					// none, the update changes nothing and the ACK is still sent.
					rowAffected =
					dbc.updateSQL("UPDATE SQL_IN SET Committable = 1 WHERE SourceIP = '"+ fromMember.toString() + "' AND TaskID = " + message.getTaskId());
					fromMember.replyACK(message);
					// a commit carries no parameter: the statement is the one buffered under its task
					PreparedStatement ps = dbc.prepareStatement("SELECT Statement FROM SQL_IN WHERE SourceIP = ? AND TaskID = ?");
					ps.setString(1, fromMember.toString());
					ps.setLong(2, message.getTaskId());
					ResultSet rs = ps.executeQuery();
					// Listeners get a null statement when no row matches.
					String statement = rs.next() ? rs.getString("Statement") : null;
					rs.close();
					ps.close();
					for(FieldNetSyncListener listener:listeners) {
						listener.statementCommittable(fromMember, message.getTaskId(), statement);
					}
				} catch(Exception e) {
					server.log(4,"SyncDB","SQL cant set committable , task = " + message.getTaskId() + " , from = " + fromMember.toString());
					server.log("SyncDB",e);
				}
				break;
		}	
	}
	
	/**
	 * The query runs on the caller's thread, but the rows are walked and the listeners called on a
	 * new thread, so this method returns before any listener runs; rows whose source is not a
	 * known member are skipped, and a failure on one row is logged without stopping the rest.
	 */
	public void renotifyCommittable() {
		try {
			final PreparedStatement ps = dbc.prepareStatement("SELECT * FROM SQL_IN WHERE Committable = 1");
			final ResultSet rs = ps.executeQuery();
			new Thread("SyncDB Renotify Thread") {
				public void run() {
					try {
						while(rs.next()) {
							try {
								FieldNetMember fromMember = server.getMember(rs.getString("SourceIP"));
								if(null != fromMember) {
									long taskId = rs.getLong("TaskID");
									String sql = rs.getString("Statement");
									for(FieldNetSyncListener listener:listeners) {
										listener.statementCommittable(fromMember, taskId, sql);
									}
								}
							} catch(Exception e) {
								server.log("SyncDB", e);
							}
						}
						rs.close();
						ps.close();
					} catch(Exception e) {
						server.log("SyncDB", e);
					}
				}
			}.start();
		} catch(Exception e) {
			server.log("SyncDB",e);
		}
	}
	/**
	 * Selects statements that were buffered but neither shadowed nor made committable and replays
	 * statementShadowable for them in the same way.
	 */
	public void renotifyUnshadowed() {
		try {
			final PreparedStatement ps = dbc.prepareStatement("SELECT * FROM SQL_IN WHERE Shadowed = 0 AND Committable = 0");
			final ResultSet rs = ps.executeQuery();
			new Thread("SyncDB Renotify Thread") {
				public void run() {
					try {
						while(rs.next()) {
							try {
								FieldNetMember fromMember = server.getMember(rs.getString("SourceIP"));
								if(null != fromMember) {
									long taskId = rs.getLong("TaskID");
									String sql = rs.getString("Statement");
									for(FieldNetSyncListener listener:listeners) {
										listener.statementShadowable(fromMember, taskId, sql);
									}
								}
							} catch(Exception e) {
								server.log("SyncDB", e);
							}
						}
						rs.close();
						ps.close();
					} catch(Exception e) {
						server.log("SyncDB", e);
					}
				}
			}.start();
		} catch(Exception e) {
			server.log("SyncDB",e);
		}
	}
	
	public void run() {
		try {
			// Buffer candidates: rows that are neither in flight nor acknowledged and are below
			// the retry limit, highest task id first.
			PreparedStatement psBuf = dbc.prepareStatement("SELECT * FROM SQL_OUT WHERE Sending = 0 AND Received = 0 AND Retry < ? ORDER BY TaskID DESC");
			PreparedStatement psComLis = dbc.prepareStatement("SELECT DISTINCT(TaskId) FROM SQL_OUT WHERE Sending = 0 AND Received = 1 AND Retry < ? ORDER BY TaskID DESC");
			// AND binds tighter than OR, so this counts the task's rows that are in flight or not
			// yet acknowledged; the task id is bound twice, once for each half.
			PreparedStatement psComChk = dbc.prepareStatement("SELECT COUNT(*) AS num FROM SQL_OUT WHERE Sending = 1 AND TaskId = ? OR Received = 0 AND TaskId = ?");
			PreparedStatement psComTar = dbc.prepareStatement("SELECT TargetIP FROM SQL_OUT WHERE TaskId = ?");
			started = true;

			// The loop ends only when the server is killed; interrupts from other methods just end
			// a sleep early.
			while(!server.killed) {
				try {
					psBuf.setInt(1, MAX_RETRY);
					ResultSet rs = psBuf.executeQuery();
					FieldNetMember member;
					FieldNetMessage message;
					
					//resend task
					while(rs.next()) {
						member = server.getMember(rs.getString("TargetIP"));
						// Rows for unknown or disconnected members are left as they are and tried
						// again on the next pass, without raising Retry.
						if(null != member && member.isConnected()) {
							message = new FieldNetMessage(
								rs.getLong("TaskID"), 
								FieldNetCommand.SQL_BUFFER, 
								new String[] {rs.getString("Statement")}
							);
							member.sendMessage(message);
							setSending(member, message.getTaskId());
						}
					}
					rs.close();
				} catch(Exception e) {
					server.log("SyncDB", e);
				}
				
				try {
					psComLis.setInt(1, MAX_RETRY);
					ResultSet rs = psComLis.executeQuery();
					FieldNetMember member;
					FieldNetMessage message;
					ResultSet rs2 , rs3;
					
					while(rs.next()) {
						long taskId = rs.getLong("TaskID");
						psComChk.setLong(1, taskId);
						psComChk.setLong(2, taskId);
						rs2 = psComChk.executeQuery();
						// Example: task 7 has targets A and B; A is acknowledged but B is still
						// Sending, so the count is 1 and nothing is sent; once B is acknowledged
						// too, the count is 0 and SQL_COMMIT goes to both.
						if(rs2.next() && 0 == rs2.getInt("num")) {
							//Commit
							psComTar.setLong(1, taskId);
							rs3 = psComTar.executeQuery();
							while(rs3.next()) {
								member = server.getMember(rs3.getString("TargetIP"));
								if(null != member && member.isConnected()) {
									message = new FieldNetMessage(taskId,FieldNetCommand.SQL_COMMIT , new String[0]);
									member.sendMessage(message);
									// Marking each row Sending again keeps the task out of
									// psComLis until setFailed clears Sending or setCommittable
									// deletes the row.
									setSending(member, message.getTaskId());
								}
							}
							rs3.close();
						}
						rs2.close();
					}
					rs.close();
				} catch(Exception e) {
					server.log("SyncDB", e);
				}
				
				cleanBuffer();
				try {
					// An interrupt ends the sleep early and is swallowed, so the loop just starts
					// another pass.
					sleep(5000);
				} catch(InterruptedException e){}
			}
			
			server.log(5, "SyncDB", "FieldNet SyncDB ended");
		} catch(Exception e){}
	}
	
	/**
	 * An existing file is deleted first and all three tables are created from scratch; if it
	 * exists but cannot be deleted, nothing is created and false is returned.
	 */
	public static boolean createBuffer(File bufferDb) throws Exception{
		if((bufferDb.exists() && bufferDb.delete()) || bufferDb.exists() == false) {
			DBConnector dbc = new DBConnector(DBConnectionType.SQLITE,bufferDb.getAbsolutePath());
			dbc.connect();
			
			{
				ArrayList<String> column = new ArrayList<String>();
				column.add("SourceIP VARCHAR(15) NULL");
				column.add("TaskID INTEGER NOT NULL");
				column.add("Statement VARCHAR(1000) NULL");
				column.add("Shadowed BIT NOT NULL");
				column.add("Committable BIT NOT NULL");
				dbc.createTable("SQL_IN", column);
				column.clear();
				column = new ArrayList<String>();
				column.add("TargetIP VARCHAR(15) NULL");
				column.add("TaskID INTEGER NOT NULL");
				column.add("Statement VARCHAR(1000) NULL");
				column.add("Sending BIT NOT NULL");
				column.add("Retry INTEGER NOT NULL");
				column.add("Received BIT NOT NULL");
				dbc.createTable("SQL_OUT", column);
				column.clear();
				column = new ArrayList<String>();
				column.add("TargetIP VARCHAR(15) NULL");
				column.add("TaskID INTEGER NOT NULL");
				column.add("Statement VARCHAR(1000) NULL");
				column.add("Sending BIT NOT NULL");
				column.add("Retry INTEGER NOT NULL");
				column.add("Received BIT NOT NULL");
				dbc.createTable("SQL_BAD", column);
				column.clear();
				
				// TaskID indexes back the per-task lookups and updates made by run and by the set
				// methods.
				dbc.updateSQL("CREATE INDEX IF NOT EXISTS TaskIndex1 ON SQL_IN ( TaskID )");
				dbc.updateSQL("CREATE INDEX IF NOT EXISTS TaskIndex2 ON SQL_OUT ( TaskID )");
				dbc.updateSQL("CREATE INDEX IF NOT EXISTS TaskIndex3 ON SQL_BAD ( TaskID )");
			}
			
			dbc.close();
			return true;
		}
		else return false;
	}
}
