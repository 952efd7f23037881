package dksh.dbconn;

/** Error of a database connection check or of the connection itself. */
public class DBConnectionException extends Exception {
	public DBConnectionException(String message) {
		super(message);
	}
	public DBConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
