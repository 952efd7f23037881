/*
 * Runs a daemon thread that, every 100 ms on the Swing event thread, disposes each visible JDialog
 * and records its option pane's message, or the dialog's name when it holds no JOptionPane. Tests
 * read a copy through messages() and end the loop with close().
 */
package dksh.io;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Closes the message dialogs a GUI test does not want to wait on, keeping their messages.
 */
public class Dialogs extends Thread implements AutoCloseable {
	public final List<String> messages = new ArrayList<>();
	private volatile boolean run = true;

	public Dialogs() {
		super("Dialog closer");
		setDaemon(true);
		start();
	}

	@Override
	public void run() {
		while (run) {
			try {
				SwingUtilities.invokeAndWait(() -> {
					for (Window w : Window.getWindows()) {
						if (w instanceof JDialog && w.isVisible()) {
							JOptionPane pane = find((JDialog) w);
							synchronized (messages) {
								// String.valueOf turns a null message into "null"; this is the
								// same lock that messages() copies the list under.
								messages.add(null == pane ? w.getName() : String.valueOf(pane.getMessage()));
							}
							w.dispose();
						}
					}
				});
				Thread.sleep(100);
			} catch (Exception e) {
			}
		}
	}

	private static JOptionPane find(JDialog dialog) {
		for (java.awt.Component c : dialog.getContentPane().getComponents())
			if (c instanceof JOptionPane)
				return (JOptionPane) c;
		return null;
	}

	public List<String> messages() {
		synchronized (messages) {
			return new ArrayList<>(messages);
		}
	}

	@Override
	public void close() {
		run = false;
	}
}
