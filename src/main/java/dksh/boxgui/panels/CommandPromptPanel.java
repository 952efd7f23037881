/*
 * Embeds a system shell in a panel: it starts cmd or sh, and a background thread copies the
 * shell's output one character at a time into a read-only text area that scrolls to follow it.
 * Enter in the bottom input line sends that line to the shell, and the title-bar button tagged
 * "cls" clears the area and sends cls. close sets the stop flag, sends exit, closes both streams,
 * waits for the reader thread and destroys the process.
 */
package dksh.boxgui.panels;

import dksh.boxgui.elements.PActionEvent;
import dksh.boxgui.elements.PBackPane;
import dksh.boxgui.elements.PFunction;
import dksh.util.OS;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class CommandPromptPanel extends AbstractPanel {
	private static final Font font = new Font("DialogInput", Font.PLAIN, 12);
	
	private final JTextField userInput = new JTextField("");
	private final JTextArea system;

	private final Runtime myr;
	private final Process myp;
	private final PrintStream myps;
	private final BufferedReader mybr;
	private final Thread inputReading;
	private boolean killed = false;
	public CommandPromptPanel(PBackPane backPane) throws IOException {
		super(backPane);
		myr = Runtime.getRuntime();
		// Throws IOException when "cmd" cannot be started. Only stdout is read; stderr is merged
		// into it.
		myp = new ProcessBuilder(OS.isWindows() ? "cmd" : "sh").redirectErrorStream(true).start();
		myps = new PrintStream(myp.getOutputStream());
		mybr = new BufferedReader(new InputStreamReader(myp.getInputStream()));
		
		userInput.setOpaque(false);
		userInput.setFont(font);
		PBackPane.clip.addTextComponent(userInput);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(userInput, BorderLayout.CENTER);
		panel.setOpaque(false);
		final JScrollPane scroll = new JScrollPane(null, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		
		system = new JTextArea("") {
            // Called from the reader thread: the text is appended at once, then on the event
            // thread the caret moves past the new text and the bar jumps to its maximum so the
            // newest output stays in view; caret errors are ignored.
            public void append(final String text) {
                super.append(text);
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                    	try { system.setCaretPosition(system.getCaretPosition() + text.length()); } 
                    	catch (Exception e) {}
						scroll.getVerticalScrollBar().setValue(scroll.getVerticalScrollBar().getMaximum());
                    }
                });
            }
        };
		system.setEditable(false);
		system.setOpaque(false);
		// Alpha 0 gives a fully transparent background.
		system.setBackground(new Color(0,0,0,0));
		system.setFont(font);
		PBackPane.clip.addTextComponent(system);
		scroll.setViewportView(system);
		scroll.setFocusable(false);
		scroll.setOpaque(false);
		scroll.getViewport().setOpaque(false);
		scroll.setViewportBorder(BorderFactory.createEmptyBorder());
		scroll.setBorder(new EmptyBorder(0, 10, 10, 10));
		scroll.addMouseWheelListener(new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent mwe) {
				if (scroll.getVerticalScrollBar().isVisible()) {
					JScrollBar bar = scroll.getVerticalScrollBar();
					bar.setValue(bar.getValue() + 20 * mwe.getWheelRotation() -1);
				}
			}
		});

		// showTitle comes first because it creates defaultLayoutPanel, which setPanel then uses
		// for the scroll pane, and the button row needed by addTitleBarButton.
		showTitle(PFunction.COMMAND_PROMPT.getTag());
		setPanel(scroll);
		add(userInput, BorderLayout.SOUTH);
		
		inputReading = new Thread("Command Prompt Input Reading Thread"){
			public void run() {
				// read blocks for one character; at end of stream (−1) it sleeps 1 ms and tries
				// again, and the loop ends once killed is set or an interrupt hits the sleep;
				// other exceptions just restart the loop.
				while (!killed) {
					try {
						int data = mybr.read();
						if (data != -1) {
							// Each character is appended, and its scroll update scheduled, on its
							// own.
							system.append(new Character((char)data).toString());
						}
						else sleep(1);
					} catch (InterruptedException ie) {
						return;
					} catch(Exception ex) {
						continue;
					}
				}
			}
		};
		inputReading.start();
		
		userInput.addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent e) {}
			public void keyReleased(KeyEvent e) {}
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					backPane.print("CommandPrompt", "execute : " + userInput.getText());
					// println adds the line separator the shell waits for, and flush pushes it to
					// the process straight away.
					myps.println(userInput.getText());
					myps.flush();
					sound(true);
					userInput.setText("");
					userInput.requestFocus();
				}
			}
		});
		
		// The tooltip "cls" also serves as the key actionPerformed matches on.
		addTitleBarButton("images/main/service/edit/delete.png", "cls");
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				userInput.requestFocus();
			}
		});
	}
	public boolean close() {
		// killed is set first so the reader loop stops instead of retrying after its stream is
		// closed.
		killed = true;
		myps.println("exit");
		myps.flush();
		try { myps.close();} catch(Exception ex) {}
		try { mybr.close();} catch(Exception ex) {}
		// join waits for the reader thread to end before the process is destroyed.
		try { inputReading.interrupt(); inputReading.join();} catch(Exception ex) {}
		myp.destroy();
		return true;
	}
	
	public void pActionPerformed(PActionEvent pae) {}
	public void actionPerformed(ActionEvent ae) {
		if (titleButtons.contains(ae.getSource())) {
			// The button is identified by its tooltip; the local text is cleared before cls is
			// sent to the shell.
			if (((JButton)ae.getSource()).getToolTipText().equals("cls")) {
				system.setText("");
				myps.println("cls");
				myps.flush();
				sound(true);
			}
		}
	}
}
