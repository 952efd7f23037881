/*
 * Runs an external plate-recognition executable through a ShellService and turns its console reply
 * into a plate string. Each public recognize call is synchronized. It deletes the JPG files in the
 * working folder, copies its input images in under sequence numbers, then calls the private
 * recognize. That method launches the executable and polls in 50 ms steps until the shell callback
 * cmdExecuted sets finished or the timeout is used up. cmdExecuted cleans the reply into lpn and,
 * when a task is set, parses bracketed parameters into that task. The waiting flag links the two
 * sides, so a reply that arrives while no wait is open is dropped.
 */
package dksh.lpr.gx;

import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.fieldnet.FieldNetMessage;
import dksh.lpr.LPREngine;
import dksh.lpr.LPRTask;
import dksh.util.FileOperation;
import dksh.util.ShellListener;
import dksh.util.ShellService;
import dksh.util.StringTool;
import dksh.util.Watchable;

import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class CPDConsole implements ShellListener, LPREngine, Watchable
{
    /**
     * Folder and executable path can be overridden by system properties; otherwise the defaults
     * shown are used.
     */
    private static final File CPD_FOLDER = new File(System.getProperty("lpr.cpd.folder", "c:/cpd"));
    private static final String CPD_EXECUTE = System.getProperty("lpr.cpd.execute", "c:\\cpd\\cpd.exe");
    private static final Debug DEBUG = new Debug(DebugItem.UTIL, "LPR", "CPD");
    ShellService shell;
    /**
     * Written by cmdExecuted and read by recognize after finished turns true; null means no plate.
     */
    String lpn = null;
    /**
     * Null runs the executable without arguments, one element passes it as the single argument,
     * and more elements run the executable once per element.
     */
    String[] frame = null;
    boolean finished = true;
    /**
     * Sequence number of the next image copied into the folder; reset to 1 by clearImage.
     */
    int count = 1;
    LPRTask lastTask = null;
    /**
     * True only while recognize waits for the reply of a run the shell accepted, so a reply that
     * comes after its wait ended is not taken for a later run.
     */
    volatile boolean waiting = false;
    /**
     * Milliseconds. The wait polls timeout/50 + 1 times, so 10000 gives retry 200 and at most 201
     * sleeps of 50 ms.
     */
    int timeout = 10000;

    public CPDConsole()
    {
        try
        {
            this.shell = new ShellService("Shell Services - CPD", 10000);
            this.shell.addShellListener(this);
        }
        catch(Exception e)
        {
            // The shell stays null here. Later execute calls then throw, and the public recognize
            // methods catch that and return null.
            DEBUG.log(4, "Err", "Unable to start shell services");
        }
    }

    public CPDConsole(int timeout)
    {
        try
        {
            this.shell = new ShellService("Shell Services - CPD", timeout);
            this.shell.addShellListener(this);
            // Set only after the shell starts, so a failed start leaves the default of 10000.
            this.timeout = timeout;
        }
        catch(Exception e)
        {
            DEBUG.log(4, "Err", "Unable to start shell services");
        }
    }
    
    /**
     * Resets numbering and deletes every file whose path ends in .jpg, in any case. If the folder
     * is missing, listFiles returns null and the loop throws to the caller.
     */
    protected void clearImage()
    {
        this.count = 1;
        File[] files = CPD_FOLDER.listFiles();
        for(File file : files)
        {
            if(file.getAbsolutePath().toUpperCase().endsWith(".JPG"))
            {
                try
                {
                    file.delete();
                }
                catch(Exception e){}
            }
        }
    }
    
    /**
     * Only counts 1 to 99 are copied, and any further image is skipped silently. The count is
     * adjusted to two characters to form the file name.
     */
    protected void addImage(File image) throws IOException
    {
        if(this.count < 100)
        {
            File desc = new File(CPD_FOLDER, StringTool.adjustLength("" + count, 2, "head", "0") + ".jpg");
            FileOperation.copyFile(image, desc);
            count++;
        }
    }

    protected String recognize()
    {
        // Cleared before launching, so a result left over from an earlier run cannot be returned.
        this.lpn = null;
        this.finished = false;
        if(null == this.frame)
        {
            // execute's return value opens the wait. If the shell does not accept the command, the
            // loop is skipped and lpn stays null.
            this.waiting = this.shell.execute(CPD_EXECUTE);
            int retry = this.timeout / 50;
            while(this.waiting && !this.finished && retry>=0)
            {
                try
                {
                    Thread.sleep(50);
                }
                catch(Exception e){}
                retry--;
            }
            this.waiting = false;
            // A full wait leaves retry at -1, which is logged. A rejected command leaves retry at
            // its starting value and is not logged.
            if(retry <= 0)
            {
                DEBUG.log(4, "Err", "Recognize timeout");
            }
            return this.lpn;
        }
        else if(this.frame.length <= 1)
        {
            this.waiting = this.shell.execute(CPD_EXECUTE + " " + this.frame[0]);
            int retry = this.timeout / 50;
            while(this.waiting && !this.finished && retry>=0)
            {
                try
                {
                    Thread.sleep(50);
                }
                catch(Exception e){}
                retry--;
            }
            this.waiting = false;
            if(retry <= 0)
            {
                DEBUG.log(4, "Err", "Recognize timeout");
            }
            return this.lpn;
        }
        else
        {
            // Results of all frames are joined with the field separator. A frame with no plate
            // contributes an empty string so positions still line up: frames a, b, c with b
            // failing give "P1" + sep + "" + sep + "P3".
            String groupedLpn = null;
            for(int i=0; i<this.frame.length; i++)
            {
                this.waiting = this.shell.execute(CPD_EXECUTE + " " + this.frame[i]);
                int retry = this.timeout / 50;
                while(this.waiting && !this.finished && retry>=0)
                {
                    try
                    {
                        Thread.sleep(50);
                    }
                    catch(Exception e){}
                    retry--;
                }
                this.waiting = false;
                if(retry <= 0)
                {
                    DEBUG.log(4, "Err", "Recognize timeout");
                }
                
                if(null == this.lpn){this.lpn = "";}
                
                if(null == groupedLpn)
                {
                    groupedLpn = this.lpn;
                }
                else
                {
                    groupedLpn += FieldNetMessage.FIELD_SEPARATOR + this.lpn;
                }
                
                // Reset before the next frame so its wait is not ended at once by this frame's
                // finished flag.
                this.lpn = null;
                this.finished = false;
                
                try
                {
                    Thread.sleep(5);
                }
                catch(Exception e){}
            }
            return groupedLpn;
        }
    }
    
    /**
     * Synchronized because all calls share the folder, count, lpn and flags. Clearing lastTask
     * keeps cmdExecuted from parsing parameters.
     */
    @Override
    public synchronized String recognize(ArrayList<File> images)
    {
        try
        {
            this.clearImage();
            this.lastTask = null;
            this.frame = null;
            for(File image : images)
            {
                this.addImage(image);
            }
            // Any exception, such as a failed copy or a missing folder, is caught below and yields
            // null.
            return this.recognize();
        }
        catch(Exception e)
        {
            return null;
        }
    }

    @Override
    public synchronized String recognize(File[] images)
    {
        try
        {
            this.clearImage();
            this.lastTask = null;
            this.frame = null;
            for(File image : images)
            {
                this.addImage(image);
            }
            return this.recognize();
        }
        catch(Exception e)
        {
            return null;
        }
    }

    @Override
    public synchronized String recognize(File image)
    {
        try
        {
            this.clearImage();
            this.lastTask = null;
            this.frame = null;
            this.addImage(image);
            return this.recognize();
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /**
     * Keeping the task lets cmdExecuted store confidence, time used and plate corners in it; the
     * task's frame becomes the single argument.
     */
    @Override
    public synchronized String recognize(LPRTask task)
    {
        try
        {
            this.clearImage();
            this.lastTask = task;
            this.frame = new String[]{task.getFrame()};
            this.addImage(task.getPhoto());
            return this.recognize();
        }
        catch(Exception e)
        {
            return null;
        }
    }

    @Override
    public void cmdExecuted(String time, String command, String message)
    {
        DEBUG.log(9, "Rx", this.lpn);
        // The waiting check keeps a late reply from overwriting lpn for a later run.
        if(!this.waiting)
        {
            // Reply of a run whose wait already ended, or that the shell did not accept.
            return;
        }
        
        // Strips CR, LF and '?', then dots, then trailing commas, so "AB123.,,\r\n" becomes
        // "AB123".
        this.lpn = message.replaceAll("\r","").replaceAll("\n","").replaceAll("\\?","");
        this.lpn = lpn.replaceAll("\\.", "");
        while(lpn.endsWith(","))
        {
            lpn = lpn.substring(0, lpn.length()-1);
        }
        // Output may end with "[key:value;...]" holding confidence, time used and plate corners
        int index = lpn.indexOf("[");
        // Text before the first '[' is the plate; text after it, with every ']' removed, is the
        // parameter list. "AB123[con:90;x1:-3]" gives lpn "AB123" and para "con:90;x1:-3".
        if(index != -1)
        {
            String para = lpn.substring(index + 1);
            para = para.replaceAll("]", "");
            lpn = lpn.substring(0, index);
            // The bracketed part is cut from the plate even when no task is set, but it is only
            // parsed for a task.
            if(null != this.lastTask)
            {
                DEBUG.log(8, "Rx", "Para:" + para);
                String params[] = para.split(";");
                // Eight corner coordinates in x1,y1 … x4,y4 order. Missing ones stay -1, and
                // parsed negatives are clamped to 0, so x1:-3 gives 0.
                int points[] = new int[]{ -1, -1, -1, -1, -1, -1, -1, -1 };
                for(String param : params)
                {
                    try
                    {
                        if(param.startsWith("con:"))
                        {
                            this.lastTask.confidence = Integer.parseInt(param.substring(param.indexOf(":")+1));
                        }
                        else if(param.startsWith("time:"))
                        {
                            this.lastTask.timeUsed = Integer.parseInt(param.substring(param.indexOf(":")+1));
                        }
                        else if(param.startsWith("x1:"))
                        {
                            points[0] = Integer.parseInt(param.substring(param.indexOf(":")+1));
                            if(points[0] < 0){points[0] = 0;}
                        }
                        else if(param.startsWith("y1:"))
                        {
                            points[1] = Integer.parseInt(param.substring(param.indexOf(":")+1));
                            if(points[1] < 0){points[1] = 0;}
                        }
                        else if(param.startsWith("x2:"))
                        {
                            points[2] = Integer.parseInt(param.substring(param.indexOf(":")+1));
                            if(points[2] < 0){points[2] = 0;}
                        }
                        else if(param.startsWith("y2:"))
                        {
                            points[3] = Integer.parseInt(param.substring(param.indexOf(":")+1));
                            if(points[3] < 0){points[3] = 0;}
                        }
                        else if(param.startsWith("x3:"))
                        {
                            points[4] = Integer.parseInt(param.substring(param.indexOf(":")+1));
                            if(points[4] < 0){points[4] = 0;}
                        }
                        else if(param.startsWith("y3:"))
                        {
                            points[5] = Integer.parseInt(param.substring(param.indexOf(":")+1));
                            if(points[5] < 0){points[5] = 0;}
                        }
                        else if(param.startsWith("x4:"))
                        {
                            points[6] = Integer.parseInt(param.substring(param.indexOf(":")+1));
                            if(points[6] < 0){points[6] = 0;}
                        }
                        else if(param.startsWith("y4:"))
                        {
                            points[7] = Integer.parseInt(param.substring(param.indexOf(":")+1));
                            if(points[7] < 0){points[7] = 0;}
                        }
                    }
                    catch(Exception e){DEBUG.log(4, "Err", e);}
                }
                // Four corner points are added in order whenever a task is set, including corners
                // still at -1.
                this.lastTask.addPoints(new Point(points[0], points[1]));
                this.lastTask.addPoints(new Point(points[2], points[3]));
                this.lastTask.addPoints(new Point(points[4], points[5]));
                this.lastTask.addPoints(new Point(points[6], points[7]));
            }
        }
        // An empty plate becomes null, so callers see the same value as for no reply.
        if("".equals(this.lpn))
        {
            this.lpn = null;
        }
        // Set after lpn is final, because the polling loop returns lpn as soon as it sees
        // finished.
        this.finished = true;
    }

    @Override
    public String getGroup()
    {
        return "LPR";
    }

    @Override
    public boolean isWatchEnded()
    {
        // Always false, so watching never ends on this object's side.
        return false;
    }

    @Override
    public int replyRefreshRate()
    {
        return 1000;
    }
}
