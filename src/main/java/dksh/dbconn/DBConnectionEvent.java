package dksh.dbconn;

import java.util.EventObject;

/**
 * Status of a {@link DBConnector}'s database as its checker found it: whether this is the
 * result of the first check and whether the database is reachable.
 */
public class DBConnectionEvent extends EventObject {
	/**
	 * Lets a listener tell the first report apart from a later change of state.
	 */
	private final boolean firstCheck;
	private final boolean connected;

	public DBConnectionEvent(DBConnector source, boolean firstCheck, boolean connected) {
		super(source);
		this.firstCheck = firstCheck;
		this.connected = connected;
	}

	public DBConnector getConnector() {
		// The cast holds, because the constructor accepts only a DBConnector as source.
		return (DBConnector)getSource();
	}

	public boolean isFirstCheck() {
		return firstCheck;
	}

	public boolean isConnected() {
		return connected;
	}

	@Override
	public String toString() {
		return getConnector().getProcessName() + (connected ? " connected" : " disconnected") + (firstCheck ? " (first check)" : "");
	}
}
