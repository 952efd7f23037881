package dksh.guitool;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JLabel;

/**
 * A JLabel showing the current time in the given format, updated every second
 */
public class JClockLabel extends JLabel {
  private final SimpleDateFormat format;
  private Timer timer;

  public JClockLabel(String timeFormat)
  {
    super(timeFormat);
    format = new SimpleDateFormat(timeFormat);
    // Timer threads call format() later; SimpleDateFormat is not thread-safe, so only the timer
    // task should use it.
    format.setCalendar(Calendar.getInstance());
    start();
  }

  public void start() {
    setEnabled(true);
    // A new Timer is made on every call; calling start twice leaves the first one running, since
    // stop cancels only the latest.
    timer = new Timer();
    //create a clock which updates itself every 1000 millis
    timer.schedule(new ClockUpdatingTimer(), System.currentTimeMillis() % 1000, 1000);
  }

  public void stop() {
    setEnabled(false);
    timer.cancel();
  }

  /**
   * this timer checks if the new date string different from the old date string
   * , and sets the one to new when necessary
   */
  public class ClockUpdatingTimer extends TimerTask {
    @Override
    public void run() {
      // setText runs on the timer thread, not the Swing event thread.
      try {
        //current date in the label's format
        String date = format.format(new Date());
        //if the text is different than before
        if (!getText().equals(date)) {
          //update its text
          setText(date);
        }
      } catch (Exception e) {
        e.printStackTrace();
        // Any failure stops this task for good; the label then stops updating.
        this.cancel();
      }
    }
  }

}
