/*
 * Plays fixed interface sound clips stored under wav/main, each through the inherited background
 * WAV playback, so a missing file simply plays nothing.
 */
package dksh.sound;

import java.io.File;

public class MainSound extends WavPlayer {

   public static void slide(){ playWav(new File("wav/main/slide.wav")); }
   public static void ok(){ playWav(new File("wav/main/ok.wav")); }
   public static void cancel(){ playWav(new File("wav/main/cancel.wav")); }
   public static void warn(){ playWav(new File("wav/main/warning.wav")); }
   public static void key(){ playWav(new File("wav/main/key.wav")); }

}
