package dksh.util.win;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

import dksh.util.OS;
import dksh.util.Shell;

/**
 * The Windows command prompt (CMD.EXE) as a {@link Shell}, its prompt set to "time&gt;"
 * ($T$G), which ShellService reads to find the end of each reply. Elsewhere a POSIX shell
 * with the same prompt form stands in.
 */
public class CommandPrompt extends Shell {

	public CommandPrompt() throws IOException {
		super();
		ProcessBuilder pb;
		if (OS.isWindows()) {
			// /Q turns echo off and /K keeps CMD running after the prompt command, so every reply
			// ends at the next time prompt.
			pb = new ProcessBuilder("cmd.exe", "/Q", "/K", "prompt $T$G");
		} else {
			// -i makes the shell interactive, so it prints PS1 after each command.
			pb = new ProcessBuilder("/bin/sh", "-i");
			// 11 characters of time before the ">" as $T gives on Windows, e.g. "12:34:56.78>"
			pb.environment().put("PS1", "$(date +%H:%M:%S.00)>");
		}
		// Errors go into the same stream, so one reader sees them before the prompt.
		pb.redirectErrorStream(true);
		p = pb.start();
		// Auto-flush sends each println to the shell at once.
		ps = new PrintStream(p.getOutputStream(), true);
		br = new BufferedReader(new InputStreamReader(p.getInputStream()));
	}

	@Override
	public void execute(String cmd) {
		ps.println(cmd);
		ps.flush();
	}

	@Override
	public void close() {
		try {
			// exit lets the shell end on its own before destroy; a write to a dead process is
			// ignored.
			ps.println("exit");
			ps.flush();
		} catch (Exception e) {}
		p.destroy();
	}

	/** Joins the command and its parameters with spaces, each as given (a caller quotes its own). */
	@Override
	public String getCommand(String... cmdAndPara) {
		StringBuilder sb = new StringBuilder();
		for (String s : cmdAndPara) {
			if (null == s) continue;
			if (sb.length() > 0) sb.append(' ');
			sb.append(s);
		}
		return sb.toString();
	}
}
