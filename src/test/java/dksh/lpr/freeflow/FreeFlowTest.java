package dksh.lpr.freeflow;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import dksh.lpr.PlateImages;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * FreeFlow on a folder of made pictures, through the gx/cm stand-ins. FreeFlow loads its native
 * libraries when the class loads, so it runs in a second JVM with the stand-in libraries of
 * stubs/native (built here with gcc, or taken from the folder the setting lpr.native.dir names).
 */
class FreeFlowTest {

	static File nativeDir(File tmp) throws Exception {
		// A named folder skips compiling.
		if(null != System.getProperty("lpr.native.dir")) return new File(System.getProperty("lpr.native.dir"));
		File source = new File("stubs/native/lprengine.c");
		// Both libraries are built from the one source file.
		for(String lib : new String[] { "libjgx.so", "libjcmanpr.so" }) {
			Process gcc;
			try {
				// inheritIO shows compiler errors in the test output.
				gcc = new ProcessBuilder("gcc", "-shared", "-fPIC", "-o", new File(tmp, lib).getPath(), source.getPath()).inheritIO().start();
			} catch(java.io.IOException e) {
				return null; // no compiler here
			}
			// A failed build also skips the test.
			if(0 != gcc.waitFor()) return null;
		}
		return tmp;
	}

	static ArrayList<String> run(File libs, File folder, String... extra) throws Exception {
		ArrayList<String> cmd = new ArrayList<>();
		// The java of the running JRE, so the child runs the same version.
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.add("-Djava.library.path=" + libs.getAbsolutePath());
		cmd.add("-cp");
		// The test and main class locations are added, since java.class.path may not hold them.
		cmd.add(System.getProperty("java.class.path") + File.pathSeparator + location(FreeFlowFolder.class) + File.pathSeparator + location(FreeFlow.class));
		cmd.add(FreeFlowFolder.class.getName());
		cmd.add(folder.getAbsolutePath());
		for(String e : extra) cmd.add(e);
		// Error output is merged into one stream, so a single reader drains both and the child
		// cannot block on a full pipe.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		ArrayList<String> results = new ArrayList<>();
		try(BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
			// 7 is the length of "RESULT ".
			for(String line; null != (line = in.readLine());) if(line.startsWith("RESULT ")) results.add(line.substring(7));
		}
		// The output has ended by now, so the wait only covers the exit.
		assertTrue(p.waitFor(20, TimeUnit.SECONDS));
		return results;
	}

	static String location(Class<?> c) throws Exception {
		// toURI decodes escaped characters, such as spaces, in the path.
		return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}

	/** Each picture gives its adjusted plate, confidence and corners; the best of several plates wins; no plate gives "". */
	@Test
	@Timeout(60)
	void recognisesFolderOfPictures(@TempDir Path tmp) throws Exception {
		File libs = nativeDir(tmp.toFile());
		assumeTrue(null != libs, "gcc needed to build the native stand-ins");
		File folder = new File(tmp.toFile(), "lpn");
		PlateImages.jpeg(new File(folder, "1.jpg"), "AB1234 80 10,20,110,20,110,50,10,50");
		PlateImages.jpeg(new File(folder, "2.jpg"), "XY987 60 200,150,260,150,260,170,200,170 FFFFFF 000000;QO12 70 5,5,50,5,50,20,5,20 000000 FFFFFF");
		PlateImages.jpeg(new File(folder, "3.jpg"), "");
		ArrayList<String> results = run(libs, folder);
		// AB1234: 80 + white on black (+100 +100) + two letters four digits (+200) - six characters (20)
		assertEquals("1.jpg|AB1234|460|[[x=10,y=20], [x=110,y=20], [x=110,y=50], [x=10,y=50]]", results.get(0));
		// XY987: 60 + 100 + 100 + 150 (two letters three digits) beats "QO12" read as "0012" at 70
		assertEquals("2.jpg|XY987|410|[[x=200,y=150], [x=260,y=150], [x=260,y=170], [x=200,y=170]]", results.get(1));
		// No plate gives empty text, confidence 0 and no corners.
		assertEquals("3.jpg||0|[]", results.get(2));
		assertEquals(3, results.size());

		// with a frame only plates with three corners inside count
		ArrayList<String> framed = run(libs, folder, "0,0,100,100");
		assertEquals("2.jpg|0012|70|[[x=5,y=5], [x=50,y=5], [x=50,y=20], [x=5,y=20]]", framed.get(1));
		assertEquals("1.jpg||0|[]", framed.get(0), "AB1234 sticks out of the frame");
	}
}
