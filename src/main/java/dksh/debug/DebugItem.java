/*
 * Holds one debug category per constant, each with a display tag and a mutable show level and log
 * level that act as JVM-wide settings. Callers use accept to ask whether either level reaches a
 * message level, and the writers compare a message's level with getLogLevel. loadLevel and
 * loadStartupLevel overwrite the levels from one of two XML files under a relative config folder,
 * and saveLevel writes the current levels back to the first file. Both directions key each item by
 * its constant name.
 */
package dksh.debug;

import dksh.util.FileOperation;
import dksh.util.Xml;
import dksh.util.XmlConfig;

import java.io.File;

public enum DebugItem
{

	/**
	 * Each constant passes its tag, then show level 6, then log level 5; DATAPORT and EVSE start
	 * with log level 4.
	 */
	DS7188("7188", 6, 5),
	ALGORITHMS("Algorithms", 6, 5),
	CAMERA("Camera", 6, 5),
	CARD("Card", 6, 5),
	DATABASE("Database", 6, 5),
	DATAPORT("DataPort", 6, 4),
	EVSE("EVSE", 6, 4),
	FIELDNET("FieldNet", 6, 5),
	GENERAL("General", 6, 5),
	HID_INPUT("HidInput", 6, 5),
	IOBOARD("IOboard", 6, 5),
	NETWORK("Network", 6, 5),
	PRINTER("Printer", 6, 5),
	PROCLET("Proclet", 6, 5),
	REPORT("Report", 6, 5),
	SCREEN("Screen", 6, 5),
	TARIFF("Tariff", 6, 5),
	TASK("Task", 6, 5),
	UTIL("Util", 6, 5),
	WEB("Web", 6, 5),


	;

	private final String tag;
	/**
	 * These levels are not final, so a change made at run time is stored on the shared constant
	 * and seen by every user of the item.
	 */
	private int logLevel;
	private int showLevel;



	private static final File DEBUG_LEVEL_CONFIG;
	private static final File DEBUG_STARTUP_LEVEL_CONFIG;



	static
	{
		DEBUG_LEVEL_CONFIG = new File("config", "device_debugLevel.xml");
		DEBUG_STARTUP_LEVEL_CONFIG = new File("config", "device_debugStartupLevel.xml");
	}



	private DebugItem(final String tag, final int show, final int log)
	{
		this.tag = tag;
		this.logLevel = log;
		this.showLevel = show;
	}



	public String getTag()
	{
		return this.tag;
	}

	public int getShowLevel()
	{
		return this.showLevel;
	}

	public int getLogLevel()
	{
		return this.logLevel;
	}

	public void setShowLevel(final int show)
	{
		// Values below -1 are ignored, so -1 is the lowest level that can be stored.
		if(show >= -1)
		{
			this.showLevel = show;
		}
	}

	public void setLogLevel(final int log)
	{
		if(log >= -1)
		{
			this.logLevel = log;
		}
	}

	public void setLogLevel(final int log, final long timeout)
	{
		final int prevLevel = this.logLevel;
		if(log >= -1)
		{
			this.logLevel = log;
		}
	}

	public void setLevel(final int level)
	{
		this.setShowLevel(level);
		this.setLogLevel(level);
	}

	public void setLevel(final int level, final long timeout)
	{
		this.setShowLevel(level);
		this.setLogLevel(level, timeout);
	}



	/**
	 * Returns true when either level is at least the requested level; with show 6 and log 5,
	 * accept(6) is true and accept(7) is false.
	 */
	public boolean accept(final int level)
	{
		// if show OR log this "level", return true
		if(this.showLevel >= level || this.logLevel >= level)
		{
			return true;
		}

		// else, return false
		return false;
	}

	public String getLevelXml()
	{
		String config = "";
		config += Xml.add(this.tag, "Tag", 2);
		config += Xml.add(this.showLevel + "", "Show", 2);
		config += Xml.add(this.logLevel + "", "Log", 2, true);

		return config;
	}

	public static String[] getTags()
	{
		final String tags[] = new String[DebugItem.values().length];
		for(int i = 0; i < tags.length; i++)
		{
			tags[i] = DebugItem.values()[i].getTag();
		}

		return tags;
	}

	/**
	 * Matches either the tag or the constant name, so "7188" and "DS7188" both return DS7188;
	 * returns null when nothing matches.
	 */
	public static DebugItem getEnum(final String tag)
	{
		for(int i = 0; i < DebugItem.values().length; i++)
		{
			if(DebugItem.values()[i].getTag().equals(tag))
			{
				return DebugItem.values()[i];
			}
			else if(DebugItem.values()[i].toString().equals(tag))
			{
				return DebugItem.values()[i];
			}
		}

		return null;
	}

	public synchronized static void saveLevel()
	{
		String config = "";
		final DebugItem[] items = DebugItem.values();
		for(int i = 0; i < items.length; i++)
		{
			// Each item's block is keyed by its constant name, not its tag, which is the key
			// loadLevel reads back.
			config += Xml.add(items[i].getLevelXml(), items[i].toString(), 1);
		}
		config = Xml.add(config + "\r\n", "DebugLevel");

		try
		{
			// Any exception from the write is caught and dropped, so the caller gets no sign of a
			// failed save.
			FileOperation.writeFile(DEBUG_LEVEL_CONFIG, config);
		}
		catch(final Exception e)
		{
		}
	}

	public synchronized static void loadLevel()
	{
		loadLevel(DEBUG_LEVEL_CONFIG);
	}

	public synchronized static void loadStartupLevel()
	{
		loadLevel(DEBUG_STARTUP_LEVEL_CONFIG);
	}

	private synchronized static void loadLevel(final File debugLevelConfig)
	{
		try
		{
			final XmlConfig config = new XmlConfig(debugLevelConfig, "DebugLevel");
			final DebugItem[] items = DebugItem.values();

			for(int i = 0; i < items.length; i++)
			{
				// show level
				try
				{
					// Show and Log are read in separate try blocks, so a missing or unreadable
					// value leaves only that level unchanged and the other items still load. An
					// unreadable file leaves every level as it was.
					items[i].setShowLevel(config.getInt(items[i].toString(), "Show"));
				}
				catch(final Exception e)
				{
				}

				// log level
				try
				{
					items[i].setLogLevel(config.getInt(items[i].toString(), "Log"));
				}
				catch(final Exception e)
				{
				}
			}
		}
		catch(final Exception e)
		{
		}
	}


}
