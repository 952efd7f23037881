package dksh.tariff.gui;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * Constraint rule of a rate: the conditions under which the rate may be used at all (TariffRate
 * useable). Written as the Condition elements inside the rate's Rule element.
 */
public class ConstraintEditor extends JPanel
{
	final ConditionsEditor condits = new ConditionsEditor();

	ConstraintEditor()
	{
		super(new BorderLayout());
		setOpaque(false);
		add(condits, BorderLayout.CENTER);
	}

	/**
	 * Summary of the conditions as html, "" when there are none.
	 */
	String getDisplayText()
	{
		String text = condits.getDisplayText();
		if ("".equals(text))
			return "";
		// The html wrapper lets a Swing label render the <br> line breaks.
		return "<html>" + text + "</html>";
	}

	/**
	 * The Condition elements, without the Rule wrapper; "" when there are none.
	 */
	String getXmlString()
	{
		return condits.getXmlString(7);
	}

	/**
	 * Loads the conditions from the content of a Rule element.
	 */
	void openProfile(String inputString)
	{
		// The existing conditions are replaced, not merged.
		condits.openProfile(inputString);
	}
}
