/*
 * Gives success and failure feedback, either by playing two WAV files or, on Windows when either
 * file is missing, by sounding a tone of fixed pitch and length on a new thread. main overrides
 * the mode to play both sounds each way, with pauses between them.
 */
package dksh.sound;

import dksh.util.OS;
import dksh.util.ThreadTracer;

import java.io.File;

public class OctopusSound extends WavPlayer {

   /**
    * Evaluated once when the class loads, so adding the files later does not switch modes; main
    * overwrites it directly to demonstrate both.
    */
   public static boolean useBeep= OS.isWindows() && ( !new File("wav/ok.wav").exists() || !new File("wav/error.wav").exists() );

   public final static int SUCCESS_FREQ= 645, SUCCESS_DUR= 500;
   public final static int FAIL_FREQ= 1485, FAIL_DUR= 1000;

   public static void success(){
     if(useBeep) SystemSound.beep(SUCCESS_FREQ,SUCCESS_DUR,true);
     else playWav(new File("wav/ok.wav"));
   }

   public static void failure(){
     if(useBeep) SystemSound.beep(FAIL_FREQ,FAIL_DUR,true);
     else playWav(new File("wav/error.wav"));
   }

   public static void main(String[] args) throws InterruptedException {

     new ThreadTracer().start();

     Thread.sleep(3000);

     useBeep= true;
     System.out.println("Success Sound...");
     success();
     Thread.sleep(1000);
     System.out.println("Failure Sound...");
     failure();
     Thread.sleep(3000);
     useBeep= false;
     System.out.println("Success Sound...");
     success();
     Thread.sleep(1000);
     System.out.println("Failure Sound...");
     failure();

     Thread.sleep(8000);
     System.exit(0);
   }

}
