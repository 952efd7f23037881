package dksh.sound;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import dksh.util.win.Kernel32Native;

@Timeout(20)
class SoundTest {

	/** Beeps keep their length whether or not a sound device plays them. */
	@Test
	void beepsRunToTheEndWithoutSoundCard() throws Exception {
		long start = System.currentTimeMillis();
		Kernel32Native.beep(800, 150);
		// 140 rather than 150 ms leaves room for timer granularity.
		assertTrue(System.currentTimeMillis() - start >= 140);

		start = System.currentTimeMillis();
		SystemSound.beep(SystemSound.useLib);
		SystemSound.failBeep(false);
		// The two calls together must take at least 600 ms, played or not.
		assertTrue(System.currentTimeMillis() - start >= 600);

		// the wav path skips files that are not there
		OctopusSound.useBeep = false;
		OctopusSound.success();
		OctopusSound.failure();
		OctopusSound.useBeep = true;
		OctopusSound.success();
	}
}
