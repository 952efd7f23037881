package dksh.util;

import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.util.win.CommandPrompt;

import java.util.ArrayList;

/**
 * Runs one command at a time and treats a reply as finished when the prompt appears after position
 * 0 or when the timeout expires.
 */
public class ShellService extends Thread {

	/**
	 * With a limit of 1, execute refuses a new command until the running one is removed from the
	 * queue.
	 */
	public static final int MAX_BUFFER_SIZE = 1;

	private Shell shell;
	private final ArrayList<String> commands = new ArrayList<String>();
	private final ArrayList<ShellListener> listeners = new ArrayList<ShellListener>();
	private StringBuffer buffer = new StringBuffer("");
	private boolean startSkipped = false;
	/**
	 * Starts true so the first loop passes through the sending branch, which discards the shell's
	 * startup banner.
	 */
	private boolean sending = true;
	private boolean killed = false;
	private final int timeoutForEachCommand;
	private String shellServicefor = "Shell";

	public ShellService(int timeoutForEachCommand) throws Exception {
		this("Shell Services Thread", timeoutForEachCommand);
	}

	public ShellService(String shellServicefor, int timeoutForEachCommand) throws Exception {
		super(shellServicefor);
		this.shellServicefor = shellServicefor;
		this.timeoutForEachCommand = timeoutForEachCommand;
		// CMD.EXE on Windows, /bin/sh on other systems
		shell = new CommandPrompt();
		
		this.start();
	}
	
	public void addShellListener(ShellListener listener) {
		if (listeners.contains(listener)) return;
		else listeners.add(listener);
	}
	
	public void removeShellListener(ShellListener listener) {
		if (!listeners.contains(listener)) return;
		else listeners.remove(listener);
		listeners.trimToSize();
	}
	
	/**
	 * Returns false when the queue is full, so callers must retry later.
	 */
	public synchronized boolean execute(String... cmdAndPara) {
		if (commands.size() >= MAX_BUFFER_SIZE) return false;
		String cmd = shell.getCommand(cmdAndPara);
		commands.add(cmd);
		this.interrupt();
		return true;
	}
	
	/**
	 * Wakes the thread only while it is idle with an empty buffer, which avoids interrupting a
	 * command that is still being read.
	 */
	public void interrupt() {
		if (sending) return;
		else if (buffer.length() > 0) return;
		else super.interrupt();
	}
	
	public void close() {
		// Sends byte 3 (Ctrl-C) to stop any running command before exit.
		shell.ps.write(3);
		shell.ps.flush();
		shell.ps.print("exit");
		shell.ps.flush();
		killed = true;
	}
	
	public void run() {
		int timeout = 0;
		int lastLength = 0;
		// Waits one second for the startup banner, then drains and discards it.
		try { sleep(1000); } catch (Exception e2) {}
		try {
			while (shell.br.ready()) {
				buffer.append(new Character((char)shell.br.read()));
			}
		} catch (Exception e) { }
		buffer.delete(0, buffer.length());

		Debug.setLog(DebugItem.UTIL, 5, shellServicefor, "Started : " + this.getName());
		
		while (!killed) {
			try {
				while (shell.br.ready()) {
					buffer.append(new Character((char)shell.br.read()));
					Thread.yield();
				}

				if (sending) {
					/**
					 * <h3>Processing after Command Sent</h3>
					 * After sending the command, wait the reply for a period & 
					 * finish the execution
					 */
					if (buffer.length() == lastLength) {
						// Each tick is about 10 ms of sleep, so timeoutForEachCommand/10 ticks is
						// about that many milliseconds; for example 5000 gives 500 ticks.
						timeout++;
						if (!startSkipped) {
							/**
							 * Ignore the prompt lines for first several seconds after 
							 * the service thread starts 
							 */
							startSkipped = true;
							buffer.delete(0, buffer.length());
							timeout = 0;
							lastLength = 0;
							sending = false;
							continue;
						}
						if ((timeout % 100)  == 0)
							Debug.setLog(DebugItem.UTIL, 8, shellServicefor, 
									"Timeout : " + timeout*10 + "/" + timeoutForEachCommand);

						int index = buffer.indexOf(shell.promptLabel);
						// index > 0 skips a prompt at position 0, which would give index-11 a
						// negative value.
						if (timeout >= timeoutForEachCommand/10 || index > 0) {
							/**
							 * <p> 1. Return a response if prompt label received; or 
							 * <p> 2. Inform No response within reasonable time period.
							 * Normally for final execution
							 */
							String commandSent = commands.remove(0);
							try {
							if (index > 0) {
								/**
								 * <p> Cut the returned information of the prompt label
								 * upto 11 letters before the label
								 */
								final String time = buffer.substring(index-11, index);
								// The first line of the reply is the echoed command.
								final String command = buffer.substring(0, buffer.indexOf("\n")) ;
								// Assumes the prompt is at least 11 characters after the first
								// newline; if it is not, substring throws, the error is logged in
								// the outer catch and the finally below still readies the next command.
								final String message = buffer.substring(buffer.indexOf("\n")+1, index-11) ;
								if (listeners.size() == 0) {
									Debug.setLog(DebugItem.UTIL, 8, shellServicefor, "Send Cmd  : " + command);
									Debug.setLog(DebugItem.UTIL, 8, shellServicefor, "Rece Time : " + time);
									Debug.setLog(DebugItem.UTIL, 8, shellServicefor, "Rece Msg  : " + 
											message.replaceAll("\n|\r",""));
								} else {
									Debug.setLog(DebugItem.UTIL, 8, shellServicefor, "Rece Time : " + time);
									Debug.setLog(DebugItem.UTIL, 8, shellServicefor, "Rece Msg  : " + 
											message.replaceAll("\n|\r",""));
									for (final ShellListener listener : listeners) {
										// Each listener runs on its own thread, so a slow listener
										// does not hold up the shell loop.
										new Thread("Shell Listener Thread") {
											public void run() {
												listener.cmdExecuted(time, command, message);
											}
										}.start();
									}
								}
							} else {
								/**
								 * <p> Reset the shell if no prompt received to avoid 
								 * old messages clustered up to the prompt bringing too 
								 * much lag
								 */
								shell.ps.write(3);
								shell.ps.flush();
								// Interrupts the command and clears the screen so stale output
								// does not come before the next prompt.
								shell.ps.println("cls");
								shell.ps.flush();
								Debug.setLog(DebugItem.UTIL, 8, shellServicefor, "Command No Response : " + commandSent);
							}
							} finally {
							sending = false;
							buffer.delete(0, buffer.length());
							timeout = 0;
							lastLength = 0;
							}
						}
					} else {
						// New output resets the timeout, so only silence counts toward it.
						lastLength = buffer.length();
						if (timeout > 0) Debug.setLog(DebugItem.UTIL, 8, 
								shellServicefor, "Some data received, recount timeout");
						timeout = 0;
					}
				} else {
					/**
					 * <h3>Processing Before Command Sent</h3>
					 * If not sending, pick up commands from list & send
					 * Then set timeout to 0
					 */
					timeout = 0;
					if (commands.size() > 0) {
						// The command stays queued until its reply ends, which keeps execute
						// blocked for that whole time.
						String cmd = commands.get(0);
						Debug.setLog(DebugItem.UTIL, 8, shellServicefor, "Send Command : " + cmd);
						sending = true;
						buffer.delete(0, buffer.length());
						shell.execute(cmd);
					} else sleep(1000);
				}
			} catch (InterruptedException ie) {
				/**
				 * Woken up early because a new command was queued
				 */
			} catch (Exception e) {
				Debug.setLog(DebugItem.UTIL, shellServicefor, e);
			}
			// The 10 ms pause sets the timeout tick.
			try { sleep(10);} catch (Exception e) {}
		}
		
		Debug.setLog(DebugItem.UTIL, 5, shellServicefor, "Ended : " + this.getName());
	}

	
}
