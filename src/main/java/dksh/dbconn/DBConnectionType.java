package dksh.dbconn;

/**
 * Kind of database a {@link DBConnector} talks to: the JDBC driver to load and the prefix that
 * turns the connector's target into a JDBC connection string.
 */
public enum DBConnectionType {
	/** Local SQLite file (org.xerial sqlite-jdbc); the target is the file path. */
	SQLITE("org.sqlite.JDBC", "jdbc:sqlite:"),
	/** Microsoft SQL Server; the target is "host[:port];databaseName=...;user=...;password=...". */
	SQL_SERVER("com.microsoft.sqlserver.jdbc.SQLServerDriver", "jdbc:sqlserver://"),
	/** ODBC data source; the target is the data source name and options. */
	ODBC("sun.jdbc.odbc.JdbcOdbcDriver", "jdbc:odbc:");

	private final String driver;
	private final String urlPrefix;

	/**
	 * The prefix plus the connector's target forms the whole JDBC URL, e.g. "jdbc:sqlite:" +
	 * "data/app.db"; the driver is loaded by name on each connect.
	 */
	DBConnectionType(String driver, String urlPrefix) {
		this.driver = driver;
		this.urlPrefix = urlPrefix;
	}

	public String getDriver() {
		return driver;
	}

	public String getUrlPrefix() {
		return urlPrefix;
	}
}
