/*
 * A stand-alone window that holds one TariffEditor, with six menu items that all go to
 * actionPerformed. The main job of that method is to keep the Save item's enabled state in step
 * with the editor. Save is enabled after a successful open, or after a new profile that has day
 * types. It is disabled when the special day or simulator function returns true. openProfile(File)
 * takes the car park, number, date and class from the file name, puts them into the editor's info
 * fields, and opens the file with the key derived from them. main builds and shows the frame on
 * the event thread, then opens the file given as the first argument, if any.
 */
package dksh.tariff.gui;

import dksh.guitool.LookAndFeel;
import dksh.tariff.TariffConstants;
import dksh.tariff.TariffLanguage;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Stand-alone window of the tariff editor, with the profile, special day and simulation functions
 * in its menu. Run with a profile file as argument (for example a plain *.xml profile named
 * Park-CP1-ED202601010000-CL1.xml) to open that profile at start.
 */
public class TariffEditorFrame extends JFrame implements ActionListener
{
	/**
	 * background image of the box gui, painted behind the editor dialogs; null in the stand-alone
	 * window
	 */
	public static Image background = null;

	/**
	 * Built as a field, so it exists before the constructor adds it to the content pane.
	 */
	final TariffEditor editor = new TariffEditor();
	final JMenuItem newProfile = new JMenuItem(TariffLanguage.EDITOR_MENU_PROFILE_NEW);
	final JMenuItem openProfile = new JMenuItem(TariffLanguage.EDITOR_MENU_PROFILE_OPEN);
	final JMenuItem saveProfile = new JMenuItem(TariffLanguage.EDITOR_MENU_PROFILE_SAVE);
	final JMenuItem specialDay = new JMenuItem(TariffLanguage.EDITOR_MENU_SETTING_SPECIAL_DAY);
	final JMenuItem tester = new JMenuItem(TariffLanguage.EDITOR_MENU_TEST_CALC);
	final JMenuItem history = new JMenuItem(TariffLanguage.EDITOR_MENU_ABOUT_REVISION_HISTORY);

	public TariffEditorFrame()
	{
		super(TariffLanguage.EDITOR_TITLE);
		JMenuBar bar = new JMenuBar();
		JMenu profile = new JMenu(TariffLanguage.EDITOR_MENU_PROFILE);
		profile.add(newProfile);
		profile.add(openProfile);
		profile.add(saveProfile);
		JMenu setting = new JMenu(TariffLanguage.EDITOR_MENU_SETTING);
		setting.add(specialDay);
		JMenu test = new JMenu(TariffLanguage.EDITOR_MENU_TEST);
		test.add(tester);
		JMenu about = new JMenu(TariffLanguage.EDITOR_MENU_ABOUT);
		about.add(history);
		bar.add(profile);
		bar.add(setting);
		bar.add(test);
		bar.add(about);
		setJMenuBar(bar);
		// One listener serves all six items; actionPerformed tells them apart by the event source.
		for (JMenuItem item : new JMenuItem[] { newProfile, openProfile, saveProfile, specialDay, tester, history })
			item.addActionListener(this);
		// Save stays disabled until a profile has been created or opened.
		saveProfile.setEnabled(false);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(editor, BorderLayout.CENTER);
		// Closing disposes only this window, so the JVM keeps running while other windows or
		// threads are alive.
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setPreferredSize(new Dimension(1280, 900));
		pack();
		// Passing null centres the packed window on the screen.
		setLocationRelativeTo(null);
	}

	public void actionPerformed(ActionEvent ae)
	{
		Object src = ae.getSource();
		if (src == newProfile)
		{
			editor.newProfile();
			// A new profile can be saved only if its program editor holds at least one day type.
			saveProfile.setEnabled(editor.pe.progEditor.dayTypes.size() > 0);
		}
		else if (src == openProfile)
			saveProfile.setEnabled(editor.openProfile());
		else if (src == saveProfile)
			editor.saveProfile();
		else if (src == specialDay)
		{
			// Only a true result from the special day function turns Save off; a false result
			// leaves it as it was.
			if (editor.specialDay())
				saveProfile.setEnabled(false);
		}
		else if (src == tester)
		{
			if (editor.simulator())
				saveProfile.setEnabled(false);
		}
		else if (src == history)
		{
			// The revision history is wrapped in a 900 by 500 scroll pane, so a long history
			// scrolls inside the message dialog.
			JScrollPane scroll = new JScrollPane(new RevisionHistory());
			scroll.setPreferredSize(new Dimension(900, 500));
			JOptionPane.showMessageDialog(this, scroll, TariffLanguage.EDITOR_MENU_ABOUT_REVISION_HISTORY, JOptionPane.PLAIN_MESSAGE);
		}
		// Any menu action may have swapped editor content, so the layout is redone after each one.
		validate();
		repaint();
	}

	/**
	 * Opens a profile file given by name: its car park, number, effective date and class come from
	 * the name (Park-CP1-ED202601010000-CL1.tp2 or .xml); a .tp2 file is decoded with their key.
	 */
	void openProfile(File file)
	{
		String name = file.getName();
		// indexOf finds the first occurrence of each separator, and lastIndexOf finds the last dot
		// of the extension.
		int cp = name.indexOf(TariffConstants.CAR_PARK_SEPARATOR);
		int ed = name.indexOf(TariffConstants.EFFECTIVE_DATE_SEPARATOR);
		int cl = name.indexOf(TariffConstants.CLASS_SEPARATOR);
		int ext = name.lastIndexOf('.');
		// Rejects names where a separator is missing (index -1) or out of order, or where the car
		// park part is empty (cp == 0); the method returns before the editor is touched.
		if (cp <= 0 || ed < cp || cl < ed || ext < cl)
		{
			JOptionPane.showMessageDialog(this, TariffLanguage.PROFILE_READ_ERROR.replace("%file%", name), TariffLanguage.EDITOR_PROFILE_OPEN_ERROR_TITLE,
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		String carPark = name.substring(0, cp);
		String carParkNo = name.substring(cp + TariffConstants.CAR_PARK_SEPARATOR.length(), ed);
		String date = name.substring(ed + TariffConstants.EFFECTIVE_DATE_SEPARATOR.length(), cl);
		String tariffClass = name.substring(cl + TariffConstants.CLASS_SEPARATOR.length(), ext);
		// The editor is reset and the program editor emptied, so only the rows read from the file
		// will be present.
		editor.newProfile();
		editor.pe.progEditor.clear();
		editor.pe.info.carParkName.setText(carPark);
		editor.pe.info.carParkNo.setText(carParkNo);
		editor.pe.info.tariffClass.setText(tariffClass);
		// A 12-digit date is turned back into "yyyy-MM-dd HH:mm", for example "202601010000"
		// becomes "2026-01-01 00:00"; any other length leaves the field as newProfile set it.
		if (date.length() == 12)
			editor.pe.info.effectivedate.setText(date.substring(0, 4) + "-" + date.substring(4, 6) + "-" + date.substring(6, 8) + " "
					+ date.substring(8, 10) + ":" + date.substring(10));
		// The key is read from the info fields just set, so it comes from the parts of the file
		// name.
		editor.pe.openProfile(file, editor.pe.info.getEncodeKey());
		saveProfile.setEnabled(true);
		validate();
		repaint();
	}

	public static void main(final String[] args)
	{
		LookAndFeel.setDefault();
		// The frame is created and shown on the Swing event thread; only the look and feel is set
		// before that.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				TariffEditorFrame frame = new TariffEditorFrame();
				frame.setVisible(true);
				if (args.length > 0)
					frame.openProfile(new File(args[0]));
			}
		});
	}
}
