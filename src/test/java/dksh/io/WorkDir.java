package dksh.io;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * The program reads its settings from files relative to the working directory (config/...). This
 * writes them there for a test and puts back what was there before.
 */
public class WorkDir implements AutoCloseable {
	/**
	 * Each entry is {original path, backup path}.
	 */
	private final List<File[]> saved = new ArrayList<>();
	private final List<File> created = new ArrayList<>();

	/** Writes text to the relative path, keeping a previous file aside. */
	public File write(String path, String text) throws Exception {
		File file = new File(path);
		keep(file);
		mkdirs(file.getAbsoluteFile().getParentFile());
		Files.writeString(file.toPath(), text);
		return file;
	}

	/** Keeps the file aside (if present) so the test can create it; restored on close. */
	public File keep(File file) throws Exception {
		if (file.exists()) {
			// An existing backup from an earlier run is overwritten.
			File backup = new File(file.getPath() + ".testbackup");
			Files.move(file.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
			saved.add(new File[] { file, backup });
		}
		// The path is recorded even when no file existed, so close deletes whatever the test wrote
		// there.
		created.add(file);
		return file;
	}

	public File mkdirs(File dir) {
		List<File> made = new ArrayList<>();
		// Missing ancestors are collected outermost first. For config/a with neither existing,
		// made is [config, config/a].
		for (File d = dir; null != d && !d.exists(); d = d.getParentFile())
			made.add(0, d);
		dir.mkdirs();
		// They are put at the front so close, which deletes from the back, removes files before
		// their directories and inner directories before outer ones.
		created.addAll(0, made);
		return dir;
	}

	@Override
	public void close() throws Exception {
		// Deleting runs before restoring. Otherwise the restored originals, whose paths are also
		// in created, would be deleted.
		for (int i = created.size() - 1; i >= 0; i--)
			delete(created.get(i));
		for (File[] f : saved)
			Files.move(f[1].toPath(), f[0].toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (null != children)
			for (File child : children)
				delete(child);
		file.delete();
	}

	/** Settings of an IO board with the default mapping. */
	public static String ioBoardConfig(int version, String barrier, int plDebounce) {
		// Index i becomes Bit i, e.g. Bit2 is HS and Bit7 is PL.
		String[] map = { "BPWR", "DR", "HS", "ED", "EP", "AUX", "AS", "PL", "BDR", "BP", "AF", "TW", "S2", "S1", "IR", "TB" };
		StringBuilder mapping = new StringBuilder();
		for (int i = 0; i < map.length; i++)
			mapping.append("<Bit" + i + ">" + map[i] + "</Bit" + i + ">");
		return "<IOBoard><Version>" + version + "</Version>"
				+ "<Scan><Mapping>" + mapping + "</Mapping></Scan>"
				+ "<Debouncing><PL>" + plDebounce + "</PL><AS>0</AS><AUX>300</AUX></Debouncing>"
				+ "<Barrier><Type>" + barrier + "</Type></Barrier>"
				+ "<TimeControl><ArmUpRetryTime>0</ArmUpRetryTime><ArmUpRetryDelay>2</ArmUpRetryDelay><ArmUpTooLongTimer>30</ArmUpTooLongTimer>"
				+ "<CommandTxInterval>30</CommandTxInterval><CommandEchoTimeout>200</CommandEchoTimeout><CommandRxTimeout>500</CommandRxTimeout>"
				+ "<ArmControlPulseWidth>1000</ArmControlPulseWidth><AbsentDetectMotorStopDelay>80</AbsentDetectMotorStopDelay>"
				+ "<ScrollingTimeout>15000</ScrollingTimeout></TimeControl></IOBoard>";
	}
}
