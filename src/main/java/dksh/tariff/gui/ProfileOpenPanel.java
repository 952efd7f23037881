/*
 * Lets the user pick an existing saved profile through four chained combo boxes, all filled from
 * TariffProfileStore. The constructor fills the car park list and then calls fillNumbers, which
 * calls fillClasses, which calls fillDates, so each list is rebuilt from the selections above it.
 * actionPerformed restarts that chain at the level below the combo that changed. While a combo is
 * being refilled its listener is detached, so the selection changes made by removeAllItems and
 * addItem do not start the chain again halfway through. getProfile, getKey and profileExists read
 * the four current selections, and the static getFile also builds the file names for
 * ProfileSavePanel.
 */
package dksh.tariff.gui;

import dksh.guitool.BorderTool;
import dksh.tariff.TariffConstants;
import dksh.tariff.TariffLanguage;
import dksh.tariff.TariffProfileStore;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * Choice of a saved profile in the profile folder: car park, car park number, tariff class, then
 * effective date; each choice refills the ones after it.
 */
public class ProfileOpenPanel extends JPanel implements ActionListener
{
	/**
	 * Items are held as strings; the car park number and class are turned back into ints with
	 * Integer.parseInt wherever the store needs them.
	 */
	final JComboBox<String> carkParkChooser = new JComboBox<String>();
	final JComboBox<String> carkParkNoChooser = new JComboBox<String>();
	final JComboBox<String> tariffTypeChooser = new JComboBox<String>();
	final JComboBox<String> effectiveDateChooser = new JComboBox<String>();

	ProfileOpenPanel()
	{
		super(new GridLayout(4, 1, 5, 5));
		add(BorderTool.addTitledBorder(carkParkChooser, TariffLanguage.EDITOR_PROFILE_CAR_PARK_NAME));
		add(BorderTool.addTitledBorder(carkParkNoChooser, TariffLanguage.EDITOR_PROFILE_CAR_PARK_NUMBER));
		add(BorderTool.addTitledBorder(tariffTypeChooser, TariffLanguage.EDITOR_PROFILE_TARIFF_CLASS));
		add(BorderTool.addTitledBorder(effectiveDateChooser, TariffLanguage.EDITOR_PROFILE_EFFECTIVE_DATE));
		// A null result leaves the car park list empty, and the chain below then leaves every
		// other list empty.
		String[] parks = TariffProfileStore.listAllParks();
		if (null != parks)
		{
			for (String park : parks)
				carkParkChooser.addItem(park);
		}
		// This runs before any listener is attached, so adding the parks above (the first one
		// becomes selected) does not also fire actionPerformed.
		fillNumbers();
		carkParkChooser.addActionListener(this);
		carkParkNoChooser.addActionListener(this);
		tariffTypeChooser.addActionListener(this);
	}

	public void actionPerformed(ActionEvent ae)
	{
		if (ae.getSource() == carkParkChooser)
			fillNumbers();
		else if (ae.getSource() == carkParkNoChooser)
			fillClasses();
		else if (ae.getSource() == tariffTypeChooser)
			fillDates();
	}

	private void fillNumbers()
	{
		// removeAllItems and the first addItem each change the selection and fire an action event;
		// without the detach, fillClasses would run again for every one of them.
		carkParkNoChooser.removeActionListener(this);
		carkParkNoChooser.removeAllItems();
		if (null != carkParkChooser.getSelectedItem())
		{
			// Numbers are shown as text via "" + no, which is why fillClasses and getProfile parse
			// them back.
			for (Integer no : TariffProfileStore.listCPNo((String) carkParkChooser.getSelectedItem()))
				carkParkNoChooser.addItem("" + no);
		}
		carkParkNoChooser.addActionListener(this);
		// The class list is always rebuilt after the numbers, with the first number (if any)
		// selected.
		fillClasses();
	}

	private void fillClasses()
	{
		tariffTypeChooser.removeActionListener(this);
		tariffTypeChooser.removeAllItems();
		if (null != carkParkNoChooser.getSelectedItem())
		{
			for (Integer cl : TariffProfileStore.listTariffClass((String) carkParkChooser.getSelectedItem(),
					Integer.parseInt((String) carkParkNoChooser.getSelectedItem())))
				tariffTypeChooser.addItem("" + cl);
		}
		tariffTypeChooser.addActionListener(this);
		fillDates();
	}

	/**
	 * effectiveDateChooser has no listener, so no detach is needed before it is refilled.
	 */
	private void fillDates()
	{
		effectiveDateChooser.removeAllItems();
		if (null != tariffTypeChooser.getSelectedItem())
		{
			for (String date : TariffProfileStore.listEffectiveDate((String) carkParkChooser.getSelectedItem(),
					Integer.parseInt((String) carkParkNoChooser.getSelectedItem()), Integer.parseInt((String) tariffTypeChooser.getSelectedItem())))
				effectiveDateChooser.addItem(date);
		}
	}

	/**
	 * True when a profile is chosen and its file exists.
	 */
	boolean profileExists()
	{
		// The null test comes first so that getProfile, which parses every selection, is only
		// reached once a date has been chosen.
		return null != effectiveDateChooser.getSelectedItem() && getProfile().exists();
	}

	/**
	 * The chosen profile file, e.g. tariffdata/Park-CP1-ED202601010000-CL1.tp2.
	 */
	File getProfile()
	{
		return getFile((String) carkParkChooser.getSelectedItem(), Integer.parseInt((String) carkParkNoChooser.getSelectedItem()),
				(String) effectiveDateChooser.getSelectedItem(), Integer.parseInt((String) tariffTypeChooser.getSelectedItem()));
	}

	byte getKey()
	{
		// The key is built from car park, number and class only, so every effective date of one
		// profile shares a key.
		return ProfileEditor.getEncodeKey((String) carkParkChooser.getSelectedItem(), Integer.parseInt((String) carkParkNoChooser.getSelectedItem()),
				Integer.parseInt((String) tariffTypeChooser.getSelectedItem()));
	}

	/**
	 * Profile file name from its parts; the effective date is given as "yyyy-MM-dd HH:mm".
	 */
	static File getFile(String carPark, int carParkNo, String effectiveDate, int tariffClass)
	{
		// Only the digits of the date are kept; for example "2026-01-01 00:00" becomes
		// "202601010000".
		String date = effectiveDate.replaceAll("[^0-9]", "");
		return new File(TariffConstants.TARIFF_PROFILE_FOLDER, carPark + TariffConstants.CAR_PARK_SEPARATOR + carParkNo
				+ TariffConstants.EFFECTIVE_DATE_SEPARATOR + date + TariffConstants.CLASS_SEPARATOR + tariffClass
				+ TariffConstants.TARIFF_PROFILE_FILE_EXTENSION);
	}
}
