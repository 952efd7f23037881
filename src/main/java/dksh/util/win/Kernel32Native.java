package dksh.util.win;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * Kernel32 Beep(frequency, duration) done with what Java offers: a sine tone played on the
 * default audio line. Without a sound device it waits the duration in silence, so callers keep
 * their timing.
 */
public class Kernel32Native {

	private static final float SAMPLE_RATE = 8000f;

	private Kernel32Native() {}

	/**
	 * Plays a tone and returns when it has ended.
	 * @param frequency hertz
	 * @param duration milliseconds
	 * @return true when the tone was played on a sound device
	 */
	public static boolean beep(int frequency, int duration) {
		if (duration <= 0) return false;
		long start = System.currentTimeMillis();
		try {
			// 8000 one-byte samples a second, e.g. 250 ms gives 2000 samples.
			byte[] tone = new byte[(int) (SAMPLE_RATE * duration / 1000)];
			for (int i = 0; i < tone.length; i++) {
				// Amplitude 100 stays inside the signed 8-bit range -128..127.
				tone[i] = (byte) (Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE) * 100);
			}
			// Signed 8-bit mono at 8 kHz, matching the bytes built above; byte order does not
			// matter for one-byte samples.
			AudioFormat format = new AudioFormat(SAMPLE_RATE, 8, 1, true, false);
			SourceDataLine line = AudioSystem.getSourceDataLine(format);
			try {
				line.open(format);
				line.start();
				line.write(tone, 0, tone.length);
				// drain blocks until the tone has played, so the call lasts about the duration.
				line.drain();
			} finally {
				line.close();
			}
			return true;
		} catch (Throwable noSound) {
			// no sound card or no audio line: keep the beep's length
			long left = duration - (System.currentTimeMillis() - start);
			if (left > 0) {
				try {
					Thread.sleep(left);
				} catch (InterruptedException e) {
					// Restores the interrupt flag for the caller.
					Thread.currentThread().interrupt();
				}
			}
			return false;
		}
	}
}
