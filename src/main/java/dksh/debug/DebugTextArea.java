/*
 * Shows debug log messages in a read-only, white-on-black text area that is fed through a shared
 * StringBuffer. write() filters each DebugLogJob, formats it as one line and appends it to the
 * buffer under the buffer's lock, then notifies. A minimum-priority background thread wakes on
 * that notify or after 100 ms, drains everything buffered and passes it to append(), which trims
 * the text to lengthLimit and can follow the latest line. Disabling the component stops that
 * thread and unregisters the writer, and a right-click popup offers clearing the text.
 */
package dksh.debug;

import dksh.sound.SystemSound;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.border.LineBorder;

public class DebugTextArea extends JTextArea implements DebugMessageWriter, MouseListener
{
    /**
     * Maximum number of characters kept in the area; any negative value, such as the -1 passed by
     * the shorter constructors, means no limit.
     */
    final int lengthLimit;
    final boolean autoScrollLatestLine;
    /**
     * Handoff buffer between write() callers and the printer thread; every access is synchronized
     * on it, and it is also the wait/notify monitor.
     */
    final StringBuffer sbuf;
    final Thread readThread;

    /**
     * When not null, only jobs whose logItem is this exact instance are shown; null shows jobs of
     * every item.
     */
    final DebugItem item;
    
    boolean failBeepOnException=false;
    
    public DebugTextArea(boolean autoScrollLatestLine)
    {
        this(null, autoScrollLatestLine,-1,new StringBuffer(""));
    }

    public DebugTextArea(boolean autoScrollLatestLine, int lengthLimit, StringBuffer sbuf)
    {
        this(null, autoScrollLatestLine, lengthLimit, sbuf);
    }
    
    public DebugTextArea(DebugItem item, boolean autoScrollLatestLine)
    {
        this(item, autoScrollLatestLine,-1,new StringBuffer(""));
    }

    public DebugTextArea(DebugItem item, boolean autoScrollLatestLine, int lengthLimit, StringBuffer sbuf)
    {
        super();
        this.item=item;

        this.autoScrollLatestLine=autoScrollLatestLine;
        this.lengthLimit=lengthLimit;
        this.sbuf=sbuf;

        this.setEditable(false);
        this.setOpaque(true);
        this.setForeground(Color.WHITE);
        this.setBackground(Color.BLACK);

        this.setBorder(new LineBorder(Color.BLACK));
        this.setFont(new Font("DialogInput", Font.PLAIN, 12));
        this.addMouseListener(this);

        this.readThread=new Thread(Debug.THREAD_GROUP, "Debug Text Printer")
        {
            @Override
            public void run()
            {
                this.setPriority(Thread.MIN_PRIORITY);

                try
                {
                    // The loop runs only while the component is enabled, so setEnabled(false)
                    // together with its notify lets the thread end after the current pass.
                    while(DebugTextArea.this.isEnabled())
                    {
                        synchronized(sbuf)
                        {
                            // Waiting releases the lock so write() can add text; the 100 ms
                            // timeout rechecks isEnabled even when no notify comes.
                            sbuf.wait(100);

                            int length=sbuf.length();
                            if(length>0)
                            {
                                // Copying and deleting inside one locked block means text written
                                // meanwhile waits for the next pass instead of being lost or shown
                                // twice.
                                String str=sbuf.substring(0, length);
                                sbuf.delete(0, length);
                                DebugTextArea.this.append(str);
                            }
                        }
                        Thread.yield();
                    }
                }
                catch (Exception e)
                {
                    Debug.setLog(DebugItem.UTIL,e);
                }
            }
        };
        this.readThread.start();
        Debug.addDebugWriter(this);
    }

    @Override
    public void setEnabled(boolean enable)
    {
        super.setEnabled(enable);

        // The order matters: the notify wakes the printer so it sees the disabled state,
        // unregistering stops new jobs, and interrupt makes a pending wait throw so the catch ends
        // the thread; join waits at most one second.
        if(!enable)
        {
            synchronized(this.sbuf)
            {
                this.sbuf.notifyAll();
            }

            Debug.removeDebugWriter(this);

            this.readThread.interrupt();
            try
            {
                this.readThread.join(1000);
            }
            catch (Exception e) {}
        }
    }

    public void setBeepOnException(boolean enable)
    {
        this.failBeepOnException=enable;
    }
    
    public boolean isBeepOnException()
    {
        return this.failBeepOnException;
    }
    
    @Override
    public void append(String text)
    {
        // Example with a limit of 100: 90 shown characters plus 20 new ones exceed it, so the
        // first 10 are cut and 80 old plus 20 new characters remain.
        if(this.lengthLimit>=0)
        {
            if(text.length()>this.lengthLimit)
            {
                // failsafe clean reload if larger than the limit.
                this.setText(text);
            }
            else if(this.getText().length()+text.length()>this.lengthLimit)
            {
                // keep only the tail that still fits together with the new text
                this.setText(this.getText().substring(this.getText().length()+text.length()-this.lengthLimit)+text);
            }
            else
            {
                super.append(text);
            }
        }
        else
        {
            super.append(text);
        }

        // Moving the caret to the end makes an enclosing scroll pane follow the newest line; any
        // exception from it is ignored.
        if(!this.autoScrollLatestLine) return;
        try
        {
            this.setCaretPosition(this.getText().length());
        }
        catch (Exception e) {}
    }

    @Override
    public void mouseEntered(MouseEvent me) {}

    @Override
    public void mouseExited(MouseEvent me) {}

    @Override
    public void mousePressed(MouseEvent me)
    {
        // Button 3 is normally the right mouse button; a new one-item popup is built on every
        // press, and its Clear action empties the visible text but not the pending buffer.
        if(MouseEvent.BUTTON3==me.getButton())
        {
            JMenuItem popupClear=new JMenuItem("Clear");
            popupClear.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent ae)
                {
                    DebugTextArea.this.setText("");
                }
            });
            JPopupMenu textPopup=new JPopupMenu();
            textPopup.add(popupClear);
            textPopup.show(this, me.getX(), me.getY());
        }
    }

    @Override
    public void mouseReleased(MouseEvent me) {}

    @Override
    public void mouseClicked(MouseEvent me) {}

    @Override
    public void write(DebugLogJob job)
    {
        // match to the same reference instance
        if(null!=this.item&&this.item!=job.logItem) return;

        // A job is dropped when its level's ordinal exceeds its item's show level, so raising that
        // show level lets more levels through.
        if(job.logLevel.ordinal()>job.logItem.getShowLevel()) return;
        
        // A failure beep sounds only for jobs carrying an exception, and only while
        // setBeepOnException(true) is in effect.
        if(null!=job.logException&&this.isBeepOnException()) SystemSound.failBeep();

        synchronized(this.sbuf)
        {
            // Each line gets the level's flag and a space as prefix, or two spaces when the flag
            // is null or empty, and ends with CR LF; notifyAll then wakes the printer thread at
            // once.
            if(null != job.logLevel.getFlag() && job.logLevel.getFlag().length() > 0) {
                this.sbuf.append(job.logLevel.getFlag() + " " + job.logMessage + "\r\n");
            }
            else {
                this.sbuf.append("  " + job.logMessage + "\r\n");
            }
            this.sbuf.notifyAll();
        }
    }
}
