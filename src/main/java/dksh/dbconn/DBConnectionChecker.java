package dksh.dbconn;

/**
 * Thread that watches the database of one {@link DBConnector} while the connector is started and
 * reports each change of reachability through {@link DBConnector#notifyDBConnectionStatusChanged}.
 * The subclass's runTask holds the checking loop.
 */
public abstract class DBConnectionChecker extends Thread {
	protected final DBConnector dbc;
	/** True until the first result has been reported. */
	protected boolean firstCheck = true;
	/** Result of the last check; set back to true by the connector when it reconnects. */
	protected boolean lastResult;
	/** Thread name prefix; the checkers append their current state. */
	protected final String nameInit;

	public DBConnectionChecker(DBConnector dbc) {
		super();
		this.dbc = dbc;
		this.nameInit = "DB Checker " + dbc.getProcessName() + " : ";
		// Starts as the connector's state at creation; connect() sets it back to true.
		this.lastResult = dbc.isConnected();
		setName(this.nameInit + "init");
		// A daemon thread, so a running checker never keeps the JVM alive on its own.
		setDaemon(true);
	}

	public abstract void runTask();

	@Override
	public void run() {
		runTask();
	}

	/** Waits ms milliseconds; an interrupt ends the wait early (a new check or a stop). */
	protected void sleep(int ms) {
		try {
			// Catching the interrupt clears the thread's interrupt flag, so the loop must read
			// dbc.started to find out it has been stopped.
			Thread.sleep(ms);
		} catch(InterruptedException e) {}
	}

}
