package dksh.sound;

import dksh.util.OS;
import dksh.util.win.Kernel32Native;

public class SystemSound {

   public final static char chrBell= '\u0007';
   public final static boolean useLib= OS.isWindows();

   public static void beep(){
     if(useLib) Kernel32Native.beep(800,200);
     else {
       System.out.print(chrBell);
       System.out.flush();
     }
   }

   public static void beep(boolean useLib){
     if(useLib) Kernel32Native.beep(800,200);
     else {
       System.out.print(chrBell);
       System.out.flush();
     }
   }

   public static void beep(final int freq,final int duration, boolean newThread){
     if(useLib){
       Thread thread= new Thread("System Beep - "+freq+"Hz "+duration+"ms") {
         public void run(){ Kernel32Native.beep(freq,duration); }
       };
       if(newThread) thread.start();
       else thread.run();
     }
     else beep();
   }

   public static void doubleBeep(){ doubleBeep(true); }
   public static void doubleBeep(boolean newThread){
     final int DUR= 100;
     Thread thread= new Thread("System Beep") {
       public void run(){
         try {
           beep();
           sleep(DUR);
           beep();
         }
         catch(Exception ex){}
       }
     };
     if(newThread) thread.start();
     else thread.run();
   }

   public static void upBeep(){
     final int FREQ=400;
     final int INC=100;
     final int MAX=1000;
     final int DUR= 100;
     if(useLib){
       Thread thread= new Thread("System Beep") {
         public void run(){
           try {
             for(int i=FREQ; i<=MAX; i+=INC) beep(i,DUR,false);
           }
           catch(Exception ex){}
         }
       };
       thread.start();
     }
     else beep();
   }

   public static void downBeep(){
     final int FREQ=1000;
     final int INC=100;
     final int MIN=400;
     final int DUR= 100;
     if(useLib){
       Thread thread= new Thread("System Beep") {
         public void run(){
           try {
             for(int i=FREQ; i>=MIN; i-=INC) beep(i,DUR,false);
           }
           catch(Exception ex){}
         }
       };
       thread.start();
     }
     else doubleBeep();
   }

   public static void okBeep(){ okBeep(true); }
   public static void okBeep(boolean newThread){
     final int DUR= 100;
     Thread thread= new Thread("System Beep") {
       public void run(){
         try {
           beep();
           sleep(DUR);
           beep();
           sleep(5*DUR);
           beep();
           sleep(DUR);
           beep();
         }
         catch(Exception ex){}
       }
     };
     if(newThread) thread.start();
     else thread.run();
   }

   public static void failBeep(){ failBeep(true); }
   public static void failBeep(boolean newThread){
     final int DUR= 100;
     Thread thread= new Thread("System Beep") {
       public void run(){
         try {
           if(useLib)
             for(int i=0;i<4;i++){
               beep(1000,DUR,false);
               sleep(DUR);
               beep(900,DUR,false);
               sleep(DUR);
             }
           else for(int i=0;i<7;i++){
             beep();
             sleep(DUR);
           }
         }
         catch(Exception ex){}
       }
     };
     if(newThread) thread.start();
     else thread.run();
   }

   public static void main(String[] args) throws InterruptedException {

     System.out.print("\nUp Beep...");
     upBeep();
     Thread.sleep(2000);

     System.out.print("\nDown Beep...");
     downBeep();
     Thread.sleep(2000);

   }

}
