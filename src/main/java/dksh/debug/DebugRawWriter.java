package dksh.debug;

import java.util.Date;

/**
 * Same batching as the CSV writer, but it takes only RAW-level jobs, waits up to 60 s, and wakes
 * at 80 queued jobs.
 */
public class DebugRawWriter extends DebugCSVWriter
{

	public DebugRawWriter()
	{
		super(Debug.THREAD_GROUP, "Debug Raw Writer");
		// Set after super() has already started the thread.
		this.WAIT_TIMEOUT = 60000;
	}


	@Override
	public void write(final DebugLogJob job)
	{
		if(null == Debug.logName)
		{
			return;
		}

		// if message's level order is deeper than system's log level, just ignore it
		if(job.logLevel.ordinal() != DebugLevel.RAW.ordinal() || job.logLevel.ordinal() > job.logItem.getLogLevel())
		{
			return;
		}

		// if message empty, just ignore it
		else if("".equals(job.logMessage))
		{
			return;
		}

		try
		{
			synchronized(this.logBuffer)
			{
				this.logBuffer.add(job);
				if(this.logBuffer.size() >= 80)
				{
					this.logBuffer.notifyAll();
				}
				else
				{
					this.setName(this.threadName + " - " + Integer.toString(this.logBuffer.size()));
					return;
				}
			}
		}
		catch(final Exception e)
		{
			Debug.writeException(new Date(), e);
		}
	}


}
