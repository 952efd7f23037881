/*
 * Captures one debug message as a record of final fields: the time, item, level, two process
 * names, the message text, the calling stack frame and the name of the creating thread. Each
 * constructor picks the target log file up front from the time, Debug.logName and the level's
 * extension and size limit. The CSV writers group buffered jobs by getFile and append each run of
 * same-file jobs to that file. toString renders the record as one CSV line whose column count
 * matches the writer's header.
 */
package dksh.debug;

import java.io.File;
import java.util.Date;

public class DebugLogJob
{

	/**
	 * A regex alternation of CR, LF, tab and NUL; removing these from the message and the thread
	 * name keeps each record on a single CSV line.
	 */
	private static final String CHARACTER_IGNORE = "\r|\n|\t|\0";
	private static final String CHARACTER_TO_REPLACE_1 = "\"";
	/**
	 * Double quotes in the message become two single quotes, so they cannot close the quoted CSV
	 * field early.
	 */
	private static final String CHARACTER_REPLACED_1 = "''";

	public final File logFile;
	public final Date logTime;
	public final DebugItem logItem;
	public final DebugLevel logLevel;
	public final String mainProcess;
	public final String subProcess;
	public final String logMessage;
	public final StackTraceElement ste;
	public final String logThread;
	public final Throwable logException;



	/**
	 * Takes an explicit timestamp. The three constructors share the same file, process, thread and
	 * message logic and differ only in where the time and level come from.
	 */
	public DebugLogJob(final Date time, final DebugItem item, final int level, final String main, final String sub, final Object message, final StackTraceElement ele)
	{
		this.logTime = time;
		this.logItem = item;
		// Only indexes 0 to values().length - 1 map to a level; any other int, such as -1, falls
		// back to DEVELOPMENT.
		if(level >= 0 && level < DebugLevel.values().length)
		{
			this.logLevel = DebugLevel.values()[level];
		}
		else
		{
			this.logLevel = DebugLevel.DEVELOPMENT;
		}

		File targetLogFile;
		// The name is the formatted date, an underscore, Debug.logName and the level's extension.
		// If that file already holds at least the level's maximum size, the loop tries _1, _2 and
		// so on and keeps the first name that is missing or still under the limit. For example,
		// when the base file and _1 are both full and _2 is absent, the job targets the _2 name.
		targetLogFile = new File(Debug.logFolder, Debug.logDate.format(this.logTime) + "_" + Debug.logName + this.logLevel.getExtension());
		// if file size is overflow, find new log file
		if(targetLogFile.exists() && targetLogFile.length() >= this.logLevel.getMaxFileSize())
		{
			for(int i = 1; i < Integer.MAX_VALUE; i++)
			{
				targetLogFile = new File(Debug.logFolder, Debug.logDate.format(this.logTime) + "_" + Debug.logName + "_" + i + this.logLevel.getExtension());
				if(!targetLogFile.exists() || targetLogFile.length() < this.logLevel.getMaxFileSize())
				{
					break;
				}
			}
		}
		// The file is fixed when the job is created, so jobs queued before and after a roll-over
		// can point at different files.
		this.logFile = targetLogFile;

		// Null process names become empty strings, so toString never prints null inside the quoted
		// fields.
		if(null == main)
		{
			this.mainProcess = "";
		}
		else
		{
			this.mainProcess = main;
		}

		if(null == sub)
		{
			this.subProcess = "";
		}
		else
		{
			this.subProcess = sub;
		}

		// Records the name of the thread that builds the job, which is the logging caller, not the
		// writer thread that later prints it.
		this.logThread = Thread.currentThread().getName().replaceAll(CHARACTER_IGNORE, "");

		this.ste = ele;

		// A null message is logged as the caller's class.method:line followed by " - null", which
		// needs ele to be non-null.
		if(null == message)
		{
			this.logMessage = Debug.getStackClass(this.ste) + "." + this.ste.getMethodName() + ":" + this.ste.getLineNumber() + " - null";
			this.logException = null;
		}

		else if(message instanceof Throwable)
		{
			this.logException = (Throwable) message;
			// A NullPointerException is reported only by the location of its top frame, without
			// message text. Other throwables get that location, or the caller's frame when the
			// trace is empty, followed by the stripped localized message or "null".
			if(this.logException instanceof NullPointerException)
			{
				if(null != this.logException.getStackTrace() && this.logException.getStackTrace().length >= 1)
				{
					this.logMessage = "NullPointerException occurs at " + Debug.getStackClass(this.logException.getStackTrace()[0]) + "." + this.logException.getStackTrace()[0].getMethodName() + ":" + this.logException.getStackTrace()[0].getLineNumber();
				}
				else
				{
					this.logMessage = "NullPointerException occurs";
				}
			}
			else
			{
				if(null != this.logException.getStackTrace() && this.logException.getStackTrace().length >= 1)
				{
					this.logMessage = Debug.getStackClass(this.logException.getStackTrace()[0]) + "." + this.logException.getStackTrace()[0].getMethodName() + ":" + this.logException.getStackTrace()[0].getLineNumber() + " - " + (null == this.logException.getLocalizedMessage() ? "null" : this.logException.getLocalizedMessage().replaceAll(CHARACTER_IGNORE, ""));
				}
				else
				{
					this.logMessage = Debug.getStackClass(this.ste) + "." + this.ste.getMethodName() + ":" + this.ste.getLineNumber() + " - " + (null == this.logException.getLocalizedMessage() ? "null" : this.logException.getLocalizedMessage().replaceAll(CHARACTER_IGNORE, ""));
				}
			}
		}

		else
		{
			// Any other object is logged through its toString, with the control characters
			// removed.
			this.logMessage = message.toString().replaceAll(CHARACTER_IGNORE, "");
			this.logException = null;
		}
	}

	/**
	 * Works like the first constructor but stamps the current time.
	 */
	public DebugLogJob(final DebugItem item, final int level, final String main, final String sub, final Object message, final StackTraceElement ele)
	{
		this.logTime = new Date();
		this.logItem = item;
		if(level >= 0 && level < DebugLevel.values().length)
		{
			this.logLevel = DebugLevel.values()[level];
		}
		else
		{
			this.logLevel = DebugLevel.DEVELOPMENT;
		}

		File targetLogFile;
		targetLogFile = new File(Debug.logFolder, Debug.logDate.format(this.logTime) + "_" + Debug.logName + this.logLevel.getExtension());
		// if file size is overflow, find new log file
		if(targetLogFile.exists() && targetLogFile.length() >= this.logLevel.getMaxFileSize())
		{
			for(int i = 1; i < Integer.MAX_VALUE; i++)
			{
				targetLogFile = new File(Debug.logFolder, Debug.logDate.format(this.logTime) + "_" + Debug.logName + "_" + i + this.logLevel.getExtension());
				if(!targetLogFile.exists() || targetLogFile.length() < this.logLevel.getMaxFileSize())
				{
					break;
				}
			}
		}
		this.logFile = targetLogFile;

		if(null == main)
		{
			this.mainProcess = "";
		}
		else
		{
			this.mainProcess = main;
		}

		if(null == sub)
		{
			this.subProcess = "";
		}
		else
		{
			this.subProcess = sub;
		}

		this.logThread = Thread.currentThread().getName().replaceAll(CHARACTER_IGNORE, "");

		this.ste = ele;

		if(null == message)
		{
			this.logMessage = Debug.getStackClass(this.ste) + "." + this.ste.getMethodName() + ":" + this.ste.getLineNumber() + " - null";
			this.logException = null;
		}

		else if(message instanceof Throwable)
		{
			this.logException = (Throwable) message;
			if(this.logException instanceof NullPointerException)
			{
				if(null != this.logException.getStackTrace() && this.logException.getStackTrace().length >= 1)
				{
					this.logMessage = "NullPointerException occurs at " + Debug.getStackClass(this.logException.getStackTrace()[0]) + "." + this.logException.getStackTrace()[0].getMethodName() + ":" + this.logException.getStackTrace()[0].getLineNumber();
				}
				else
				{
					this.logMessage = "NullPointerException occurs";
				}
			}
			else
			{
				if(null != this.logException.getStackTrace() && this.logException.getStackTrace().length >= 1)
				{
					this.logMessage = Debug.getStackClass(this.logException.getStackTrace()[0]) + "." + this.logException.getStackTrace()[0].getMethodName() + ":" + this.logException.getStackTrace()[0].getLineNumber() + " - " + (null == this.logException.getLocalizedMessage() ? "null" : this.logException.getLocalizedMessage().replaceAll(CHARACTER_IGNORE, ""));
				}
				else
				{
					this.logMessage = Debug.getStackClass(this.ste) + "." + this.ste.getMethodName() + ":" + this.ste.getLineNumber() + " - " + (null == this.logException.getLocalizedMessage() ? "null" : this.logException.getLocalizedMessage().replaceAll(CHARACTER_IGNORE, ""));
				}
			}
		}

		else
		{
			this.logMessage = message.toString().replaceAll(CHARACTER_IGNORE, "");
			this.logException = null;
		}
	}

	/**
	 * Takes the level directly, so no range check or DEVELOPMENT fallback applies.
	 */
	public DebugLogJob(final DebugItem item, final DebugLevel level, final String main, final String sub, final Object message, final StackTraceElement ele)
	{
		this.logTime = new Date();
		this.logItem = item;
		this.logLevel = level;

		File targetLogFile;
		targetLogFile = new File(Debug.logFolder, Debug.logDate.format(this.logTime) + "_" + Debug.logName + this.logLevel.getExtension());
		// if file size is overflow, find new log file
		if(targetLogFile.exists() && targetLogFile.length() >= this.logLevel.getMaxFileSize())
		{
			for(int i = 1; i < Integer.MAX_VALUE; i++)
			{
				targetLogFile = new File(Debug.logFolder, Debug.logDate.format(this.logTime) + "_" + Debug.logName + "_" + i + this.logLevel.getExtension());
				if(!targetLogFile.exists() || targetLogFile.length() < this.logLevel.getMaxFileSize())
				{
					break;
				}
			}
		}
		this.logFile = targetLogFile;

		if(null == main)
		{
			this.mainProcess = "";
		}
		else
		{
			this.mainProcess = main;
		}

		if(null == sub)
		{
			this.subProcess = "";
		}
		else
		{
			this.subProcess = sub;
		}

		this.logThread = Thread.currentThread().getName().replaceAll(CHARACTER_IGNORE, "");

		this.ste = ele;

		if(null == message)
		{
			this.logMessage = Debug.getStackClass(this.ste) + "." + this.ste.getMethodName() + ":" + this.ste.getLineNumber() + " - null";
			this.logException = null;
		}

		else if(message instanceof Throwable)
		{
			this.logException = (Throwable) message;
			if(this.logException instanceof NullPointerException)
			{
				if(null != this.logException.getStackTrace() && this.logException.getStackTrace().length >= 1)
				{
					this.logMessage = "NullPointerException occurs at " + Debug.getStackClass(this.logException.getStackTrace()[0]) + "." + this.logException.getStackTrace()[0].getMethodName() + ":" + this.logException.getStackTrace()[0].getLineNumber();
				}
				else
				{
					this.logMessage = "NullPointerException occurs";
				}
			}
			else
			{
				if(null != this.logException.getStackTrace() && this.logException.getStackTrace().length >= 1)
				{
					this.logMessage = Debug.getStackClass(this.logException.getStackTrace()[0]) + "." + this.logException.getStackTrace()[0].getMethodName() + ":" + this.logException.getStackTrace()[0].getLineNumber() + " - " + (null == this.logException.getLocalizedMessage() ? "null" : this.logException.getLocalizedMessage().replaceAll(CHARACTER_IGNORE, ""));
				}
				else
				{
					this.logMessage = Debug.getStackClass(this.ste) + "." + this.ste.getMethodName() + ":" + this.ste.getLineNumber() + " - " + (null == this.logException.getLocalizedMessage() ? "null" : this.logException.getLocalizedMessage().replaceAll(CHARACTER_IGNORE, ""));
				}
			}
		}

		else
		{
			this.logMessage = message.toString().replaceAll(CHARACTER_IGNORE, "");
			this.logException = null;
		}
	}



	@Override
	public String toString()
	{
		String message = "";
		// Each field is wrapped in double quotes, but only the message has its quotes replaced.
		// Every branch below ends with the ten columns of the writer's header.
		message = "\"" + Debug.logDateTime.format(this.logTime) + "\"," + "\"" + this.logItem.getTag() + "\"," + "\"" + this.mainProcess + "\"," + "\"" + this.subProcess + "\"," + "\"" + this.logLevel.getFlag() + "\"," + "\"" + this.logMessage.replaceAll(CHARACTER_TO_REPLACE_1, CHARACTER_REPLACED_1) + "\",";
		// At item log level 7 or more, the class, method and line are filled in, and the thread
		// name is added only from level 8. At level 7 the thread column stays empty after the
		// trailing comma. Below 7, the ",,," after the message's trailing comma yields four empty
		// columns for class, method, line and thread.
		if(this.logItem.getLogLevel() >= 7)
		{
			if(null != this.ste)
			{
				message += "\"" + Debug.getStackClass(this.ste) + "\"," + "\"" + this.ste.getMethodName() + "\"," + "\"" + this.ste.getLineNumber() + "\",";
			}
			else
			{
				// no stack element, leave class, method and line empty
				message += ",,,";
			}

			if(null != this.logThread && this.logItem.getLogLevel() >= 8)
			{
				message += "\"" + this.logThread + "\"";
			}
		}
		else
		{
			message += ",,,";
		}

		return message;
	}




	/**
	 * Used by the CSV writers to open the file for the first queued job and to stop batching at
	 * the first job bound for a different file.
	 */
	protected File getFile()
	{
		return this.logFile;
	}



}
