/*
 * Drives ScreenFactory as a user would, by firing its action handler with menu and toolbar items
 * as event sources. Each command opens a modal property dialog, which `answer` fills in from a
 * second thread. The order matters: the screen is created first, then the Main panel, then the six
 * objects into it. After that the button is selected by a click, renamed through the object
 * properties and the screen saved. The saved XML is checked as text and then loaded into
 * ScreenLayout, whose listener must report a press on the button.
 */
package dksh.screen.factory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import dksh.screen.ScreenLayout;
import dksh.screen.ScreenListener;
import dksh.util.Xml;

/**
 * Under Xvfb: the screen factory builds a screen with one object of each kind through its menus and
 * property dialogs and saves it; the saved layout is then shown by ScreenLayout, which reports a
 * button press.
 */
@Timeout(60)
class ScreenFactoryTest {

	/** Answers the next property dialog with OK after letting the test fill its fields. */
	private static void answer(ScreenFactory factory, Object item, Consumer<ScreenFactoryProperties> fill) throws Exception {
		// A separate thread is needed because the dialog is modal: the command below does not
		// return until the dialog is answered.
		Thread answerer = new Thread(() -> {
			try {
				JOptionPane seen = null;
				// Checks up to 100 times, 100 ms apart, about the same 10 s that `join` waits
				// below.
				for (int i = 0; i < 100; i++) {
					JOptionPane[] pane = new JOptionPane[1];
					// Windows are inspected on the event thread, since Swing state is read there.
					SwingUtilities.invokeAndWait(() -> {
						// Only a showing dialog holding a still unanswered pane with a
						// ScreenFactoryProperties message qualifies; the value check skips panes
						// answered earlier in the test.
						for (Window w : Window.getWindows())
							if (w instanceof JDialog && w.isShowing())
								for (Component c : ((JDialog) w).getContentPane().getComponents())
									if (c instanceof JOptionPane && JOptionPane.UNINITIALIZED_VALUE == ((JOptionPane) c).getValue()
											&& ((JOptionPane) c).getMessage() instanceof ScreenFactoryProperties)
										pane[0] = (JOptionPane) c;
					});
					// answered on the second sight only: a pane answered before its dialog's shown event
					// is handled gets its value reset, and the dialog returns as closed
					if (null != pane[0] && pane[0] == seen) {
						SwingUtilities.invokeAndWait(() -> {
							fill.accept((ScreenFactoryProperties) pane[0].getMessage());
							pane[0].setValue(JOptionPane.OK_OPTION);
						});
						return;
					}
					// A pane is answered only when two checks in a row find the same one; a round
					// that finds none resets this.
					seen = pane[0];
					Thread.sleep(100);
				}
			} catch (Exception e) {
			}
		});
		answerer.start();
		// The item passed as the event source selects which command the handler runs.
		factory.action.actionPerformed(new ActionEvent(item, 0, null));
		// Waits at most 10 s for the answerer to finish.
		answerer.join(10000);
	}

	@Test
	void buildsSavesAndShowsLayout(@TempDir Path tmp) throws Exception {
		File logo = new File(tmp.toFile(), "logo.png");
		ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), "png", logo);
		// The file is expected in a relative screenlayout folder, named after the title given in
		// the first dialog.
		File saved = new File("screenlayout", "_factory_test.xml");
		// Recorded so cleanup removes the folder only if this test created it.
		boolean madeFolder = !saved.getParentFile().exists();
		ScreenFactory factory = new ScreenFactory();
		try {
			// The first file menu entry starts a new 640 by 480 screen titled _factory_test.
			answer(factory, factory.fileMenu[0], p -> {
				p.titleName.setText("_factory_test");
				p.width.setValue(640);
				p.height.setValue(480);
			});
			answer(factory, factory.addMenu[0], p -> {
				p.titleName.setText("Main");
				p.width.setValue(600);
				p.height.setValue(400);
			});
			// Add menu entries 2 to 7 each add one object to Main, in the order listed; entry 0
			// added the panel.
			answer(factory, factory.addMenu[2], p -> {
				p.titleName.setText("OkButton");
				p.text.setText("OK");
				p.x.setValue(10);
				p.y.setValue(20);
			});
			answer(factory, factory.addMenu[3], p -> {
				p.titleName.setText("Welcome");
				p.text.setText("Welcome %USER%");
			});
			answer(factory, factory.addMenu[4], p -> {
				p.titleName.setText("Logo");
				p.imgpath1.setText(logo.getPath());
			});
			answer(factory, factory.addMenu[5], p -> p.titleName.setText("Clock"));
			answer(factory, factory.addMenu[6], p -> p.titleName.setText("Led"));
			answer(factory, factory.addMenu[7], p -> {
				p.titleName.setText("Notes");
				p.text.setText("<b>Notes</b>");
			});
			// select the button with a click and change its text in the object properties
			Component edited = factory.action.layout.getComponent("Main", "OkButton");
			SwingUtilities.invokeAndWait(() -> {
				// A press and release at 5,5 inside the button selects it, so the following
				// toolbar command acts on it.
				edited.dispatchEvent(new MouseEvent(edited, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
				edited.dispatchEvent(new MouseEvent(edited, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
			});
			// The toolbar button at index 9 opens the properties of the selected object; its text
			// becomes Okay, which the saved XML check below depends on.
			answer(factory, factory.toolbarbutton[9], p -> p.text.setText("Okay"));
			// Saving opens no dialog, so it is fired directly without an answerer.
			factory.action.actionPerformed(new ActionEvent(factory.fileMenu[2], 0, null));
			assertTrue(saved.exists());

			String xml = Xml.read(saved);
			assertTrue(xml.contains("<Title>_factory_test</Title>"), xml);
			assertTrue(xml.contains("<Type>Button</Type>") && xml.contains("<Text>Okay</Text>"), xml);
			// The image path is stored exactly as typed into the dialog.
			assertTrue(xml.contains("<ImageNormal>" + logo.getPath() + "</ImageNormal>"), xml);

			ScreenLayout layout = new ScreenLayout(saved.getPath());
			assertEquals(Arrays.asList("Main"), Arrays.asList(layout.getPanelNames()));
			List<String> objects = Arrays.asList(layout.getObjectNames("Main"));
			// As in the editor, the object added last is listed first.
			assertEquals(Arrays.asList("1: Notes", "2: Led", "3: Clock", "4: Logo", "5: Welcome", "6: OkButton"), objects);
			// The x and y typed into the button dialog become its location.
			assertEquals(new java.awt.Point(10, 20), layout.getComponent("Main", "OkButton").getLocation());

			// Filled by the listener and read by the test; the `poll` below waits up to 5 s, so
			// the check holds whether the press is reported during dispatch or later.
			BlockingQueue<String> pressed = new ArrayBlockingQueue<>(5);
			layout.addScreenListener(new ScreenListener() {
				public void screenPressAction(String object) { pressed.add(object); }
				public void screenReleaseAction(String object) { }
				public void screenPanelTimeout(String object) { }
				public void screenQuitAction() { }
			});
			layout.showAllPanel();
			Component button = layout.getComponent("Main", "OkButton");
			SwingUtilities.invokeAndWait(() -> button.dispatchEvent(
					new MouseEvent(button, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1)));
			// A press alone is dispatched, so only the press callback adds to the queue.
			assertEquals("OkButton", pressed.poll(5, TimeUnit.SECONDS));
			layout.getJFrame().dispose();
		} finally {
			// Cleanup runs even after a failure, so the next run does not find an old file.
			saved.delete();
			if (madeFolder) saved.getParentFile().delete();
			factory.dispose();
		}
	}
}
