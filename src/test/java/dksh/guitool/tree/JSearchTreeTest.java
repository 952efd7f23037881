/*
 * Tests JSearchTree and its JTreeSearcher on a small two-level JTreeDatabase of Named resources.
 * The first test searches through JSearchTree.search, reads the selected node and the result label
 * of the embedded JSearchField, and steps to the next match with the field's action event. The
 * second calls searchValueChanged twice on the event thread, then from a plain thread, and checks
 * that each call returns. Swing state is read on the event thread through invokeAndWait.
 */
package dksh.guitool.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import dksh.guitool.JSearchField;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** JSearchTree with its JTreeSearcher finds nodes by the text typed into the search field. */
@Timeout(20)
class JSearchTreeTest {

	/**
	 * Resource whose toString gives the text the selection checks compare against.
	 */
	static class Named extends JTreeResourceContainer {
		final String name;

		Named(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * Reads the value on the event thread every 50 ms until it equals wanted or 5 s pass, and
	 * returns the last value seen so a failing assertEquals shows it; an exception from the
	 * callable is returned as its text.
	 */
	private static String waitFor(Callable<String> value, String wanted) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		String[] now = new String[1];
		do {
			SwingUtilities.invokeAndWait(() -> {
				try {
					now[0] = value.call();
				} catch (Exception e) {
					now[0] = e.toString();
				}
			});
			if (wanted.equals(now[0]))
				break;
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		return now[0];
	}

	@Test
	void typedTextSelectsTheBestMatchAndTheButtonStepsOn() throws Exception {
		Named devices = new Named("Devices"), gates = new Named("Gates");
		devices.addResource(new Named("Card Reader"));
		devices.addResource(new Named("Printer"));
		gates.addResource(new Named("Entry Barrier"));
		gates.addResource(new Named("Exit Barrier"));
		JTreeDatabase db = new JTreeDatabase();
		db.add(devices);
		db.add(gates);
		JSearchTree tree = new JSearchTree(db);
		// Gives the user object of the selected node as text, or "none" without a selection.
		Callable<String> selected = () -> null == tree.getTree().getSelectionPath() ? "none"
				: ((DefaultMutableTreeNode) tree.getTree().getSelectionPath().getLastPathComponent()).getUserObject().toString();
		JSearchField field = null;
		// The search field is taken from the tree's direct children; if there is none, field stays
		// null and reading the label throws.
		for (java.awt.Component c : tree.getComponents())
			if (c instanceof JSearchField)
				field = (JSearchField) c;
		// Effectively final copy so the lambdas can use it.
		JSearchField searchField = field;
		Callable<String> label = () -> searchField.getLabel().getText();

		SwingUtilities.invokeAndWait(() -> tree.search("print"));
		// Lower-case "print" selects "Printer".
		assertEquals("Printer", waitFor(selected, "Printer"));

		SwingUtilities.invokeAndWait(() -> tree.search("barrier"));
		// "barrier" matches two nodes, and the one found first in tree order is selected.
		assertEquals("Entry Barrier", waitFor(selected, "Entry Barrier"));
		assertEquals(" 2 results", waitFor(label, " 2 results"));
		// The field's action event steps the selection on to the next match.
		SwingUtilities.invokeAndWait(() -> searchField.getField().postActionEvent());
		assertEquals("Exit Barrier", waitFor(selected, "Exit Barrier"));

		SwingUtilities.invokeAndWait(() -> tree.search("lift"));
		// With no match the label says so and the selection is cleared.
		assertEquals(" No result", waitFor(label, " No result"));
		assertEquals("none", waitFor(selected, "none"));
	}

	@Test
	void searchesOnTheEventThreadDoNotBlockLaterSearches() throws Exception {
		Named devices = new Named("Devices");
		devices.addResource(new Named("Printer"));
		JTreeDatabase db = new JTreeDatabase();
		db.add(devices);
		JTreeSearcher searcher = new JTreeSearcher(db);
		// a shown window keeps the event thread alive, as in the program
		JFrame frame = new JFrame();
		SwingUtilities.invokeAndWait(() -> {
			// The searchable tree is built on the event thread.
			frame.add(searcher.createSearchableTree(new DefaultTreeCellRenderer()));
			frame.pack();
		});

		// two searches on the event thread, as a tree reload reruns the search there
		CountDownLatch done = new CountDownLatch(1);
		// Both calls run in one task, so the second starts while the event thread is still inside
		// the task that ran the first.
		SwingUtilities.invokeLater(() -> {
			searcher.searchValueChanged("print");
			searcher.searchValueChanged("printer");
			done.countDown();
		});
		// The latch is counted down only after both searches return; it waits at most 5 s.
		assertTrue(done.await(5, TimeUnit.SECONDS), "second search on the event thread returns");

		// then a search from the field's own thread
		Thread typed = new Thread(() -> searcher.searchValueChanged("devices"));
		typed.start();
		// join gives up after 5 s, so a call that never returns leaves the thread alive instead of
		// hanging the test.
		typed.join(5000);
		boolean blocked = typed.isAlive();
		// The frame is disposed before the assertion so it is gone even when the check fails.
		SwingUtilities.invokeAndWait(frame::dispose);
		assertFalse(blocked, "a search after one on the event thread returns");
	}
}
