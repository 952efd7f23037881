/*
 * Edits one step check: a mode picked from TariffStepCheckMode tags, above a conditions editor and
 * an executions editor in two equal rows. Display text, XML output and profile loading each cover
 * the mode here, then hand off to the conditions editor and then the executions editor, in that
 * order.
 */
package dksh.tariff.gui;

import dksh.tariff.TariffLanguage;
import dksh.tariff.TariffStepCheckMode;
import dksh.util.Xml;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class StepCheckEditor extends JPanel
{
	final ConditionsEditor condits = new ConditionsEditor();
	final ExecutionsEditor executes = new ExecutionsEditor();
	final JComboBox mode = new JComboBox(TariffStepCheckMode.getTags());

	StepCheckEditor()
	{
		super(new BorderLayout());
		setOpaque(false);

		mode.setBorder(new EmptyBorder(0, 0, 0, 0));
		((JLabel)(mode.getRenderer())).setHorizontalAlignment(SwingConstants.CENTER);

		JPanel modePanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		modePanel.setOpaque(false);
		JLabel modeLabel = new JLabel(TariffLanguage.EDITOR_STEP_CHECK_MODE);
		Font font = modeLabel.getFont();
		Font newFont = new Font(font.getFamily(), Font.BOLD, font.getSize());
		modeLabel.setFont(newFont);
		modePanel.add(modeLabel);
		modePanel.add(mode);
		// Gives the mode header the same border as the conditions editor.
		modePanel.setBorder(condits.getBorder());

		JPanel panel = new JPanel(new GridLayout(2, 1, 0, 0));
		panel.setOpaque(false);
		panel.add(condits);
		panel.add(executes);

		add(modePanel, BorderLayout.NORTH);
		add(panel, BorderLayout.CENTER);
	}

	/**
	 * HTML fragment; the IF heading appears only when the conditions give text, while the DO
	 * heading is always present, so empty conditions give just the DO part.
	 */
	String getDisplayText()
	{
		String text="";
		text += condits.getDisplayText();
		if(!"".equals(text))
		{
			text="<i><u>IF</u></i><br>"+text;
		}
		text+="<i><u>DO</u></i><br>"+executes.getDisplayText();
		return text;
	}

	String getXmlString()
	{
		String xml = "";

		// The mode is written as its enum name in a Mode element, ahead of the conditions and
		// executions XML.
		xml+=Xml.add(TariffStepCheckMode.getEnum((String)mode.getSelectedItem()).toString(), "Mode");
		xml += condits.getXmlString(7);
		xml += executes.getXmlString();

		return xml;
	}

	/**
	 * A Mode value that maps to no known mode throws before the conditions or executions are
	 * touched, which leaves this editor unchanged.
	 */
	void openProfile(String inputString)
	{
		TariffStepCheckMode modexml=TariffStepCheckMode.getEnum(Xml.get(inputString, "Mode"));
		if(null==modexml)
		{
			throw new NullPointerException("Mode");
		}
		mode.setSelectedItem(modexml.getTag());
		condits.openProfile(inputString);
		executes.openProfile(inputString);
	}
}
