/*
 * Checks that a statement synced by one FieldNet node waits in its SQLite SQL_OUT table while its
 * peer is down, and is delivered and committed once the peer starts. Two nodes on loopback each
 * list the other as their member. A sync listener on b collects the statements reported as
 * shadowable and committable. The test reads both database files directly through count.
 */
package dksh.fieldnet;

import static org.junit.jupiter.api.Assertions.*;

import dksh.dbconn.DBConnectionType;
import dksh.dbconn.DBConnector;

import java.io.File;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class FieldNetSyncDBTest {

	/**
	 * Opens a new SQLite connection for each call and returns the first column of the first row,
	 * or -1 when there is no row; the connection is closed even when the query throws.
	 */
	static int count(File db, String sql) throws Exception {
		DBConnector dbc = new DBConnector(DBConnectionType.SQLITE, db.getAbsolutePath());
		dbc.connect();
		try(ResultSet rs = dbc.querySQL(sql, false)) {
			return rs.next() ? rs.getInt(1) : -1;
		} finally {
			dbc.close();
		}
	}

	/** A statement synced while the member is away stays in SQLite and is delivered and committed once it is back. */
	@Test
	@Timeout(40)
	void buffersWhileMemberAwayAndSendsWhenBack(@TempDir Path tmp) throws Exception {
		// Free ports let the two nodes bind side by side on loopback.
		int pa = FieldNetTest.freePort(), pb = FieldNetTest.freePort();
		File dbA = new File(tmp.toFile(), "a.db"), dbB = new File(tmp.toFile(), "b.db");
		FieldNet a = new FieldNet(pa, dbA);
		a.addMember(new FieldNetMember("127.0.0.1", pb));
		FieldNet b = new FieldNet(pb, dbB);
		b.addMember(new FieldNetMember("127.0.0.1", pa));
		LinkedBlockingQueue<String> shadowable = new LinkedBlockingQueue<>(), committable = new LinkedBlockingQueue<>();
		b.getSyncDB().addFieldNetSyncListener(new FieldNetSyncListener() {
			public void statementShadowable(FieldNetMember fromMember, long taskId, String sqlStatement) { shadowable.add(sqlStatement); }
			public void statementCommittable(FieldNetMember fromMember, long taskId, String sqlStatement) { committable.add(sqlStatement); }
		});
		try {
			a.start();
			// Waits up to 5 s for a to become ready before syncing.
			for(int i = 0; i < 50 && !a.ready(); i++) Thread.sleep(100);
			assertTrue(a.getSyncDB().syncSql("UPDATE space SET free = free - 1"));
			// Gives a's sync loop time to try, and fail, a delivery to the absent b.
			Thread.sleep(1500);
			assertEquals(1, count(dbA, "SELECT COUNT(*) FROM SQL_OUT WHERE Received = 0"), "kept while the member is away");
			assertNull(shadowable.poll(0, TimeUnit.SECONDS));

			b.start();
			// a's only member is b, so index 0 is b.
			FieldNetMember memberB = a.getServer().getMembers().get(0);
			// Polls every 100 ms for up to 10 s.
			for(int i = 0; i < 100 && !memberB.isConnected(); i++) Thread.sleep(100);
			assertTrue(memberB.isConnected());
			a.getSyncDB().interrupt(); // next pass at once instead of after its pause
			assertEquals("UPDATE space SET free = free - 1", shadowable.poll(10, TimeUnit.SECONDS));
			// Polls until a's SQL_OUT table is empty, up to about 10 s.
			for(int i = 0; i < 100 && count(dbA, "SELECT COUNT(*) FROM SQL_OUT") > 0; i++) Thread.sleep(100);
			assertEquals(0, count(dbA, "SELECT COUNT(*) FROM SQL_OUT"), "removed once committed");
			// On b the statement sits in SQL_IN marked committable.
			assertEquals(1, count(dbB, "SELECT COUNT(*) FROM SQL_IN WHERE Committable = 1"));
			// the commit itself tells the listener which statement may now run
			assertEquals("UPDATE space SET free = free - 1", committable.poll(5, TimeUnit.SECONDS));
		} finally {
			a.close();
			b.close();
		}
	}
}
