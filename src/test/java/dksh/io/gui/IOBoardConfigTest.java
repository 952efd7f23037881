/*
 * Checks that settings saved from the IOBoardConfig panel are what a new IOBoard loads. The panel
 * is built on the Swing thread and set to version 2, the ELKA barrier and NO_USE for input 2. Its
 * save button is then clicked. Dialogs records and closes the confirmation so the test does not
 * block. The new IOBoard must report the same version, driver and mapping, and its monitor window
 * must show a radio button for every mapped source.
 */
package dksh.io.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import dksh.io.BarrierType;
import dksh.io.BoardPeer;
import dksh.io.Dialogs;
import dksh.io.ElkaBarrier;
import dksh.io.IOBoard;
import dksh.io.IOBoardTriggerSource;
import dksh.io.IOControlMonitor;
import dksh.io.WorkDir;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(30)
class IOBoardConfigTest {

	@Test
	void savedConfigIsReadBackByIOBoardAndItsMonitorShowsTheMapping() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// Resources close in reverse order: first the peer, then Dialogs, then WorkDir, which
		// restores the moved files.
		try (WorkDir dir = new WorkDir(); Dialogs dialogs = new Dialogs(); BoardPeer peer = new BoardPeer()) {
			dir.keep(IOBoard.ENCODED_CONFIG);
			dir.keep(IOBoard.CONFIG);
			dir.write("config/device_port.xml", "<PortSetting><IOboard>" + peer.portString() + "</IOboard></PortSetting>");

			AtomicReference<IOBoardConfig> config = new AtomicReference<>();
			SwingUtilities.invokeAndWait(() -> {
				IOBoardConfig panel = new IOBoardConfig();
				panel.versionSelect.setSelectedItem("2");
				panel.barrrierSelect.setSelectedItem(BarrierType.ELKA.getTag());
				panel.mappingIO[2].setSelectedItem(IOBoardTriggerSource.NO_USE.getTag());
				config.set(panel);
			});
			// invokeLater keeps this thread free to wait, since invokeAndWait would stay blocked
			// as long as a dialog shown by the click stays open.
			SwingUtilities.invokeLater(() -> config.get().saveConfig.doClick());
			long end = System.currentTimeMillis() + 5000;
			// Waits up to 5 s for the first dialog that Dialogs records.
			while (dialogs.messages().isEmpty() && System.currentTimeMillis() < end)
				Thread.sleep(50);
			assertEquals("[Config file saved successfully.]", dialogs.messages().toString());
			assertTrue(IOBoard.ENCODED_CONFIG.exists());

			IOBoard iob = new IOBoard();
			try {
				assertEquals(2, iob.getVersion());
				assertInstanceOf(ElkaBarrier.class, iob.getBarrierDriver());
				IOBoardTriggerSource[] expected = IOBoardTriggerSource.getFilteredEnum();
				// The expected mapping is the default filtered order with input 2 changed, as set
				// on the panel.
				expected[2] = IOBoardTriggerSource.NO_USE;
				assertArrayEquals(expected, iob.getMapping());

				iob.init();
				SwingUtilities.invokeAndWait(iob::startMonitor);
				IOControlMonitor monitor = null;
				for (Window w : Window.getWindows())
					if (w instanceof IOControlMonitor && w.isVisible())
						monitor = (IOControlMonitor) w;
				assertNotNull(monitor);
				List<String> labels = new ArrayList<>();
				collect(monitor.getContentPane(), labels);
				for (IOBoardTriggerSource source : expected)
					assertTrue(labels.contains(source.toString()), source + " not in " + labels);
			} finally {
				iob.close();
			}
		}
	}

	/**
	 * Depth-first walk that collects the text of every JRadioButton under c.
	 */
	private static void collect(Container c, List<String> labels) {
		for (Component child : c.getComponents()) {
			if (child instanceof JRadioButton)
				labels.add(((JRadioButton) child).getText());
			if (child instanceof Container)
				collect((Container) child, labels);
		}
	}
}
