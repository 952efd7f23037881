/*
 * Tests the space counting service and the link movement sync that run over FieldNet between nodes
 * on loopback. In the counting test a counting server and an entry client each run a
 * SpaceCounterService for car park CPNO. A change made at the client reaches the server, the count
 * published back reaches the client's listener, and the server's daily log is read back from its
 * saved binary form. countRules checks SpaceCounter's version rule and its saving to db/. The
 * movement test checks that LinkMovementSync keeps movements in its SQLite file while the peer is
 * away and sends them in order.
 */
package dksh.fieldnet.service;

import static org.junit.jupiter.api.Assertions.*;

import dksh.dbconn.DBConnectionType;
import dksh.dbconn.DBConnector;
import dksh.fieldnet.FieldNetCommand;
import dksh.fieldnet.FieldNetListener;
import dksh.fieldnet.FieldNetMember;
import dksh.fieldnet.FieldNetMessage;
import dksh.fieldnet.FieldNetServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Space counting and movement sync over FieldNet on loopback (the window of the server watch list needs a display). */
class FieldNetServiceTest {
	/**
	 * Car park number used by every test; it is also part of the counter file names removed after
	 * each test.
	 */
	static final int CPNO = 9801;

	/**
	 * Binding a UDP socket to port 0 lets the system pick a free port, which is read and released
	 * at once.
	 */
	static int freePort() throws Exception {
		try(DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) { return s.getLocalPort(); }
	}

	/**
	 * Polls every 100 ms for up to 10 s; the failure message names the member.
	 */
	static void waitConnected(FieldNetMember member) throws Exception {
		for(int i = 0; i < 100 && !member.isConnected(); i++) Thread.sleep(100);
		assertTrue(member.isConnected(), member + " online");
	}

	@AfterEach
	void removeCounterFiles() {
		// One file per counter type; countRules uses type 2 and the network test type 1.
		for(int type = 1; type <= 2; type++) new File("db", "Space_CP" + CPNO + "_" + type + ".fnsc").delete();
		// File.delete does nothing on a directory that still holds files, so other contents of db/
		// are left alone.
		new File("db").delete(); // only when empty
	}

	/** An entry at a client reaches the counting server, which publishes the count back; the daily log holds it. */
	@Test
	@Timeout(30)
	void countsEntriesAndPublishes(@TempDir Path tmp) throws Exception {
		int ps = freePort(), pc = freePort();
		FieldNetServer server = new FieldNetServer(ps), client = new FieldNetServer(pc);
		server.addMember(new FieldNetMember("127.0.0.1", pc));
		FieldNetMember toServer = new FieldNetMember("127.0.0.1", ps);
		// Only the client's link to the server is marked as system monitor.
		toServer.setSystemMonitor(true);
		client.addMember(toServer);
		// true makes this the counting instance; the client instance gets false.
		SpaceCounterService counting = new SpaceCounterService(server, true);
		SpaceCounterService entry = new SpaceCounterService(client, false);
		counting.addCarPark(CPNO, 1);
		entry.addCarPark(CPNO, 1);
		LinkedBlockingQueue<String> published = new LinkedBlockingQueue<>();
		// Each publication becomes "cpno/type:occupied/available", e.g. "9801/1:0/10".
		entry.addSpaceCounterListener((srv, cpno, type, occupied, available) -> published.add(cpno + "/" + type + ":" + occupied + "/" + available));
		try {
			server.start(); client.start();
			waitConnected(toServer);
			waitConnected(server.getMembers().get(0));
			// 0 occupied of 10 set on the counting side must be published back to the client.
			counting.set(CPNO, 1, 0, 10);
			assertEquals(CPNO + "/1:0/10", poll(published, CPNO + "/1:0/10"));

			// One car in moves one space from available to occupied: 1 occupied, 9 available.
			entry.inc(CPNO, 1); // a car enters
			assertEquals(CPNO + "/1:1/9", poll(published, CPNO + "/1:1/9"));
			for(int i = 0; i < 50 && counting.occupied(CPNO, 1) != 1; i++) Thread.sleep(100);
			assertEquals(1, counting.occupied(CPNO, 1));
			assertEquals(9, counting.available(CPNO, 1));

			entry.dec(CPNO, 1); // and leaves
			for(int i = 0; i < 50 && counting.occupied(CPNO, 1) != 0; i++) Thread.sleep(100);
			assertEquals(10, counting.available(CPNO, 1));

			counting.enableDailyLog();
			File saved = new File(tmp.toFile(), "space.dat");
			double[] slot = null;
			// NaN in the slot means nothing is logged there yet, so the log is saved and read
			// again every 100 ms for up to 5 s.
			for(int i = 0; i < 50 && (null == slot || Double.isNaN(slot[0])); i++) {
				Thread.sleep(100);
				counting.getCounters().get(0).dailyLog.saveDataTemp(saved);
				slot = currentSlot(saved);
			}
			// The total of 10 and 0 occupied, after the car has left.
			assertEquals(10.0, slot[0], "total spaces logged");
			assertEquals(0.0, slot[1], "occupied spaces logged");
		} finally {
			server.close(); client.close();
		}
	}

	/**
	 * Drains the queue until the wanted string appears, at most 20 polls of 500 ms; returns the
	 * last string taken, or null if the last poll timed out, so a failing assertion shows what
	 * arrived.
	 */
	static String poll(LinkedBlockingQueue<String> queue, String wanted) throws Exception {
		String got = null;
		for(int i = 0; i < 20 && !wanted.equals(got); i++) got = queue.poll(500, TimeUnit.MILLISECONDS);
		return got;
	}

	/** Values of the five-minute slot of now from a saved daily log. */
	static double[] currentSlot(File saved) throws Exception {
		Calendar now = Calendar.getInstance();
		// Twelve five-minute slots per hour: at 14:37 the slot is 14*12 + 37/5 = 168 + 7 = 175.
		int slot = now.get(Calendar.HOUR_OF_DAY) * 12 + now.get(Calendar.MINUTE) / 5;
		try(DataInputStream in = new DataInputStream(new FileInputStream(saved))) {
			// The layout as read here: a UTF string that is skipped, the number of sets, the
			// number of slots, then sets*slots doubles row by row; set 0 is the total and set 1
			// the occupied count, as the assertions use them.
			in.readUTF();
			int sets = in.readInt(), slots = in.readInt();
			double[][] v = new double[sets][slots];
			for(int i = 0; i < sets; i++) for(int j = 0; j < slots; j++) v[i][j] = in.readDouble();
			return new double[] { v[0][slot], v[1][slot] };
		}
	}

	/** The total stays while cars come and go, an older version from the network does not overwrite a newer one. */
	@Test
	void countRules() {
		SpaceCounter counter = new SpaceCounter(CPNO, 2);
		counter.set(3, 7, 100, false);
		// Two cars in: occupied 3→5, available 7→5, and the total of 10 stays; version -1 leaves
		// 100 in place, as the array shows.
		counter.inc(2, -1);
		assertArrayEquals(new long[] { 5, 5, 100 }, counter.getCounter());
		// Version 120 is newer than 100, so it replaces it.
		counter.dec(1, 120);
		assertArrayEquals(new long[] { 4, 6, 120 }, counter.getCounter());
		counter.set(9, 1, 110, false); // stale
		assertArrayEquals(new long[] { 4, 6, 120 }, counter.getCounter());
		counter.set(9, 1, 110, true); // forced by the server
		assertArrayEquals(new long[] { 9, 1, 110 }, counter.getCounter());
		// A fresh counter for the same car park and type loads the values the previous one saved.
		assertArrayEquals(new long[] { 9, 1, 110 }, new SpaceCounter(CPNO, 2).getCounter(), "saved and loaded");
	}

	/** Movements for an absent member are kept in SQLite and sent, oldest first, when it is back. */
	@Test
	@Timeout(40)
	void movementsKeptAndSentInOrder() throws Exception {
		// movementdb is a fixed file; an existing one is moved aside and put back in the finally
		// block.
		File db = LinkMovementSync.movementdb;
		File backup = new File(db.getPath() + ".bak");
		boolean existed = db.exists();
		if(existed) Files.move(db.toPath(), backup.toPath());
		int ps = freePort(), pm = freePort();
		FieldNetServer server = new FieldNetServer(ps), member = new FieldNetServer(pm);
		server.addMember(new FieldNetMember("127.0.0.1", pm));
		member.addMember(new FieldNetMember("127.0.0.1", ps));
		LinkedBlockingQueue<String> got = new LinkedBlockingQueue<>();
		member.addFieldNetListener(new FieldNetListener() {
			// Only LINK_MOVEMENT is accepted, and its first parameter is recorded.
			public boolean acceptCommand(FieldNetMember fromMember, FieldNetCommand cmd) { return cmd == FieldNetCommand.LINK_MOVEMENT; }
			public void commandArrived(FieldNetMember fromMember, FieldNetMessage message, FieldNetCommand cmd, String[] cmdPara) { got.add(cmdPara[0]); }
			public void resultArrived(FieldNetMember fromMember, FieldNetMessage message, FieldNetCommand cmd, String[] cmdPara) {}
		});
		LinkMovementSync sync = new LinkMovementSync(server);
		try {
			sync.setDaemon(true);
			// The member node is not started yet, so every movement sent now has to be stored.
			sync.start();
			server.start();
			sync.sendMovementString("[1-E-0-0-0-0-0-0]");
			sync.sendMovementString("[2-X-0-0-0-0-0-0]");
			sync.sendMovementString("[3-E-0-0-0-0-0-0]");
			ArrayList<String> stored = new ArrayList<>();
			// Reads the stored statements every 100 ms for up to 5 s.
			for(int i = 0; i < 50 && stored.size() < 3; i++) { Thread.sleep(100); stored = statements(db); }
			assertEquals(3, stored.size(), "kept while the member is away");

			member.start();
			for(String n : new String[] { "1-E", "2-X", "3-E" }) {
				// Each movement arrives with two more "-0" fields than it was sent with:
				// "[1-E-0-0-0-0-0-0]" comes as "[1-E-0-0-0-0-0-0-0-0]", and in the order sent.
				assertEquals("[" + n + "-0-0-0-0-0-0-0-0]", got.poll(15, TimeUnit.SECONDS));
			}
			for(int i = 0; i < 50 && !statements(db).isEmpty(); i++) Thread.sleep(100);
			assertTrue(statements(db).isEmpty(), "deleted once acknowledged");
		} finally {
			server.close(); member.close();
			sync.interrupt();
			// Restores the moved file, or removes the test's file and its directory if it is
			// empty.
			if(existed) Files.move(backup.toPath(), db.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			else { db.delete(); db.getParentFile().delete(); }
		}
	}

	/**
	 * Reads every Statement of the movement table through a new connection, closed even when the
	 * query throws.
	 */
	static ArrayList<String> statements(File db) throws Exception {
		ArrayList<String> list = new ArrayList<>();
		DBConnector dbc = new DBConnector(DBConnectionType.SQLITE, db.getAbsolutePath());
		dbc.connect();
		try(ResultSet rs = dbc.querySQL("SELECT Statement FROM movement", false)) {
			while(rs.next()) list.add(rs.getString(1));
		} finally {
			dbc.close();
		}
		return list;
	}
}
