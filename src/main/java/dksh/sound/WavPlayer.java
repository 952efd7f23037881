/*
 * Plays a WAV file on its own thread. playWav skips missing files, then builds a
 * SoundPlaybackThread whose constructor decodes the file and opens a Clip, and starts it. run
 * plays the clip, sleeps for its length plus one second, and then closes the clip and the stream.
 * A failure while opening shows an error dialog at most once, because the flag is never reset.
 */
package dksh.sound;

import dksh.guitool.LookAndFeel;

import java.io.File;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class WavPlayer {

  private static boolean warning= false;

  public static void playWav(File file){
     if(!file.exists()) return;
     try {
       new SoundPlaybackThread(file).start();
     }
     catch (Exception e) {
       if(!warning){
         // Set before the dialog is posted, so later failures during the same run stay silent.
         warning= true;
         SwingUtilities.invokeLater(new Runnable() {
           public void run() { JOptionPane.showMessageDialog(LookAndFeel.MAINUI,"Cannot play wav, check audio output device.","WavPlayer", JOptionPane.ERROR_MESSAGE); }
         });
       }
     }
  }

  public static class SoundPlaybackThread extends Thread {

    private AudioInputStream audiostream;
    protected final Clip clip;

    public SoundPlaybackThread(File file) throws Exception {
       super("Sound Playback : "+file.getName());
       audiostream= AudioSystem.getAudioInputStream(file);
       AudioFormat audioformat = audiostream.getFormat();
       // u-law / a-law streams are converted to signed PCM before playback
       if ((audioformat.getEncoding() == AudioFormat.Encoding.ULAW) || (audioformat.getEncoding() == AudioFormat.Encoding.ALAW)) {
         // The output doubles sample size and frame size, e.g. a mono 8-bit frame of 1 byte
         // becomes a 16-bit frame of 2 bytes, in big-endian order.
         AudioFormat tmp = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, audioformat.getSampleRate(), audioformat.getSampleSizeInBits() * 2, audioformat.getChannels(),
                                           audioformat.getFrameSize() * 2, audioformat.getFrameRate(), true);
         audiostream= AudioSystem.getAudioInputStream(tmp, audiostream);
         audioformat= tmp;
       }
       DataLine.Info info = new DataLine.Info(Clip.class, audiostream.getFormat(), ((int) audiostream.getFrameLength() * audioformat.getFrameSize()));
       if (null == info) {
         clip= null;
         return;
       }
       clip = (Clip) AudioSystem.getLine(info);
       if (null == clip) return;
       clip.open(audiostream);
    }
   
    @Override
    public void run() {
       if(null == clip) return;
       clip.start();
       // The extra 1000 ms margin lets playback finish before stop is called; e.g. a 2,500,000 µs
       // clip sleeps 3500 ms.
       try{ sleep((clip.getMicrosecondLength())/1000 + 1000); } catch(Exception ex){}
       clip.stop();
       clip.close();
       try{ audiostream.close(); }catch(Exception ex){}
       super.interrupt();
    }
  }

}
