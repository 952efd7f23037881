package dksh.lpr;

import static org.junit.jupiter.api.Assertions.*;

import dksh.fieldnet.FieldNetCommand;
import dksh.fieldnet.FieldNetMessage;
import dksh.lpr.gx.CPDConsole;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * CPDConsole runs the outside recognition program through the shell, here the stand-in
 * stubs/cpd/cpd, on the pictures it copies into its folder.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class CPDConsoleTest {

	@Test
	@Timeout(60)
	void outsideProgramReadsThePlateOfTheCopiedPicture(@TempDir Path tmp) throws Exception {
		File folder = new File(tmp.toFile(), "cpd");
		folder.mkdirs();
		File script = new File(tmp.toFile(), "cpd.sh");
		// The script sets the folder and class path the program reads, then execs it so "$@"
		// passes the program's arguments through unchanged.
		Files.write(script.toPath(), ("#!/bin/sh\nCPD_FOLDER=" + folder + " CPD_CLASSPATH=" + new File("target/classes").getAbsolutePath()
				+ " exec " + new File("stubs/cpd/cpd").getAbsolutePath() + " \"$@\"\n").getBytes());
		script.setExecutable(true);
		// CPDConsole reads both settings once per test run, so they must be set before the first
		// console is made.
		System.setProperty("lpr.cpd.folder", folder.getPath());
		System.setProperty("lpr.cpd.execute", script.getPath());
		File car = new File(tmp.toFile(), "car.jpg");
		PlateImages.jpeg(car, "KX4821");
		CPDConsole console = new CPDConsole(30000);
		assertEquals("KX4821", console.recognize(car));
		// The picture is copied into the program's folder as 01.jpg.
		assertTrue(new File(folder, "01.jpg").exists());

		// A request with a frame passes it to the program, which reads only the plate inside it.
		PlateImages.jpeg(new File(tmp.toFile(), "gate.jpg"), "ZZ9999 95 10,10,90,10,90,40,10,40;KX4821 80 120,150,220,150,220,190,120,190");
		HashMap<String, String> para = new HashMap<>();
		para.put("file", "gate.jpg");
		para.put("folder", null);
		para.put("area", "100,140,240,200");
		para.put("priority", "0");
		LPRTask task = new LPRTask(null, new FieldNetMessage(FieldNetCommand.LICENSE_RECOGNIZE_SINGLE_FILE, para), tmp.toFile());
		assertEquals("KX4821", console.recognize(task));
		// The confidence is the 80 written in the picture, unchanged.
		assertEquals(80, task.confidence);
	}

	@Test
	@Timeout(60)
	void replyOfARunThatTimedOutIsNotTakenByTheNextCall(@TempDir Path tmp) throws Exception {
		// The folder and program are read once per run of the tests, so the ones set first are used.
		boolean earlier = null != System.getProperty("lpr.cpd.execute");
		// Methods run in name order, so the other test has normally set the properties already,
		// pointing into its temp folder, which is gone by now.
		if (!earlier) {
			System.setProperty("lpr.cpd.folder", new File(tmp.toFile(), "cpd").getPath());
			System.setProperty("lpr.cpd.execute", new File(tmp.toFile(), "cpd.sh").getPath());
		}
		File folder = new File(System.getProperty("lpr.cpd.folder"));
		File script = new File(System.getProperty("lpr.cpd.execute"));
		folder.mkdirs();
		script.getParentFile().mkdirs();
		// The first run reads AB1111 after 3 s, printing dots meanwhile; later runs read CD2222 at once.
		Files.write(script.toPath(), ("#!/bin/sh\necho cpd\nif [ ! -e \"$0.ran\" ]; then touch \"$0.ran\"; for i in 1 2 3 4 5 6 7 8 9 10; do echo .; sleep 0.3; done; echo AB1111\n"
				+ "else echo CD2222; fi\n").getBytes());
		script.setExecutable(true);
		// Removing the marker makes the next run the slow one.
		new File(script.getPath() + ".ran").delete();
		File car = PlateImages.jpeg(new File(tmp.toFile(), "car.jpg"), "KX4821");
		CPDConsole console = new CPDConsole(2000);
		Thread.sleep(1500);
		// The slow run needs 3 s, more than the 2000 given to the console.
		assertNull(console.recognize(car));
		assertNotEquals("AB1111", console.recognize(car));
		Thread.sleep(2500);
		assertEquals("CD2222", console.recognize(car));
		new File(script.getPath() + ".ran").delete();
		if (earlier) {
			// made again in the earlier test's removed folder, so removed here
			for (File file : folder.listFiles())
				file.delete();
			folder.delete();
			script.delete();
			script.getParentFile().delete();
		}
	}
}
