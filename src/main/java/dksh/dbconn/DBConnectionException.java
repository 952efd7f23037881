package dksh.dbconn;

/** Error of a database connection check. */
public class DBConnectionException extends Exception {
	/**
	 * Carries only a message; no cause is attached.
	 */
	public DBConnectionException(String message) {
		super(message);
	}
}
