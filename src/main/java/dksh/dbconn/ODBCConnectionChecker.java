/*
 * Background loop that keeps probing a database over JDBC while dbc.started holds, with no ICMP
 * ping. If the previous probe succeeded, it opens and closes a throwaway connection and runs a
 * trivial query; otherwise it calls dbc.connect(true). Each outcome updates counter slots 1 and 2
 * of dbc.connectivityCount, tells listeners through dbc.notifyDBConnectionStatusChanged, and
 * rewrites the thread name to show the state reached. A successful round waits 9 seconds, and a
 * failure usually waits 5.
 */
package dksh.dbconn;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Date;

// Implement checking without IcmpPing, using JDBC Connection trial instead.
public class ODBCConnectionChecker extends DBConnectionChecker {

    public ODBCConnectionChecker(DBConnector dbc){
        super(dbc); 
    }
    
    @Override
    public void runTask() {
        while(dbc.started) {
            Date testDate = new Date();
            try {
                // Healthy path: each round checks connectivity again from scratch instead of
                // relying on the existing connection.
                if(lastResult) { // last was successful
                    // Opens a separate connection and closes it at once, only to prove the server
                    // accepts logins; slot 1 counts this success.
                    try (Connection testConn = DriverManager.getConnection(dbc.connectionString)) {
                        if(null != dbc.connectivityCount) dbc.connectivityCount.incRateCount(testDate, 1, 1.0);
                    }
                    // Only the first successful round reports its status; later healthy rounds
                    // raise no event.
                    if(firstCheck) {
                        dbc.debug.log(8,"Conn","Server reachable");
                        dbc.notifyDBConnectionStatusChanged(firstCheck,lastResult);
                        firstCheck=false;
                    }
                    // Checking whether server rejects queries
                    try (ResultSet rs = dbc.querySQL("SELECT 1",false,false,false)) { 
                        dbc.closeResultSet(rs);
                    }
                    if(null != dbc.connectivityCount) dbc.connectivityCount.incRateCount(testDate, 2, 1.0);
                    Thread.currentThread().setName(nameInit + "select OK");
                } else { // we need to test for connectibility
                    // The server was down: connect(true) throws on failure and jumps to the catch,
                    // which sends no new event while lastResult is already false, so only a
                    // recovery is reported here.
                    if(!firstCheck) {
                         dbc.connect(true);
                         Thread.currentThread().setName(nameInit + "connectable");
                         dbc.debug.log(8,"Conn","Server reachable");
                         if(null != dbc.connectivityCount) {
                             dbc.connectivityCount.incRateCount(testDate, 1, 1.0);
                             dbc.connectivityCount.incRateCount(testDate, 2, 1.0);
                         }
                         dbc.notifyDBConnectionStatusChanged(firstCheck,lastResult);
                    }
                    else {// first check    
                        if(null != dbc.connectivityCount) {
                            dbc.connectivityCount.incRateCount(testDate, 1, 1.0);
                            dbc.connectivityCount.incRateCount(testDate, 2, 1.0);
                        }
                        dbc.notifyDBConnectionStatusChanged(firstCheck,lastResult);
                        firstCheck=false; 
                    }
                }
                sleep(9*1000);
            } catch (Exception e) { // connectivity or query failed or ...
                 Thread.currentThread().setName(nameInit + e.getLocalizedMessage());
                 // Disconnect and notify only on the change to failure, or on a failing first
                 // round, so repeated failures while down produce a single event.
                 if(lastResult || firstCheck) {
                     try {dbc.disconnect();} catch (Exception ex)  {}
                     lastResult = false;
                     dbc.debug.log(8,"Conn","Server non-reachable : " +  e.getLocalizedMessage());
                     dbc.notifyDBConnectionStatusChanged(firstCheck,false);
                     firstCheck=false;
                 }
                 // A failed round goes straight to the next one after this 5-second wait, skipping
                 // the 9-second success interval.
                 if (!"ping timeout".equals(e.getLocalizedMessage())) { // not a ping timeout, sleep 5 seconds
                    dbc.debug.log(8,"Conn","sleep for 5000ms");
                    sleep(5*1000);   
                 }
            }
        }
    }
}
