package dksh.io;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import dksh.util.SysTray;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Without a port setting for the IO board, IOBoard runs against the VirtualIOBoard window; its
 * loop and barrier check boxes are the board inputs.
 */
@Timeout(40)
class VirtualIOBoardTest {

	@Test
	void windowButtonsChangeTheBoardStateListenersSee() throws Exception {
		// The virtual board is a window, so this test needs a display.
		assumeFalse(GraphicsEnvironment.isHeadless());
		LinkedBlockingQueue<IOBoardEvent> events = new LinkedBlockingQueue<>();
		// Dialogs is started before IOBoard is built. A warning dialog shown during construction
		// is then closed and recorded instead of waiting for a click.
		try (WorkDir dir = new WorkDir(); Dialogs dialogs = new Dialogs()) {
			// Moving the port settings aside leaves no IO board port, which is what makes IOBoard
			// use the virtual board.
			dir.keep(new File("config/device_port.xml"));
			dir.keep(IOBoard.ENCODED_CONFIG);
			dir.write("config/device_ioboard.xml", WorkDir.ioBoardConfig(1, "VIRTUAL", 300));
			IOBoard iob = new IOBoard();
			try {
				assertTrue(iob.isUsingVirtual());
				// without a system tray the warning is a message dialog
				if (!SysTray.isSupported())
					assertTrue(dialogs.messages().toString().contains("Using Virtual IO Board"), dialogs.messages().toString());
				iob.addIOBoardListener(events::add);
				iob.init();
				VirtualIOBoardGui gui = null;
				for (Window w : Window.getWindows())
					if (w instanceof VirtualIOBoardGui)
						gui = (VirtualIOBoardGui) w;
				final VirtualIOBoardGui board = gui;
				SwingUtilities.invokeAndWait(() -> board.autoEPED.setValue(300));

				// "Presence Loop" box
				SwingUtilities.invokeAndWait(() -> board.pathInput[1].doClick());
				await(events, IOBoardTriggerSource.PL, IOBoardTriggerType.RISING);
				assertTrue(iob.getIOState(IOBoardTriggerSource.PL));

				// the arm up command makes the board raise End Up after the arm travel time
				assertTrue(iob.barrierUp(true));
				await(events, IOBoardTriggerSource.EP, IOBoardTriggerType.RISING);
				assertTrue(iob.getIOState(IOBoardTriggerSource.EP));
			} finally {
				iob.close();
				// Every window is disposed, including the virtual board GUI, so none stays open
				// for later tests.
				for (Window w : Window.getWindows())
					w.dispose();
			}
		}
	}

	/**
	 * The same matching rule as IOBoardTest.await, but with an 8 s limit.
	 */
	static void await(LinkedBlockingQueue<IOBoardEvent> events, IOBoardTriggerSource source, IOBoardTriggerType type) throws InterruptedException {
		long end = System.currentTimeMillis() + 8000;
		while (System.currentTimeMillis() < end) {
			IOBoardEvent e = events.poll(100, TimeUnit.MILLISECONDS);
			if (null != e && e.triggerSource == source && e.triggerType == type)
				return;
		}
		throw new AssertionError("no " + source + " " + type);
	}
}
