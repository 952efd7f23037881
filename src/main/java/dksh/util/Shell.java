package dksh.util;

import java.io.BufferedReader;
import java.io.PrintStream;

/**
 * Subclasses must set p, ps and br, because ShellService reads br and writes ps directly.
 */
abstract public class Shell {

	/** the process of the shell process */
	protected Process p;
	/** the output of the commands */
	protected PrintStream ps;
	/** the input component of the shell */
	protected BufferedReader br;
	/** the prompt character */
	protected String promptLabel;
	
	public Shell() {
		// ShellService finds the end of a reply by searching for this label, so subclasses with
		// another prompt must change it.
		promptLabel = ">";
	}
	
	abstract public void execute(String cmd);
	
	abstract public void close();
	
	/**
	 * To inform the Shell Service which is the parameters and in what sequence
	 * in order to make the Shell Service to get the corresponding command string
	 * to be sent and executed in the shell
	 * @param cmdAndPara Array of the parameters of the command and its parameters
	 * @return the command string
	 */
	abstract public String getCommand(String... cmdAndPara);
	
}
