/*
 * Collects the car park name, number, tariff class, effective date and time that name a profile
 * file to be saved. getFile turns these fields into the file through ProfileOpenPanel.getFile, the
 * same builder the open panel uses.
 */
package dksh.tariff.gui;

import dksh.guitool.BorderTool;
import dksh.guitool.JDateChooser;
import dksh.guitool.JFileTextField;
import dksh.guitool.JIntegerChooser;
import dksh.guitool.JTimeChooser;
import dksh.tariff.TariffConstants;
import dksh.tariff.TariffLanguage;
import dksh.tariff.TariffPeriod;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.File;
import java.util.Date;

import javax.swing.JPanel;

/**
 * Where a profile is saved: car park title, number, tariff class and effective date and time, which
 * make up the file name in the profile folder.
 */
public class ProfileSavePanel extends JPanel
{
	final JFileTextField carkParkName = new JFileTextField(50);
	final JIntegerChooser carkParkNo = new JIntegerChooser(1, 0, 9999, 1);
	final JIntegerChooser tariffClass = new JIntegerChooser(1, 0, 999, 1);
	final JDateChooser effectDate = new JDateChooser(new Date());
	final JTimeChooser effectTime = new JTimeChooser(0, 0, 0);

	ProfileSavePanel()
	{
		super(new BorderLayout(5, 5));
		// Gives the name field the shared right click clipboard popup.
		TariffEditor.clipboard.addTextComponent(carkParkName);
		// The name is filled in only when a default car park is set; otherwise the field starts
		// empty.
		if (null != TariffEditor.DEFAULT_CAR_PARK)
			carkParkName.setText(TariffEditor.DEFAULT_CAR_PARK);
		JPanel fields = new JPanel(new GridLayout(4, 1, 5, 5));
		fields.add(BorderTool.addTitledBorder(carkParkName, TariffLanguage.EDITOR_PROFILE_CAR_PARK_NAME));
		fields.add(BorderTool.addTitledBorder(carkParkNo, TariffLanguage.EDITOR_PROFILE_CAR_PARK_NUMBER));
		fields.add(BorderTool.addTitledBorder(tariffClass, TariffLanguage.EDITOR_PROFILE_TARIFF_CLASS));
		// The time field carries the effective date title, and the date calendar sits below it in
		// the centre, where it takes the remaining space.
		fields.add(BorderTool.addTitledBorder(effectTime, TariffLanguage.EDITOR_PROFILE_EFFECTIVE_DATE));
		add(fields, BorderLayout.NORTH);
		add(BorderTool.addTitledBorder(effectDate.getPanel(), TariffLanguage.EDITOR_PROFILE_EFFECTIVE_DATE), BorderLayout.CENTER);
	}

	/**
	 * The profile file these fields name, in the profile folder.
	 */
	File getFile()
	{
		// The date and time are joined with a space, as in the "yyyy-MM-dd HH:mm" form that
		// getFile expects; getFile keeps only the digits, so the file name follows the digit order
		// these two formats produce.
		return ProfileOpenPanel.getFile(carkParkName.getText(), carkParkNo.getValue(), TariffConstants.DATE_FORMAT.format(effectDate.getDate())
				+ " " + TariffPeriod.toString(effectTime.getSecondsOfDay(), TariffConstants.PERIOD_SHORT_FORMAT), tariffClass.getValue());
	}
}
