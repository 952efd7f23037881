/*
 * Provides a label that shows the current time, using its text as a SimpleDateFormat pattern. A
 * TimerTask scheduled on the layout's tasks reformats the time every 1000 ms and repaints the
 * top-level window. refreshText is empty, so layout refreshes never overwrite the time. Cloning
 * and XML reuse the label's fields.
 */
package dksh.screen;

import dksh.guitool.AlphaColorChooser;
import dksh.guitool.JFontChooser;
import dksh.util.Xml;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimerTask;

@SuppressWarnings("serial")
public class ScreenClock extends ScreenLabel implements ScreenObject {

	SimpleDateFormat format;
	ClockUpdatingTimer timer;
	public ScreenClock(ScreenLayout layout, String labelName, String text,
			ScreenRectangle rect, boolean withAction) {
		super(layout, labelName, text, rect, withAction);
		setDateFormat();
		timer = new ClockUpdatingTimer();
		// The first delay is the current millisecond within the second plus one, between 1 and
		// 1000; for example, 250 gives 251.
		layout.tasks.schedule(timer, System.currentTimeMillis()%1000+1, 1000);
	}

	/**
	 * Must be called again after text changes, since the pattern is copied in here. The English
	 * locale fixes the month and day names, and an invalid pattern makes SimpleDateFormat throw.
	 */
	public void setDateFormat() {
		format = new SimpleDateFormat(this.text, Locale.ENGLISH);
		format.setCalendar(Calendar.getInstance());
	}
	@Override
public ScreenClock clone() {
		ScreenClock newobject = new ScreenClock(layout, this.objectName, this.text,
				new ScreenRectangle(this.getBounds()), this.withAction);
		newobject.setFontFormat(this.defaultFont, this.getForeground(), this.getHorizontalAlignment(), this.getVerticalAlignment());
		newobject.setColor(this.getBackground());
		newobject.setOpaque(this.isOpaque());
		return newobject;
	}

	@Override
public void refreshText() {		}

	@Override
	public String getXmlString() {
		String line = "\r\n\t\t\t\t\t";
		String xmlData = line;
		xmlData += Xml.add("Clock", "Type") + line;
		xmlData += Xml.add(this.objectName, "Title") + line;
		xmlData += Xml.add(new ScreenRectangle(this.getBounds()).toXmlString(), "PosSize") + line;
		xmlData += Xml.add(this.text, "Text") + line;
		xmlData += Xml.add(this.withAction + "", "Action") + line;
		xmlData += Xml.add(AlphaColorChooser.toXmlString(this.getBackground(), this.isOpaque()), "Color") + line;
		xmlData += Xml.add(JFontChooser.toXmlString(this.defaultFont), "Font") + line;
		xmlData += Xml.add(AlphaColorChooser.toXmlString(this.getForeground()), "FontColor") + line;
		xmlData += Xml.add(this.getHorizontalAlignment() +"", "H_Align") + line;
		xmlData += Xml.add(this.getVerticalAlignment() +"", "V_Align") + "\r\n\t\t\t\t";
		return xmlData;
	}

	/**
	 * Periodically updates the displayed time.
	 */
	protected class ClockUpdatingTimer extends TimerTask {
		@Override
public void run() {
		  try {
			// While the clock is hidden, its text goes stale until it is shown again.
			if (!ScreenClock.this.isVisible()) return; // Don't work when the clock is hidden.
			String date = format.format(new Date());
			// Sets the text only when it differs from the displayed time, except that an empty
			// result is always set.
			if ("".equals(date) || !(ScreenClock.this.getText().equals(date))) {
			  ScreenClock.this.setText(date);
			}
			ScreenClock.this.validate();
			if (null != ScreenClock.this.getTopLevelAncestor())
			  ScreenClock.this.getTopLevelAncestor().repaint();
		  } catch (Exception e) {
			// Failures are only printed and the task stays scheduled, unlike the indicator's task.
			e.printStackTrace();
		  }
		}
	  }
}
