/*
 * Implements a radio button on a ScreenLayout whose selected state mirrors the layout's refreshed
 * value for its text. This happens both on refreshText and from a timer task that runs every 1000
 * ms. Font methods are no-ops, and cloning schedules an extra task for the new instance.
 */
package dksh.screen;

import dksh.util.Xml;

import java.awt.Color;
import java.awt.Font;
import java.util.TimerTask;

import javax.swing.JRadioButton;

@SuppressWarnings("serial")
public class ScreenIndicator extends JRadioButton implements ScreenObject {

  ScreenLayout layout;
  public String objectName;
  public String text;
  public boolean withAction;

  public ScreenIndicator(ScreenLayout layout, String objectName, String text,
      ScreenRectangle rect, boolean withAction) {
    super();
    this.layout = layout;
    this.text = text;
    this.objectName = objectName;
    this.withAction = withAction;

    this.setFont(this.layout.defaultFont);

    this.setFocusable(false);

    this.setOpaque(false);
    this.setBounds(rect);
    if (withAction) {
      addMouseListener(this.layout);
    }
    // Every instance, clones included, schedules its own task, with a first delay of 10 and a
    // period of 1000.
    layout.tasks.schedule(new StateUpdatingTimer(), 10, 1000);
  }
  @Override
public boolean isDoubleBuffered(){return true;}

  protected void refreshState() {
    // While the button is hidden, the last state is kept.
    if (null != layout && isVisible()) {
      // Matched case-insensitively: "TRUE" selects, while "yes" or any other value deselects.
      String state = layout.refreshText(this, text).toLowerCase();
      if ("true".equals(state)) {
        setSelected(true);
      } else {
        setSelected(false);
      }
    }
  }

  @Override
public void setFontFormat(Font font, Color fontColor,int horAlign, int vertAlign) {
  }

  @Override
public void setFontSize(int tempSize) {
  }

  @Override
public void refreshText() {
    refreshState();
  }

  @Override
public String getObjectName() {
    return objectName;
  }

  @Override
public boolean withAction() {
    return withAction;
  }

  @Override
public ScreenIndicator clone() {
    ScreenIndicator newobject = new ScreenIndicator(layout, this.objectName, this.text,
        new ScreenRectangle(this.getBounds()), this.withAction);
    return newobject;
  }

  @Override
public String getXmlString() {
    String line = "\r\n\t\t\t\t\t";
    String xmlData = line;
    xmlData += Xml.add("Indicator", "Type") + line;
    xmlData += Xml.add(this.objectName, "Title") + line;
    xmlData += Xml.add(new ScreenRectangle(this.getBounds()).toXmlString(), "PosSize") + line;
    xmlData += Xml.add(this.text, "Text") + line;
    xmlData += Xml.add(this.withAction + "", "Action") + "\r\n\t\t\t\t";
    return xmlData;
  }

  /**
   * Periodically refreshes the selection state; unschedules itself on failure.
   */
  protected class StateUpdatingTimer extends TimerTask {
    @Override
    public void run() {
      try {
        // Runs the same refresh that refreshText triggers, so both paths share the visibility
        // check.
        refreshState();
      } catch (Exception e) {
        e.printStackTrace();
        layout.tasks.removeTask(this);
      }
    }
  }

}
