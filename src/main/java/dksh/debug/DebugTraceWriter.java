/*
 * Collects TRACE-level jobs into the inherited logBuffer on a thread in the debug thread group,
 * and wakes threads waiting on that buffer once 40 jobs are queued.
 */
package dksh.debug;

import java.util.Date;

public class DebugTraceWriter extends DebugCSVWriter
{
    public DebugTraceWriter()
    {
        super(Debug.THREAD_GROUP, "Debug Trace Writer");
        this.WAIT_TIMEOUT=30000;
    }

    @Override
    public void write(DebugLogJob job)
    {
        if(null==Debug.logName) return;

        // Only TRACE jobs pass, and only while TRACE's ordinal does not exceed the item's log
        // level; nothing is buffered before Debug.logName is set.
        if(job.logLevel.ordinal()!=DebugLevel.TRACE.ordinal()||job.logLevel.ordinal()>job.logItem.getLogLevel()) return;
        if("".equals(job.logMessage)) return;
        try
        {
            synchronized(this.logBuffer)
            {
                this.logBuffer.add(job);
                // Reaching 40 queued jobs notifies waiters and returns before the thread name is
                // updated; below that, the name shows the current queue size.
                if(this.logBuffer.size()>=40)
                {
                    this.logBuffer.notifyAll();
                    return;
                }
            }

            this.setName(this.threadName+" - "+this.logBuffer.size());
        }
        catch (Exception e)
        {
            Debug.writeException(new Date(), e);
        }
    }
}
