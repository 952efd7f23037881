package dksh.dbconn;

import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.devmon.CommonBaseRateLogger;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * One JDBC connection to a database of a {@link DBConnectionType}: SQLite files through
 * org.xerial sqlite-jdbc, or a server whose reachability a {@link DBConnectionChecker} watches
 * and reports to the {@link DBConnectionListener}s.
 */
public class DBConnector {
	public final DBConnectionType type;
	/** The JDBC connection string, e.g. "jdbc:sqlite:/path/file.db". */
	public final String connectionString;
	/** Host that the SQL Server checker pings; null for file databases. */
	public final String connectTarget;
	/** True from connect() until close(); the checker runs while it holds. */
	public volatile boolean started = false;
	/** Counts of ping / connect / query successes, when a monitor logger is attached. */
	public CommonBaseRateLogger connectivityCount = null;
	public final Debug debug = new Debug(DebugItem.DATABASE, "DBConnector");

	private String processName = "DB";
	private Connection connection = null;
	private DBConnectionChecker checker = null;
	private final ArrayList<DBConnectionListener> listeners = new ArrayList<>();

	/**
	 * @param type   kind of database
	 * @param target file path for SQLite, "host[:port];options" for SQL Server, data source for ODBC
	 */
	public DBConnector(DBConnectionType type, String target) {
		this.type = type;
		this.connectionString = type.getUrlPrefix() + target;
		if(DBConnectionType.SQL_SERVER == type) {
			// Only the host is kept: options after ';', then an instance after '\', then a port
			// after ':'. The example above gives "srv".
			String host = target.split(";")[0];
			if(host.contains("\\")) host = host.substring(0, host.indexOf('\\'));
			if(host.contains(":")) host = host.substring(0, host.indexOf(':'));
			this.connectTarget = host;
		} else this.connectTarget = null;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
		debug.setMainProcess("DB " + processName);
	}
	public String getProcessName() {
		return processName;
	}

	public void connect() throws SQLException, ClassNotFoundException {
		connect(false);
	}
	/**
	 * Opens the connection; with reconnect an open connection is closed and opened again. On
	 * success the checker's last result becomes true.
	 */
	public synchronized void connect(boolean reconnect) throws SQLException, ClassNotFoundException {
		// Already open and not a reconnect: nothing changes, not even the checker's last result.
		if(null != connection && !reconnect && !connection.isClosed()) return;
		// Close errors are ignored, so a broken connection can still be replaced.
		if(null != connection) try { connection.close(); } catch(Exception ignore) {}
		// Cleared before opening, so a failed open leaves null, and later statements fail with
		// "Not connected" instead of using a closed connection.
		connection = null;
		// A missing driver on the class path throws ClassNotFoundException here, before any
		// connection is tried.
		Class.forName(type.getDriver());
		// A new SQLite file gets its folder on the first connect; a reconnect does not recreate a
		// database that has gone away.
		if(DBConnectionType.SQLITE == type && !reconnect) {
			// Strips the "jdbc:sqlite:" prefix to get the file path; getAbsoluteFile gives a
			// relative path the working directory as its parent.
			File parent = new File(connectionString.substring(type.getUrlPrefix().length())).getAbsoluteFile().getParentFile();
			if(null != parent) parent.mkdirs();
		}
		connection = DriverManager.getConnection(connectionString);
		// Set on every successful connect; close() is what clears it.
		started = true;
		// Tells a running checker the database is back, so its next result is compared with a
		// connected state.
		if(null != checker) checker.lastResult = true;
		debug.log(7, "Conn", "Connected to " + connectionString);
	}
	/**
	 * Leaves started and the checker alone; only close() stops the checker.
	 */
	public synchronized void disconnect() {
		if(null != connection) try { connection.close(); } catch(Exception e) { debug.log(e); }
		connection = null;
	}
	/** Stops the checker and closes the connection. */
	public void close() {
		// Cleared before the interrupt, so the woken checker already sees that it has been
		// stopped.
		started = false;
		if(null != checker) checker.interrupt();
		disconnect();
	}
	public boolean isConnected() {
		try {
			// An error from isClosed counts as disconnected.
			return null != connection && !connection.isClosed();
		} catch(SQLException e) {
			return false;
		}
	}

	/** Starts a checker thread for this type (a ping first for SQL Server, a connection trial otherwise). */
	public synchronized DBConnectionChecker startChecker() {
		// A live checker is reused; a finished one is replaced by a new thread, since a Thread
		// cannot be started twice.
		if(null != checker && checker.isAlive()) return checker;
		started = true;
		// Every type but SQL Server, SQLite included, gets the ODBC checker.
		checker = DBConnectionType.SQL_SERVER == type ? new SqlServerConnectionChecker(this) : new ODBCConnectionChecker(this);
		checker.start();
		return checker;
	}

	public void addDBConnectionListener(DBConnectionListener listener) {
		// A listener added twice is kept once, so it gets each event once.
		synchronized(listeners) { if(!listeners.contains(listener)) listeners.add(listener); }
	}
	public void notifyDBConnectionStatusChanged(boolean firstCheck, boolean connected) {
		DBConnectionEvent event = new DBConnectionEvent(this, firstCheck, connected);
		debug.log(6, "Conn", event);
		ArrayList<DBConnectionListener> copy;
		// Listeners run on a copy and outside the lock, so a listener may add listeners without
		// blocking or a ConcurrentModificationException.
		synchronized(listeners) { copy = new ArrayList<>(listeners); }
		for(DBConnectionListener listener : copy) {
			// One failing listener is logged and does not stop the others from being told.
			try { listener.dbConnectionStatusChanged(event); } catch(Exception e) { debug.log(e); }
		}
	}

	private Connection getConnection() throws SQLException {
		// Before connect and after disconnect, every statement call fails with this exception.
		if(null == connection) throw new SQLException("Not connected: " + connectionString);
		return connection;
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException {
		// The caller owns the statement and must close it.
		return getConnection().prepareStatement(sql);
	}

	public ResultSet querySQL(String sql, boolean log) throws SQLException {
		return querySQL(sql, log, false, false);
	}
	/**
	 * Runs a query; the result set's statement is closed with it by {@link #closeResultSet}.
	 * @param log        write the statement to the debug log
	 * @param scrollable a scroll-insensitive result set rather than forward-only
	 * @param updatable  an updatable result set rather than read-only
	 */
	public ResultSet querySQL(String sql, boolean log, boolean scrollable, boolean updatable) throws SQLException {
		if(log) debug.log(8, "SQL", sql);
		Statement st = getConnection().createStatement(
				scrollable ? ResultSet.TYPE_SCROLL_INSENSITIVE : ResultSet.TYPE_FORWARD_ONLY,
				updatable ? ResultSet.CONCUR_UPDATABLE : ResultSet.CONCUR_READ_ONLY);
		// Closing the result set then closes this statement too, so callers need only close the
		// result set.
		st.closeOnCompletion();
		return st.executeQuery(sql);
	}

	/** Runs one or more statements (separated by ';') and returns the rows changed. */
	public int updateSQL(String sql) throws SQLException {
		// try-with-resources closes the statement even when the update throws.
		try(Statement st = getConnection().createStatement()) {
			return st.executeUpdate(sql);
		}
	}

	public void createTable(String table, ArrayList<String> columns) throws SQLException {
		// Each column is a full definition such as "id INTEGER". IF NOT EXISTS leaves an existing
		// table as it is, even when its columns differ.
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table).append(" ( ");
		for(int i = 0; i < columns.size(); i++) {
			if(i > 0) sql.append(" , ");
			sql.append(columns.get(i));
		}
		sql.append(" )");
		updateSQL(sql.toString());
	}

	/** Closes the result set and its statement; null and errors are ignored. */
	public static void closeResultSet(ResultSet rs) {
		if(null == rs) return;
		try {
			// Taken before the result set is closed, because JDBC methods on a closed result set
			// may throw.
			Statement st = rs.getStatement();
			rs.close();
			// Closing a statement that closeOnCompletion already closed has no effect.
			if(null != st) st.close();
		} catch(Exception ignore) {}
	}

}
