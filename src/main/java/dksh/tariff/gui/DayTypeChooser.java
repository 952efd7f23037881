package dksh.tariff.gui;

import dksh.guitool.BorderTool;
import dksh.tariff.TariffDayType;
import dksh.tariff.TariffLanguage;
import dksh.util.Xml;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

/**
 * The day types a program is available on: all day types on the left, the chosen ones (in the order
 * chosen) on the right. Written as the Day elements of the program's Available element.
 */
public class DayTypeChooser extends JPanel implements ActionListener
{
	/**
	 * chosenType and chosenModel always hold the same day types in the same order, the model as
	 * tags.
	 */
	final ArrayList<TariffDayType> chosenType = new ArrayList<TariffDayType>();
	/**
	 * Day types already chosen stay listed here; addType skips them if they are added again.
	 */
	final JList<String> available = new JList<String>(TariffDayType.getTags());
	final DefaultListModel<String> chosenModel = new DefaultListModel<String>();
	final JList<String> chosen = new JList<String>(chosenModel);
	final JButton add = new JButton(TariffLanguage.EDITOR_DAYTYPE_ADD);
	final JButton remove = new JButton(TariffLanguage.EDITOR_DAYTYPE_REMOVE);
	/**
	 * told after every change, so the program list can show the new title
	 */
	private final Runnable changed;

	DayTypeChooser(Runnable changed)
	{
		super(new BorderLayout(5, 5));
		this.changed = changed;
		setOpaque(false);
		setBorder(new EmptyBorder(10, 10, 10, 10));

		JPanel lists = new JPanel(new GridLayout(1, 2, 10, 0));
		lists.setOpaque(false);
		lists.add(BorderTool.addTitledBorder(new JScrollPane(available), TariffLanguage.EDITOR_DAYTYPE_TITLE));
		lists.add(BorderTool.addTitledBorder(new JScrollPane(chosen), TariffLanguage.EDITOR_DAYTYPE));

		JPanel buttons = new JPanel(new GridLayout(1, 2, 10, 0));
		buttons.setOpaque(false);
		buttons.add(add);
		buttons.add(remove);

		add(new JLabel("<html>" + TariffLanguage.EDITOR_DAYTYPE_HELP + "</html>"), BorderLayout.NORTH);
		add(lists, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);

		add.addActionListener(this);
		remove.addActionListener(this);
	}

	public void actionPerformed(ActionEvent ae)
	{
		if (ae.getSource() == add)
		{
			// Several types can be added at once, in list order.
			for (String tag : available.getSelectedValuesList())
				addType(TariffDayType.getEnum(tag));
		}
		else if (ae.getSource() == remove)
		{
			for (String tag : chosen.getSelectedValuesList())
			{
				chosenType.remove(TariffDayType.getEnum(tag));
				chosenModel.removeElement(tag);
			}
		}
		// The listener runs after every button press, even when nothing was selected.
		if (null != changed)
			changed.run();
	}

	void addType(TariffDayType type)
	{
		// Null and repeated day types are ignored, so each appears once.
		if (null == type || chosenType.contains(type))
			return;
		chosenType.add(type);
		chosenModel.addElement(type.getTag());
	}

	/**
	 * "Program [ Mon, Tue ]" style title, or the not-selected text.
	 */
	String getTitle()
	{
		if (chosenType.size() == 0)
			return TariffLanguage.EDITOR_DAYTYPE_NOT_SELECTED;
		// For example, MONDAY then FRIDAY gives "Mon, Fri".
		String title = "";
		for (TariffDayType type : chosenType)
			title += ("".equals(title) ? "" : ", ") + type.getShortTag();
		return title;
	}

	/**
	 * The Day elements, without the Available wrapper.
	 */
	String getXmlString()
	{
		String xml = "";
		for (TariffDayType type : chosenType)
			xml += Xml.add(type.toString(), "Day", 3);
		return xml;
	}

	/**
	 * Loads the chosen day types from the content of an Available element.
	 */
	void openProfile(String inputString)
	{
		chosenType.clear();
		chosenModel.clear();
		for (String day : Xml.get(inputString, "Day", -1))
		{
			TariffDayType type = TariffDayType.getEnum(day);
			// An unknown Day aborts the load; the day types already added stay chosen.
			if (null == type)
				throw new NullPointerException("Day");
			// Repeated Day elements collapse into one entry.
			addType(type);
		}
		// Notify after loading so the program title is refreshed.
		if (null != changed)
			changed.run();
	}
}
