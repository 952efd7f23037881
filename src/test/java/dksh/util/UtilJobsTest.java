/*
 * Tests for several utility classes in the package: a tally counter that saves its counts to a
 * file, password zip and unzip, the version list, the watches and thread tracer windows, and the
 * shell service. Files go into a JUnit temp directory, and the two window tests are skipped when
 * there is no display. Results that appear on other threads are polled for in short sleeps, all
 * within the class-wide 20 second timeout.
 */
package dksh.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(20)
class UtilJobsTest {

	/**
	 * JUnit gives each test a new empty directory, so counter and zip files never carry over
	 * between tests.
	 */
	@TempDir
	File dir;

	@Test
	void tallyCounterCountsIntoItsFile() throws Exception {
		File file = new File(dir, "serials.counter");
		ArrayList<TallyCounter> counters = new ArrayList<TallyCounter>();
		// Counter "00" starts one step below 999. Its first click gives 999, and the preview after
		// that gives 1, so the count wraps from 999 back to 1.
		counters.add(new TallyCounter("00", 1, 999, 1, 998));
		counters.add(new TallyCounter("01", 10, 90, 10, 10));
		TallyCounterClicker.createClickerFile(file, counters);
		TallyCounterClicker clicker = new TallyCounterClicker(file);
		assertEquals(999, clicker.click("00"));
		assertEquals(1, clicker.preview("00"));
		// A name that is not in the file is expected to give -1, not an exception.
		assertEquals(-1, clicker.click("99"));
		String expect = "00:001,999,001,999";
		// The file is written off the calling thread, so the test polls for up to 200 × 10 ms = 2
		// s before asserting.
		for (int i = 0; i < 200 && !new String(Files.readAllBytes(file.toPath())).contains(expect); i++) Thread.sleep(10);
		assertTrue(new String(Files.readAllBytes(file.toPath())).contains(expect));
		// a new clicker goes on from the stored value and wraps to the start
		assertEquals(1, new TallyCounterClicker(file).click("00"));
		// The click of the second clicker is checked in the ".bak" file, which must come to hold
		// the wrapped value 001.
		File bak = new File(dir, "serials.counter.bak");
		for (int i = 0; i < 200 && !new String(Files.readAllBytes(bak.toPath())).contains("00:001,999,001,001"); i++) Thread.sleep(10);
		assertTrue(new String(Files.readAllBytes(bak.toPath())).contains("00:001,999,001,001"));
	}

	@Test
	void zipWithPassword() throws Exception {
		File src = new File(dir, "report.txt");
		Files.write(src.toPath(), "car park report".getBytes());
		File zip = new File(dir, "out/report.zip");
		// The zip path lies in "out", which the test never creates, so zip is expected to succeed
		// anyway.
		assertTrue(Zip.zip(src, zip, "secret"));
		File outDir = new File(dir, "unzipped");
		outDir.mkdirs();
		// The wrong password must give false before the right one is tried, so a failed attempt
		// must not block a later good one.
		assertFalse(Zip.unzip(zip, outDir, "wrong"));
		assertTrue(Zip.unzip(zip, outDir, "secret"));
		assertEquals("car park report", new String(Files.readAllBytes(new File(outDir, "report.txt").toPath())));
	}

	@Test
	void versionList() {
		ArrayList<String> vers = Version.updateVersion();
		// Seven entries are expected, and the first must start with "Card Readers" and end with
		// the version text.
		assertEquals(7, vers.size());
		assertTrue(vers.get(0).startsWith("Card Readers") && vers.get(0).endsWith("Ver 2021.03.16"));
	}

	/**
	 * Depth-first search through nested containers. It returns the first JTable found, or null
	 * when there is none.
	 */
	private static JTable findTable(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof JTable) return (JTable) child;
			if (child instanceof Container) {
				JTable t = findTable((Container) child);
				if (null != t) return t;
			}
		}
		return null;
	}

	/** The watches window shows the fields of a selected watch, refreshed on the event thread. */
	@Test
	void watchesShowFieldsOfTheSelectedWatch() throws Exception {
		Assumptions.assumeFalse(java.awt.GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		// The watch has one int field, spaces = 42, which the window is expected to list as "int
		// spaces" with the value "42".
		Watches.addWatch(new Watchable() {
			int spaces = 42;
			public String getGroup() { return "Watches test"; }
			public int replyRefreshRate() { return Watchable.REFRESH_HIGH; }
			public boolean isWatchEnded() { return false; }
		});
		Watches watches = Watches.commonWatches();
		JTree tree = ((dksh.guitool.tree.JSearchTree) watches.getLeftComponent()).getTree();
		SwingUtilities.invokeAndWait(() -> {
			// The row count is read again on each pass, so rows that an expansion reveals get
			// expanded too. The group must be open before the next loop can select the row just
			// under it, its first child.
			for (int r = 0; r < tree.getRowCount(); r++) tree.expandRow(r);
			for (int r = 0; r < tree.getRowCount(); r++)
				if ("Watches test".equals(tree.getPathForRow(r).getLastPathComponent().toString())) tree.setSelectionRow(r + 1);
		});
		AtomicBoolean offEventThread = new AtomicBoolean();
		JTable table = null;
		// The right side is built after the selection is made, so the test polls up to 50 × 100 ms
		// for the table.
		for (int i = 0; i < 50 && null == table; i++) {
			Thread.sleep(100);
			table = findTable(watches.getRightComponent());
		}
		// compareAndSet(false, …) can only turn the flag from false to true. A single model change
		// off the event thread therefore stays recorded.
		table.getModel().addTableModelListener(e -> offEventThread.compareAndSet(false, !SwingUtilities.isEventDispatchThread()));
		// Leaves time for a few refreshes to reach the table before the rows are read.
		Thread.sleep(1000);
		String spaces = null;
		for (int r = 0; r < table.getRowCount(); r++) if ("int spaces".equals(table.getValueAt(r, 0))) spaces = (String) table.getValueAt(r, 1);
		assertEquals("42", spaces);
		assertFalse(offEventThread.get(), "the table is changed off the event thread");
	}

	@Test
	void threadTracerListsThreads() throws Exception {
		Assumptions.assumeFalse(java.awt.GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		ThreadTracer tracer = new ThreadTracer();
		tracer.start();
		try {
			boolean found = false;
			// The GUI may still be null just after start, so each pass checks it again, for up to
			// 100 × 50 ms.
			for (int i = 0; i < 100 && !found; i++) {
				Thread.sleep(50);
				if (null == tracer.getGUI()) continue;
				JTable table = findTable(tracer.getGUI().getContentPane());
				for (int r = 0; null != table && r < table.getRowCount(); r++) {
					for (int col = 0; col < table.getColumnCount(); col++) {
						// The tracer's own scanning thread must appear in some cell of the table.
						if ("Thread Tracer Scanning Thread".equals(String.valueOf(table.getValueAt(r, col)))) found = true;
					}
				}
			}
			assertTrue(found);
		} finally {
			// Stopping in finally ends the tracer even when the assertion fails.
			tracer.end();
		}
	}

	@Test
	void shellServiceRunsTheNextCommandAfterAReplyItCannotCut() throws Exception {
		LinkedBlockingQueue<String> replies = new LinkedBlockingQueue<String>();
		ShellService shell = new ShellService("Shell Test", 3000);
		// The listener queues the second argument it is given, so the queue fills in the order the
		// replies arrive.
		shell.addShellListener((time, cmd, msg) -> replies.add(cmd));
		Thread.sleep(1500);
		// The ">" comes before 11 characters of reply, so the reply cannot be cut at it.
		assertTrue(shell.execute("echo", "'a>b'"));
		// execute returns false while it does not accept a command. The test retries every 50 ms
		// for up to 5 s.
		long end = System.currentTimeMillis() + 5000;
		while (!shell.execute("echo", "ok") && System.currentTimeMillis() < end)
			Thread.sleep(50);
		// The first value queued must be "ok", so the reply to the quoted echo gives no listener
		// call ahead of it.
		assertEquals("ok", replies.poll(5, TimeUnit.SECONDS));
		shell.close();
	}
}
