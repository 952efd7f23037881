package dksh.dbconn;

import java.util.ArrayList;

/**
 * Kind of database a {@link DBConnector} talks to: the JDBC driver to load and the prefix that
 * turns the connector's target into a JDBC connection string.
 */
public enum DBConnectionType {
	/** Local SQLite file (org.xerial sqlite-jdbc); the target is the file path. */
	SQLITE("SQLite", "org.sqlite.JDBC", "jdbc:sqlite:"),
	/** Microsoft SQL Server; the target is "host[:port];databaseName=...;user=...;password=...". */
	SQL_SERVER("SQL Server", "com.microsoft.sqlserver.jdbc.SQLServerDriver", "jdbc:sqlserver://"),
	/** ODBC data source; the target is the data source name and options. */
	ODBC("ODBC", "sun.jdbc.odbc.JdbcOdbcDriver", "jdbc:odbc:");

	private final String tag;
	private final String driver;
	private final String urlPrefix;

	DBConnectionType(String tag, String driver, String urlPrefix) {
		this.tag = tag;
		this.driver = driver;
		this.urlPrefix = urlPrefix;
	}

	public String getTag() {
		return tag;
	}

	public String getDriver() {
		return driver;
	}

	public String getUrlPrefix() {
		return urlPrefix;
	}

	/** Matches the tag or the constant name; null when none matches. */
	public static DBConnectionType getEnum(String tag) {
		for(DBConnectionType type : values()) {
			if(type.tag.equals(tag) || type.toString().equals(tag)) return type;
		}
		return null;
	}

	public static String[] getFilteredTags() {
		ArrayList<String> tags = new ArrayList<>();
		for(DBConnectionType type : values()) tags.add(type.tag);
		return tags.toArray(new String[tags.size()]);
	}
}
