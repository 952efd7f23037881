/*
 * Checks that the database connection checker notices a SQLite database becoming unreachable and
 * then reachable again. Renaming its folder away and back makes the file disappear and return.
 * Events arrive on the checker's thread and go through a blocking queue, so the test can wait for
 * each one with a timeout. The expected sequence is connected on the first check, then down, then
 * up. A query after recovery shows the connection works again.
 */
package dksh.dbconn;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class DBConnectionCheckerTest {

	/** A SQLite database whose folder goes away and comes back: the checker reports down, then up. */
	@Test
	@Timeout(30)
	void reportsDatabaseGoingAwayAndComingBack(@TempDir Path tmp) throws Exception {
		File folder = new File(tmp.toFile(), "data");
		File moved = new File(tmp.toFile(), "moved");
		assertTrue(folder.mkdirs());
		DBConnector dbc = new DBConnector(DBConnectionType.SQLITE, new File(folder, "check.db").getAbsolutePath());
		dbc.setProcessName("CheckTest");
		dbc.connect();
		LinkedBlockingQueue<DBConnectionEvent> events = new LinkedBlockingQueue<>();
		// Events reach the blocking queue from the checker's thread, and poll with a timeout turns
		// a missing event into a null instead of a hang.
		dbc.addDBConnectionListener(events::add);
		try {
			DBConnectionChecker checker = dbc.startChecker();
			DBConnectionEvent first = events.poll(10, TimeUnit.SECONDS);
			assertNotNull(first);
			assertTrue(first.isFirstCheck());
			assertTrue(first.isConnected());

			// Moving the whole folder makes the database file vanish from the path the connector
			// opened.
			assertTrue(folder.renameTo(moved));
			checker.interrupt(); // check now instead of after the pause
			DBConnectionEvent down = events.poll(10, TimeUnit.SECONDS);
			assertNotNull(down);
			assertFalse(down.isConnected());
			assertFalse(dbc.isConnected());

			assertTrue(moved.renameTo(folder));
			checker.interrupt();
			DBConnectionEvent up = events.poll(10, TimeUnit.SECONDS);
			assertNotNull(up);
			assertTrue(up.isConnected());
			// The recovery event is not a first check, so isFirstCheck marks only the very first
			// result.
			assertFalse(up.isFirstCheck());
			try(ResultSet rs = dbc.querySQL("SELECT 1 AS one", false)) {
				assertTrue(rs.next());
				assertEquals(1, rs.getInt("one"));
			}
		} finally {
			// Closing in finally also stops the connection if an assertion fails partway.
			dbc.close();
		}
	}
}
