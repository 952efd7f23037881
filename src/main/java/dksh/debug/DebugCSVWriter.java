package dksh.debug;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;

/**
 * Background writer thread. Callers queue jobs, and this thread appends them as CSV rows in
 * batches, one target file per pass.
 */
public class DebugCSVWriter extends Thread implements DebugMessageWriter, DebugFlushableWriter
{

	protected int WAIT_TIMEOUT = 10000;
	protected static final String COLUMNS = "\"Time\",\"Debug Item\",\"Main Process\",\"Sub Process\",\"Flag\",\"Message\",\"Class\",\"Method\",\"Line\",\"Thread\"\r\n";

	protected final ArrayList<DebugLogJob> logBuffer = new ArrayList<DebugLogJob>();
	protected File logFile;
	protected final StringBuffer sbuf = new StringBuffer("");
	protected final String threadName;



	protected DebugCSVWriter(final ThreadGroup group, final String threadName)
	{
		super(group, threadName);
		this.threadName = threadName;
		this.setPriority(Thread.MIN_PRIORITY);
		// The thread starts here, before any subclass constructor body runs, so a field a subclass
		// sets afterwards (such as WAIT_TIMEOUT) may not apply to the first wait.
		this.start();
	}

	public DebugCSVWriter()
	{
		this(Debug.THREAD_GROUP, "Debug CSV Writer");
	}




	@Override
	public void flush()
	{
		synchronized(logBuffer)
		{
			if(logBuffer.size() > 0)
			{
				logBuffer.notifyAll();
			}
		}
	}




	@Override
	public void write(final DebugLogJob job)
	{
		if(null == Debug.logName)
		{
			return;
		}

		// if message's level order is deeper than system's log level, just ignore it
		if(job.logLevel.ordinal() > DebugLevel.DETAIL.ordinal() || job.logLevel.ordinal() > job.logItem.getLogLevel())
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
				// Fewer than 20 queued jobs wake the thread only through flush() or the wait
				// timeout. Meanwhile the thread name shows the queue size.
				if(this.logBuffer.size() >= 20)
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




	@Override
	public void run()
	{
		RandomAccessFile raf = null;
		while(true)
		{
			try
			{
				try
				{
					DebugLogJob job;
					/** get messages */
					synchronized(this.logBuffer)
					{
						// if no messages, wait..
						if(this.logBuffer.size() == 0)
						{
							this.setName(this.threadName + " - " + Integer.toString(this.logBuffer.size()));
							try
							{
								// Returns on 20 queued jobs, on flush(), or after WAIT_TIMEOUT ms,
								// whichever comes first.
								this.logBuffer.wait(this.WAIT_TIMEOUT);
							}
							catch(final InterruptedException e)
							{
							}
						}
						this.setName(this.threadName + " - " + Integer.toString(this.logBuffer.size()));

						/** write messages to log file */
						while(this.logBuffer.size() > 0)
						{
							job = this.logBuffer.get(0);
							// no log file process
							if(null == this.logFile)
							{
								// The first queued job picks the file for this whole pass.
								this.logFile = job.getFile();

								// if files not exists, create it
								if(!this.logFile.exists())
								{
									this.logFile.getParentFile().mkdirs();
									this.logFile.createNewFile();

									raf = new RandomAccessFile(this.logFile, "rw");

									// write column before writing something
									raf.writeBytes(new String(COLUMNS.getBytes("UTF8"), "ISO8859_1"));
								}

								// else use previous log file
								else
								{
									raf = new RandomAccessFile(this.logFile, "rw");
								}
							}

							// stop when the message belongs to another log file
							else
							{
								if(!this.logFile.equals(job.getFile()))
								{
									// Jobs for other files stay queued in order and start the next
									// pass.
									break;
								}
							}

							// write message
							this.sbuf.append(job.toString() + "\r\n");

							// remove written message
							this.logBuffer.remove(0);
						}
					}

					/** save messages on this file */
					// clear reference
					job = null;

					// update buffer to file
					if(this.sbuf.length() > 0)
					{
						// Appends after the existing content.
						raf.seek(raf.length());
						raf.writeBytes(new String(this.sbuf.toString().getBytes("UTF8"), "ISO8859_1"));

						// clear memory
						this.sbuf.delete(0, this.sbuf.length());
					}
				}
				catch(final Exception e)
				{
					// After a failure the thread pauses before the next pass. Text already moved
					// into sbuf stays there and goes out with a later pass.
					try
					{
						sleep(this.WAIT_TIMEOUT);
					}
					catch(final InterruptedException e1)
					{
					}
				}

				finally
				{
					// Cleared after every pass so the next batch picks its file again from its
					// first job. This follows size rollover and date changes.
					this.logFile = null;

					if(null != raf)
					{
						// close file
						raf.close();
						raf = null;
					}
				}
			}
			catch(final Throwable t)
			{
				Debug.writeException(new Date(), t);
			}

			this.yield();
		}
	}



}
