/*
 * TariffStepCheck parses one XML check block into a mode plus ordered lists of conditions and
 * executions. A missing or unknown Mode throws, and any exception from parsing a Condition or
 * Execution child also ends construction.
 */
package dksh.tariff;

import dksh.debug.DebugItem;
import dksh.util.Xml;

import java.util.ArrayList;

public class TariffStepCheck
{
	/**
	 * A Check Mode may contains more than 1 conditions&nbsp;and executions.
	 */
	final TariffStepCheckMode mode;
	final ArrayList<TariffCondition> conditions = new ArrayList<TariffCondition>();
	final ArrayList<TariffExecution> executions = new ArrayList<TariffExecution>();

	TariffStepCheck(String inputString) throws Exception
	{
		// The log string is built only when level-9 tariff debugging is accepted.
		if (DebugItem.TARIFF.accept(9))
			TariffCalculator.debug.log(9, "     - Check Data : " + inputString);
		String data = Xml.get(inputString, "Mode");
		if (null == data)
			throw new Exception("<Mode> tag not found.");
		mode = TariffStepCheckMode.getEnum(data);
		if (null == mode)
			throw new Exception("Check Mode (" + data + ") not found.");

		// The -1 form returns every Condition element as a list, and they are parsed in document
		// order.
		ArrayList<String> conditsxml = Xml.get(inputString, "Condition", -1);
		for (String conditxml : conditsxml)
		{
			conditions.add(new TariffCondition(conditxml));
		}

		ArrayList<String> executesxml = Xml.get(inputString, "Execution", -1);
		for (String executexml : executesxml)
		{
			executions.add(new TariffExecution(executexml));
		}
	}
}
