/*
 * Callback that ShellService calls on its own thread after each command reply.
 */
package dksh.util;

public interface ShellListener {
	
	public void cmdExecuted(String timeAndPrompt, String cmd, String msg);

}
