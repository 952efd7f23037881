/*
 * TariffSpecialDayList keeps one process-wide static list of special days, loaded from and saved
 * to TARIFF_SPECIAL_DAY_XML. loadSetting replaces the list with the file's contents and records
 * the file's modification time in lastLoaded. isSpecialDayUpdated compares that time with the
 * file's current one to detect changes on disk. Lookups scan the list in order and report the
 * first match.
 */
package dksh.tariff;

import dksh.util.FileOperation;
import dksh.util.Xml;

import java.io.IOException;
import java.util.ArrayList;

public class TariffSpecialDayList
{
	private static final ArrayList<TariffSpecialDay> specialDays = new ArrayList<TariffSpecialDay>();
	/**
	 * Stays -1 until an existing file is loaded.
	 */
	private static long lastLoaded = -1;

	public static int size()
	{
		return specialDays.size();
	}

	public static TariffSpecialDay get(int index)
	{
		return specialDays.get(index);
	}

	public static void set(int index, TariffSpecialDay specialDay)
	{
		specialDays.set(index, specialDay);
	}

	/**
	 * No duplicate check is made, so the same date and type can be added twice; contains and
	 * getIndex then see the earlier entry.
	 */
	public static void addSpecialDay(TariffDateTime date, dksh.tariff.TariffDayType type, String[] description)
	{
		TariffSpecialDay day = new TariffSpecialDay(date, type, description);
		specialDays.add(day);
		TariffCalculator.debug.log(8, day);
	}

	public static void removeSpecialDay(int index)
	{
		specialDays.remove(index);
		// The backing array shrinks after each removal.
		specialDays.trimToSize();
	}

	public static void removeAllSpecialDay()
	{
		specialDays.clear();
		specialDays.trimToSize();
	}

	public static boolean contains(TariffDateTime date, dksh.tariff.TariffDayType type)
	{
		for (TariffSpecialDay specialDay : specialDays)
		{
			if (specialDay.isSameDay(date) && specialDay.isSameType(type))
				return true;
		}
		return false;
	}

	/**
	 * return position of Special Day of this date and type, return -1 if no Special Day
	 * 
	 * @param date
	 * @param type
	 * @return
	 */
	public static int getIndex(TariffDateTime date, dksh.tariff.TariffDayType type)
	{
		for (TariffSpecialDay specialDay : specialDays)
		{
			// The first day matching both the date and the type decides the position.
			if (specialDay.isSameDay(date) && specialDay.isSameType(type))
				return specialDays.indexOf(specialDay);
		}
		return -1;
	}

	/**
	 * Any day type matches in this overload.
	 */
	public static boolean contains(TariffDateTime date)
	{
		for (TariffSpecialDay specialDay : specialDays)
		{
			if (specialDay.isSameDay(date))
				return true;
		}
		return false;
	}

	public static long getLastLoaded()
	{
		return lastLoaded;
	}

	public static boolean isSpecialDayUpdated()
	{
		// This is also true before any load, since -1 differs from any time the file reports.
		return lastLoaded != TariffConstants.TARIFF_SPECIAL_DAY_XML.lastModified();
	}

	public static void saveSetting() throws IOException
	{
		// mkdir creates only the immediate parent, not missing ancestors.
		if (!TariffConstants.TARIFF_SPECIAL_DAY_XML.getParentFile().exists())
			TariffConstants.TARIFF_SPECIAL_DAY_XML.getParentFile().mkdir();
		String specialDayData = "";
		for (TariffSpecialDay specialDay : specialDays)
		{
			// Each day is wrapped in a Day element at level 1, and the last one is flagged through
			// its indexOf position. The whole set is then wrapped in the TariffSpecialDay root.
			specialDayData += Xml.add(specialDay.getXmlString(2), "Day", 1,
					specialDays.indexOf(specialDay) == specialDays.size() - 1);
		}
		specialDayData = Xml.add(specialDayData, "TariffSpecialDay");
		FileOperation.writeFile(TariffConstants.TARIFF_SPECIAL_DAY_XML, specialDayData);
	}

	public static void loadSetting() throws IOException
	{
		if (!TariffConstants.TARIFF_SPECIAL_DAY_XML.getParentFile().exists())
			TariffConstants.TARIFF_SPECIAL_DAY_XML.getParentFile().mkdir();
		// A missing file is created empty, and the method returns without clearing the list or
		// setting lastLoaded.
		if (!TariffConstants.TARIFF_SPECIAL_DAY_XML.exists())
		{
			try
			{
				TariffConstants.TARIFF_SPECIAL_DAY_XML.createNewFile();
			}
			catch (IOException ioe)
			{
				TariffCalculator.debug.log(ioe);
			}
			return;
		}

		// The list is cleared before parsing, and lastLoaded is set before any entry is read.
		specialDays.clear();
		lastLoaded = TariffConstants.TARIFF_SPECIAL_DAY_XML.lastModified();
		String specialDayData = Xml.read(TariffConstants.TARIFF_SPECIAL_DAY_XML);
		specialDayData = Xml.get(specialDayData, "TariffSpecialDay");
		if (null != specialDayData && !"".equals(specialDayData))
		{
			ArrayList<String> dayData = Xml.get(specialDayData, "Day", -1);
			for (String day : dayData)
			{
				// A bad entry, such as a non-numeric Date, is logged and skipped, and the
				// remaining days still load.
				try
				{
					long dayTime = Long.parseLong(Xml.get(day, "Date"));
					String dayType = Xml.get(day, "Type");
					ArrayList<String> descs = Xml.get(day, "Description", -1);
					addSpecialDay(new TariffDateTime(dayTime), TariffDayType.getEnum(dayType), descs
							.toArray(new String[descs.size()]));
				}
				catch (Exception e)
				{
					TariffCalculator.debug.log(e);
				}
			}
		}
	}
}
