/*
 * Shows the shared TariffSpecialDayList in a read-only table and lets the user add, edit or remove
 * days, or import them from an iCalendar file. Each button handler changes the list through the
 * one reused AddNewSpecialDay form, then calls update() to rebuild the table from the list, then
 * saves the list and shows a dialog if saving fails. Edit and remove use table row numbers as list
 * indices, so the table must be rebuilt after every change to the list. The form keeps its field
 * values between dialogs, which is why cancelled dialogs call clear().
 */
package dksh.tariff.gui;

import dksh.guitool.BorderTool;
import dksh.guitool.CharsetDetector;
import dksh.guitool.FileChooserFileFilter;
import dksh.guitool.JDateChooser;
import dksh.tariff.TariffDateTime;
import dksh.tariff.TariffDayType;
import dksh.tariff.TariffLanguage;
import dksh.tariff.TariffSpecialDay;
import dksh.tariff.TariffSpecialDayList;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

public class SpecialDayEditor extends JPanel implements ActionListener
{
	static int		                           ICS_CHOOSER_WIDTH	= 640;
	static int		                           ICS_CHOOSER_HEIGHT	= 480;
	/**
	 * Reads the DTSTART value of an all-day event, an eight-digit year-month-day string with no
	 * separators; this one shared instance is used only by the import handler.
	 */
	private static final SimpleDateFormat      ICS_DATE_FORMAT		= new SimpleDateFormat("yyyyMMdd");

	/**
	 * Margin in pixels on the left, bottom and right of the editor; the top margin is 20.
	 */
	private static final int blankWidth = 30;

	final JButton add;
	final JButton edit;
	final JButton remove;
	final JButton importIcs;

	final JTable table = new JTable();
	/**
	 * Cells refuse edits, so every change to a day goes through the buttons and ends in a save.
	 */
	final DefaultTableModel tableModel = new DefaultTableModel()
	{
		public boolean isCellEditable(int row, int column)
		{
			return false;
		}
	};

	JPanel rightPanel;
	/**
	 * A single form instance serves the add, edit and import dialogs, so its fields carry over
	 * from one dialog to the next.
	 */
	final AddNewSpecialDay addNewPanel = new AddNewSpecialDay();

	SpecialDayEditor()
	{
		super(new BorderLayout(10, 5));
		setBorder(new EmptyBorder(20, blankWidth, blankWidth, blankWidth));
		setOpaque(false);

		// The list is loaded only when it is empty. After a load failure the editor still opens,
		// but with its buttons off, so no save can overwrite the stored days with the empty list.
		boolean loaded = true;
		if (TariffSpecialDayList.size() == 0)
		{
			try
			{
				TariffSpecialDayList.loadSetting();
			}
			catch (Exception e1)
			{
				loaded = false;
			}
		}

		add = new JButton(TariffLanguage.EDITOR_SPECIAL_DAY_ADD);
		edit = new JButton(TariffLanguage.EDITOR_SPECIAL_DAY_EDIT);
		remove = new JButton(TariffLanguage.EDITOR_SPECIAL_DAY_REMOVE);
		importIcs = new JButton(TariffLanguage.EDITOR_SPECIAL_DAY_IMPORT_ICS);
		add.setEnabled(loaded);
		edit.setEnabled(loaded);
		remove.setEnabled(loaded);
		importIcs.setEnabled(loaded);

		// The empty label fills the first of four equal rows, so the three buttons sit one row
		// below the top of the right panel.
		JPanel buttonPanel = new JPanel(new GridLayout(4, 1, 5, 5));
		buttonPanel.add(new JLabel(""));
		buttonPanel.add(add);
		buttonPanel.add(edit);
		buttonPanel.add(remove);
		buttonPanel.setOpaque(false);

		JPanel buttonPanel2 = new JPanel(new GridLayout(1, 1, 5, 5));
		// The import button sits in its own panel at the bottom of the right panel, apart from the
		// three list buttons above it.
		buttonPanel2.add(importIcs);
		buttonPanel2.setOpaque(false);

		rightPanel = new JPanel(new BorderLayout(5, 5));
		rightPanel.add(buttonPanel, BorderLayout.NORTH);
		rightPanel.add(buttonPanel2, BorderLayout.SOUTH);
		rightPanel.setOpaque(false);

		JScrollPane scroll = new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scroll.getViewport().setOpaque(false);
		scroll.setViewportBorder(BorderFactory.createEmptyBorder());

		add(scroll, BorderLayout.CENTER);
		add(rightPanel, BorderLayout.EAST);

		// Fills the table once before the listeners are attached.
		update();

		add.addActionListener(this);
		edit.addActionListener(this);
		remove.addActionListener(this);
		importIcs.addActionListener(this);
	}

	/**
	 * Rebuilds the whole table model from the list: the date as "dd / MM / yyyy", the type tag,
	 * and the first and second descriptions.
	 */
	void update()
	{
		String data[][] = new String[TariffSpecialDayList.size()][4];
		String column[] =
		{ TariffLanguage.EDITOR_SPECIAL_DAY_TITLE1, TariffLanguage.EDITOR_SPECIAL_DAY_TITLE2, TariffLanguage.EDITOR_SPECIAL_DAY_TITLE3, TariffLanguage.EDITOR_SPECIAL_DAY_TITLE4 };
		SimpleDateFormat sdf = new SimpleDateFormat("dd / MM / yyyy");

		for (int i = 0; i < TariffSpecialDayList.size(); i++)
		{
			TariffSpecialDay day = TariffSpecialDayList.get(i);
			data[i][0] = day.getDateTime().toString(sdf);
			data[i][1] = day.getDayType().getTag();
			// A day with fewer descriptions makes getDescription throw, and the cell is then left
			// empty.
			try
			{
				data[i][2] = day.getDescription(0);
			}
			catch (Exception e)
			{
				data[i][2] = "";
			}
			try
			{
				data[i][3] = day.getDescription(1);
			}
			catch (Exception e)
			{
				data[i][3] = "";
			}
		}

		// setDataVector replaces both rows and columns, and the table then rebuilds its columns,
		// so the widths below must be set again on every call.
		tableModel.setDataVector(data, column);
		table.setModel(tableModel);
		validate();
		// Date and type columns are capped at 100 and 120 pixels; the description columns share
		// the remaining width.
		table.getColumn(column[0]).setMaxWidth(100);
		table.getColumn(column[0]).setPreferredWidth(100);
		table.getColumn(column[1]).setMaxWidth(120);
		table.getColumn(column[1]).setPreferredWidth(120);
		table.getColumn(column[0]).setResizable(false);
		table.getColumn(column[1]).setResizable(false);
		table.getColumn(column[2]).setResizable(false);

		repaint();
	}

	public void actionPerformed(ActionEvent ae)
	{
		// Error dialogs are parented to the window holding this panel, or to the panel itself when
		// it is not yet in a window.
		Container contain = getTopLevelAncestor();
		if (null == contain)
		{
			contain = this;
		}

		int action;
		if (add.equals(ae.getSource()))
		{
			action = JOptionPane.showConfirmDialog(this, addNewPanel, TariffLanguage.EDITOR_SPECIAL_DAY_ADD_TITLE, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
			if (JOptionPane.OK_OPTION != action)
			{
				// Cancelling wipes the form so that the next dialog does not show these values
				// again.
				addNewPanel.clear();
				return;
			}
			// addDay's result is ignored: update() and the save run even when nothing was added.
			addNewPanel.addDay();
			update();

			try
			{
				TariffSpecialDayList.saveSetting();
			}
			catch (Exception e)
			{
				JOptionPane.showMessageDialog(contain, TariffLanguage.EDITOR_SPECIAL_DAY_SAVE_ERROR + "\n" + e.getMessage(), TariffLanguage.EDITOR_SPECIAL_DAY_SAVE, JOptionPane.ERROR_MESSAGE);
			}
		}
		else if (remove.equals(ae.getSource()))
		{
			// getSelectedRows returns indices in ascending order.
			int removeList[] = table.getSelectedRows();
			if (removeList.length > 0)
			{
				action = JOptionPane.showConfirmDialog(this, TariffLanguage.EDITOR_SPECIAL_DAY_REMOVE_MESSAGE + "?", TariffLanguage.EDITOR_SPECIAL_DAY_REMOVE_TITLE, JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
				if (JOptionPane.OK_OPTION != action)
				{
					return;
				}
				// Removing from the highest index down keeps the lower indices valid: for rows 1
				// and 3, row 3 goes first, whereas removing 1 first would shift the old row 4 into
				// index 3.
				for (int i = removeList.length - 1; i >= 0; i--)
				{
					TariffSpecialDayList.removeSpecialDay(removeList[i]);
				}
				update();

				try
				{
					TariffSpecialDayList.saveSetting();
				}
				catch (Exception e)
				{
					JOptionPane.showMessageDialog(contain, TariffLanguage.EDITOR_SPECIAL_DAY_SAVE_ERROR + "\n" + e.getMessage(), TariffLanguage.EDITOR_SPECIAL_DAY_SAVE, JOptionPane.ERROR_MESSAGE);
				}
			}
		}
		else if (edit.equals(ae.getSource()))
		{
			int editList;
			// With several rows selected, only the lowest one is edited.
			editList = table.getSelectedRow();
			if (editList != -1)
			{
				// Narrows the selection to the row being edited.
				table.getSelectionModel().setSelectionInterval(editList, editList);
				addNewPanel.setDay(editList);
				action = JOptionPane.showConfirmDialog(this, addNewPanel, TariffLanguage.EDITOR_EPSCIAL_DAY_EDIT_TITLE, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
				if (JOptionPane.OK_OPTION != action)
				{
					addNewPanel.clear();
					return;
				}
				// Replaces the list entry at that index with the form's values.
				addNewPanel.editDay(editList);
				update();

				try
				{
					TariffSpecialDayList.saveSetting();
				}
				catch (Exception e)
				{
					JOptionPane.showMessageDialog(contain, TariffLanguage.EDITOR_SPECIAL_DAY_SAVE_ERROR + "\n" + e.getMessage(), TariffLanguage.EDITOR_SPECIAL_DAY_SAVE, JOptionPane.ERROR_MESSAGE);
				}
			}
		}
		else if (importIcs.equals(ae.getSource()))
		{
			try
			{
				JFileChooser chooser = new JFileChooser();
				chooser.setDialogTitle(TariffLanguage.EDITOR_SPECIAL_DAY_IMPORT_ICS);
				chooser.setAcceptAllFileFilterUsed(false);
				// Only files accepted by the .ics filter are offered, since the all-files filter
				// is turned off.
				chooser.addChoosableFileFilter(new FileChooserFileFilter(".ics", "iCalendar"));

				chooser.setPreferredSize(new Dimension(ICS_CHOOSER_WIDTH, ICS_CHOOSER_HEIGHT));
				if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
				{
					return;
				}
				if (null != chooser.getSelectedFile())
				{
					File icsFile = chooser.getSelectedFile();

					// Compute the correct charset
					String[] charsetsToBeTested =
					{"UTF-8", "windows-1253", "ISO-8859-7"};
					CharsetDetector cd = new CharsetDetector();
					// The file is decoded with whichever charset the detector returns for the
					// three candidates.
					Charset charset = cd.detectCharset(icsFile, charsetsToBeTested);
					try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(icsFile), charset)))
					{
						String dateStr = null;
						String summary = null;
						while (br.ready())
						{
							String data = br.readLine();
							// A new event drops any date or summary left from an earlier one.
							if (data.equals("BEGIN:VEVENT"))
							{
								dateStr = null;
								summary = null;
							}
							else if (data.startsWith("DTSTART;VALUE=DATE:"))
							{
								// Only all-day start lines of exactly this form are read, and only
								// the text between the first and second colon is kept; a line with
								// nothing after the colon makes the index throw, and the outer
								// catch then ends the whole import.
								dateStr = data.split(":")[1];
							}
							else if (data.startsWith("SUMMARY:"))
							{
								summary = data.split(":")[1];
							}
							else if (data.equals("END:VEVENT"))
							{
								// An event with no date or no summary is skipped.
								if (null != dateStr && null != summary)
								{
									try
									{
										Date icsDate = ICS_DATE_FORMAT.parse(dateStr);
										// Imported days are always bank holidays, and a match must
										// have both the same date and this type.
										TariffDayType icsType = TariffDayType.BANK_HOLIDAY;
										int index = TariffSpecialDayList.getIndex(new TariffDateTime(icsDate), icsType);
										if (index != -1)
										{
											// For an existing day, the stored values are loaded
											// first and the summary is then merged in by setDesc,
											// so each match is confirmed in the edit dialog.
											addNewPanel.setDay(index);
											addNewPanel.setDesc(summary);
											action = JOptionPane.showConfirmDialog(this, addNewPanel, TariffLanguage.EDITOR_EPSCIAL_DAY_EDIT_TITLE, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
											if (JOptionPane.OK_OPTION != action)
											{
												addNewPanel.clear();
												dateStr = null;
												summary = null;
												// Cancel skips only this event, and reading goes on
												// with the next line.
												continue;
											}
											addNewPanel.editDay(index);
											dateStr = null;
											summary = null;
											update();
										}
										else
										{
											// Days not yet in the list are added without a dialog.
											addNewPanel.setIcsDay(icsDate);
											addNewPanel.setDesc(summary);
											addNewPanel.addDay();
											dateStr = null;
											summary = null;
											update();
										}
									}
									catch (Exception e)
									{
										// A failed event, such as an unparsable date, shows an
										// error and reading continues.
										JOptionPane.showMessageDialog(contain, TariffLanguage.EDITOR_SPECIAL_DAY_IMPORT_ICS_ERROR + "\n" + e.getMessage(), TariffLanguage.EDITOR_SPECIAL_DAY_IMPORT_ICS,
												JOptionPane.ERROR_MESSAGE);
									}
								}
							}
						}
					}
					// The list is saved once, after the whole file is read and closed; an
					// exception from the reading loop jumps past this save to the outer catch.
					try
					{
						TariffSpecialDayList.saveSetting();
					}
					catch (Exception e)
					{
						JOptionPane.showMessageDialog(contain, TariffLanguage.EDITOR_SPECIAL_DAY_SAVE_ERROR + "\n" + e.getMessage(), TariffLanguage.EDITOR_SPECIAL_DAY_SAVE, JOptionPane.ERROR_MESSAGE);
					}
				}
			}
			catch (Exception e)
			{
				JOptionPane.showMessageDialog(contain, TariffLanguage.EDITOR_SPECIAL_DAY_IMPORT_ICS_ERROR + "\n" + e.getMessage(), TariffLanguage.EDITOR_SPECIAL_DAY_IMPORT_ICS, JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Form shown as the message of the confirm dialogs; its values stay in the fields until
	 * clear(), addDay or editDay resets them.
	 */
	private class AddNewSpecialDay extends JPanel
	{
		private final JDateChooser date = new JDateChooser(null);
		private final JComboBox types = new JComboBox(TariffDayType.getFilteredTags());
		private final JTextField desc = new JTextField("");
		private final JTextField desc2 = new JTextField("");

		AddNewSpecialDay()
		{
			types.setSelectedItem(TariffDayType.BANK_HOLIDAY.getTag());
			TariffEditor.clipboard.addTextComponent(desc);
			TariffEditor.clipboard.addTextComponent(desc2);
			setLayout(new BorderLayout(5, 5));

			add(BorderTool.addTitledBorder(date.getPanel(), TariffLanguage.EDITOR_SPECIAL_DAY_TITLE1), BorderLayout.CENTER);

			JPanel panel = new JPanel(new GridLayout(3, 1, 5, 5));
			panel.add(BorderTool.addTitledBorder(types, TariffLanguage.EDITOR_SPECIAL_DAY_TITLE2));
			panel.add(BorderTool.addTitledBorder(desc, TariffLanguage.EDITOR_SPECIAL_DAY_TITLE3));
			panel.add(BorderTool.addTitledBorder(desc2, TariffLanguage.EDITOR_SPECIAL_DAY_TITLE4));
			// Keeps the width from the layout and fixes the height at 400 pixels.
			setPreferredSize(new Dimension(getPreferredSize().width, 400));
			add(panel, BorderLayout.SOUTH);
		}

		boolean addDay()
		{
			// Nothing is added when no date is chosen or the selected tag has no matching day type,
			// and the caller's update() then shows the list unchanged.
			if (null != TariffDayType.getEnum((String) types.getSelectedItem()) && null != date.getDate())
			{
				String descs[] =
				{ desc.getText(), desc2.getText() };
				TariffSpecialDayList.addSpecialDay(new TariffDateTime(date.getDate().getTime()), TariffDayType.getEnum((String) types.getSelectedItem()), descs);
				desc.setText("");
				desc2.setText("");
				return true;
			}
			else
			{
				return false;
			}
		}

		/**
		 * Builds a new TariffSpecialDay from the form and stores it at index; when the selected
		 * tag maps to no day type, it returns false and leaves the list unchanged.
		 */
		boolean editDay(int index)
		{
			if (null != TariffDayType.getEnum((String) types.getSelectedItem()))
			{
				String descs[] =
				{ desc.getText(), desc2.getText() };
				TariffSpecialDayList.set(index, new TariffSpecialDay(new TariffDateTime(date.getDate().getTime()), TariffDayType.getEnum((String) types.getSelectedItem()), descs));
				desc.setText("");
				desc2.setText("");
				return true;
			}
			else
			{
				return false;
			}
		}

		/**
		 * Loads the stored day at index into the form; a missing description becomes an empty
		 * field.
		 */
		void setDay(int index)
		{
			date.setDate(TariffSpecialDayList.get(index).getDateTime().getDate());
			types.setSelectedItem(TariffSpecialDayList.get(index).getDayType().getTag());
			try
			{
				desc.setText(TariffSpecialDayList.get(index).getDescription(0));
			}
			catch (Exception e)
			{
				desc.setText("");
			}
			try
			{
				desc2.setText(TariffSpecialDayList.get(index).getDescription(1));
			}
			catch (Exception e)
			{
				desc2.setText("");
			}
		}

		/**
		 * Puts an imported summary into the first description if that is empty, otherwise into the
		 * second. For example, with first "A", summary "B" replaces the second description; with
		 * first "B", nothing changes.
		 */
		void setDesc(String descStr)
		{
			if (desc.getText().equals(descStr))
			{
				return;
			}

			if ("".equals(desc.getText()))
			{
				desc.setText(descStr);
			}
			else
			{
				desc2.setText(descStr);
			}
		}

		void setIcsDay(Date icsDate)
		{
			date.setDate(icsDate);
			types.setSelectedItem(TariffDayType.BANK_HOLIDAY.getTag());
		}

		/**
		 * Resets to today's date, bank holiday and blank descriptions.
		 */
		void clear()
		{
			date.setDate(new Date());
			types.setSelectedItem(TariffDayType.BANK_HOLIDAY.getTag());
			desc.setText("");
			desc2.setText("");
		}
	}

}
