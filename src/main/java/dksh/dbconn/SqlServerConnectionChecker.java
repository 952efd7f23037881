/*
 * Background loop that checks a SQL Server host while dbc.started holds: first an ICMP ping to
 * dbc.connectTarget, then JDBC. A failed ping becomes a DBConnectionException with the message
 * "ping timeout", so ping, login and query failures all reach one catch block. That block
 * disconnects and notifies listeners once for each change to down. Each round adds a base count to
 * dbc.connectivityCount, then slot 0 for a ping reply, slot 1 for a successful login and slot 2
 * for a successful query. The thread name tracks the stage reached, and successful rounds are 9
 * seconds apart.
 */
package dksh.dbconn;

import dksh.util.IcmpPing;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Date;

public class SqlServerConnectionChecker extends DBConnectionChecker {

    public SqlServerConnectionChecker(DBConnector dbc){
        super(dbc); 
    }
    
    @Override
    public void runTask() {
        while(dbc.started) {
            Date testDate = new Date();
            dbc.debug.log(8,"Conn","Checking Server connectivity...");
            try {
                // thread name shows the current check state
                Thread.currentThread().setName(nameInit + "test ping");

                // With no target, nothing is checked or counted; the loop waits 9 seconds and
                // tests dbc.started again.
                if(null == dbc.connectTarget) { // no target to ping
                    sleep(9*1000);
                    continue;
                }
                boolean pingResult = false;
                // try JNI ping
                try {
                    pingResult = IcmpPing.ping(dbc.connectTarget, 10000); // try to ping within 10 seconds
                }
                catch(Exception e) { // fall back to InetAddress reachability
                    pingResult = InetAddress.getByName(dbc.connectTarget).isReachable(10000); // try to ping within 10 seconds
                }
                // The base count rises on every ping attempt and slot 0 only when the host
                // answers.
                if(pingResult) { // update stats and continue .. 
                    if(null != dbc.connectivityCount) dbc.connectivityCount.incBaseCount(testDate, 1);
                    if(null != dbc.connectivityCount) dbc.connectivityCount.incRateCount(testDate, 0, 1.0);
                    Thread.currentThread().setName(nameInit + "reachable");
                }
                else {
                    if(null != dbc.connectivityCount) dbc.connectivityCount.incBaseCount(testDate, 1);
                    // The exact message matters: the catch block compares against it to decide
                    // whether to skip the extra 5-second sleep.
                    throw new DBConnectionException("ping timeout" );
                }
                
                if(lastResult) { // last was successful
                    try (Connection testConn = DriverManager.getConnection(dbc.connectionString)) {
                        if(null != dbc.connectivityCount) dbc.connectivityCount.incRateCount(testDate, 1, 1.0);
                    }
                    if(firstCheck) {
                        dbc.debug.log(8,"Conn","Server reachable");
                        dbc.notifyDBConnectionStatusChanged(firstCheck,lastResult);
                        firstCheck=false;
                    }
                    // Checking whether server rejects queries
                    try (ResultSet rs = dbc.querySQL("SELECT CURRENT_TIMESTAMP AS serverTime",false,false,false)) { 

                        if(rs.next())
                            dbc.debug.log(8,"Conn","Server time : " + rs.getString("serverTime").substring(0,10+9));
                        dbc.closeResultSet(rs);
                    }
                    if(null != dbc.connectivityCount) dbc.connectivityCount.incRateCount(testDate, 2, 1.0);
                    Thread.currentThread().setName(nameInit + "select OK");
                } else { // we need to test for connectibility
                     // The server was down: connect(true) either succeeds and reports the
                     // recovery, or throws into the catch, which stays silent because lastResult
                     // is already false.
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
            } catch (Exception e) { // ping failed or connectivity or query failed or ...
                 Thread.currentThread().setName(nameInit + e.getLocalizedMessage());
                 // Disconnect and notify only on the change to failure or on a failing first
                 // round; later failures while down raise no more events.
                 if(lastResult || firstCheck) {
                    try {dbc.disconnect();} catch (Exception ex)  {}
                     lastResult = false;
                     dbc.debug.log(8,"Conn","Server non-reachable : " +  e.getLocalizedMessage());
                     dbc.notifyDBConnectionStatusChanged(firstCheck,false);
                     firstCheck=false;
                 }
                 // After a ping timeout the next round starts with no added wait beyond the ping
                 // call itself; any other failure adds a 5-second wait.
                 if (!"ping timeout".equals(e.getLocalizedMessage())) { // not a ping timeout, sleep 5 seconds
                    dbc.debug.log(8,"Conn","sleep for 5000ms");
                    sleep(5*1000);   
                 }
            }
        }
    }
}
