/*
 * TariffTimeSlot is built from XML: colour, cut mode and rate are required, path mode is optional,
 * and every Period child becomes a TariffPeriod. A second constructor builds an exclusive-time
 * slot from seconds. isLogicSlot tests for a rate with zero step seconds, and isSinglePath tests
 * for path mode 1.
 */
package dksh.tariff;

import dksh.debug.DebugItem;
import dksh.guitool.AlphaColorChooser;
import dksh.util.Xml;

import java.awt.Color;
import java.math.BigDecimal;
import java.util.ArrayList;

public class TariffTimeSlot
{
	final ArrayList<TariffPeriod> periods = new ArrayList<TariffPeriod>();
	final TariffSlotCutMode cutMode;
	final Color color;
	final TariffRate rate;
	final int pathMode;

	TariffTimeSlot(String inputString) throws Exception
	{
		if (DebugItem.TARIFF.accept(9))
			TariffCalculator.debug.log(9, "   ~ TimeSlot Data : " + inputString);
		String data = Xml.get(inputString, "Color");
		if (null == data)
			throw new Exception("<Color> tag not found.");
		color = AlphaColorChooser.parseColor(data);
		data = Xml.get(inputString, "CutMode");
		if (null == data)
			throw new Exception("<CutMode> tag not found.");
		cutMode = TariffSlotCutMode.getEnum(data);
		if (null == cutMode)
			throw new Exception("CutMode (" + data + ") not found.");
		data = Xml.get(inputString, "Rate");
		if (null == data)
			throw new Exception("<Rate> tag not found.");
		rate = new TariffRate(data);

		data = Xml.get(inputString, "PathMode");
		if (null != data)
		{
			// A non-numeric PathMode throws NumberFormatException out of the constructor.
			pathMode = Integer.parseInt(data);
		}
		else
		{
			// Without a PathMode tag, case-sensitive keywords in the rate title decide the mode.
			// For example, "24 Hr Park" or "Night Park" gives 1, and a title with none of the
			// listed pairs gives 0.
			if (rate.title.contains("24") && rate.title.contains("Park"))
				pathMode = 1;
			else if (rate.title.contains("24") && rate.title.contains("Hr"))
				pathMode = 1;
			else if (rate.title.contains("12") && rate.title.contains("Hr"))
				pathMode = 1;
			else if (rate.title.contains("Day") && rate.title.contains("Park"))
				pathMode = 1;
			else if (rate.title.contains("Night") && rate.title.contains("Park"))
				pathMode = 1;
			else
				pathMode = 0;
		}

		ArrayList<String> periodsxml = Xml.get(inputString, "Period", -1);
		for (String periodxml : periodsxml)
		{
			periods.add(new TariffPeriod(periodxml));
		}
	}

	/**
	 * Builds a special exclusive-time slot for the logic checks.
	 * 
	 * @param startSecond
	 * @param endSecond
	 * @param stepLength
	 */
	TariffTimeSlot(int startSecond, int endSecond, int stepLength)
	{
		// The single period starts at startSecond and lasts endSecond - startSecond. The rate is
		// titled "Exclusive Time" with a zero amount and receives stepLength.
		periods.add(new TariffPeriod(startSecond, endSecond - startSecond));
		cutMode = TariffSlotCutMode.STEP_ABSOLUTE;
		color = Color.LIGHT_GRAY;
		pathMode = 0;
		rate = new TariffRate("Exclusive Time", stepLength, 1, 0, 1, 0, BigDecimal.ZERO, null);
	}

	boolean isLogicSlot()
	{
		// The result depends only on the rate's step seconds being zero.
		return 0 == rate.stepSecond;
	}

	boolean isSinglePath()
	{
		return pathMode == 1;
	}
}
