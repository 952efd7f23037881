/*
 * TariffSpecialDay holds a date, a day type and one or more description lines, compares itself
 * with other dates and types, and writes itself as XML fragments.
 */
package dksh.tariff;

import dksh.util.Xml;

public class TariffSpecialDay
{
	private final TariffDateTime dateTime;
	private final dksh.tariff.TariffDayType dayType;
	private final String[] description;

	public TariffSpecialDay(TariffDateTime dateTime,
			TariffDayType dayType,
			String[] description)
	{
		this.dateTime = dateTime;
		this.dayType = dayType;
		this.description = description;
	}

	public String toString()
	{
		// Only the first description is shown; an empty description array makes this throw.
		return TariffConstants.DATE_FORMAT.format(dateTime.getDate()) + " " + dayType.getTag() + " " + description[0];
	}

	public boolean isSameDay(TariffDateTime dateTime)
	{
		return this.dateTime.isSameDay(dateTime);
	}

	public boolean isSameType(dksh.tariff.TariffDayType type)
	{
		return dayType.equals(type);
	}

	public TariffDateTime getDateTime()
	{
		return dateTime;
	}

	public dksh.tariff.TariffDayType getDayType()
	{
		return dayType;
	}

	public String getDescription()
	{
		return getDescription(0);
	}

	public String getDescription(int index)
	{
		return description[index];
	}

	public String getXmlString(int level)
	{
		// The date is stored as its numeric time value, which TariffSpecialDayList.loadSetting
		// reads back with Long.parseLong. The last Description passes true to Xml.add, the same
		// last-element flag saveSetting uses.
		String xmlData = Xml.add("" + dateTime.getTime(), "Date", level);
		xmlData += Xml.add(dayType.getTag(), "Type", level);
		for (int i = 0; i < description.length; i++)
		{
			xmlData += Xml.add(description[i], "Description", level, i == description.length - 1);
		}
		return xmlData;
	}
}
