/*
 * Callback interface for objects told when a DB connection's status changes.
 */
package dksh.dbconn;

public interface DBConnectionListener  {
    public void dbConnectionStatusChanged(DBConnectionEvent event);
}
