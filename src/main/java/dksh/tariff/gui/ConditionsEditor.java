/*
 * Edits condition rows. Each row's combo boxes hold the enums' tags; getDisplayText and
 * getXmlString map them back to constants through getEnum, and openProfile selects tags from
 * stored names. The combo items must therefore match what getTags and getFilteredTags return. The
 * value input switches between a text field and a day type combo whenever the field changes.
 * parseValue and formatValue convert between the typed text and the stored BigDecimal, and
 * ExecutionsEditor uses them too.
 */
package dksh.tariff.gui;

import dksh.tariff.TariffComparator;
import dksh.tariff.TariffConditionField;
import dksh.tariff.TariffDayType;
import dksh.tariff.TariffFieldType;
import dksh.tariff.TariffLanguage;
import dksh.tariff.TariffLogic;
import dksh.tariff.TariffPeriod;
import dksh.util.Xml;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Rows of conditions (logic, field, comparator, value) as TariffCondition reads them from a
 * Condition element. Time fields take HH:mm:ss (stored as the second of day), day type fields a day
 * type (stored as its ordinal), other fields a number.
 */
public class ConditionsEditor extends RowsEditor<ConditionsEditor.ConditionRow>
{
	ConditionsEditor()
	{
		super("EDITOR_CONDITION_TITLE_", 5, TariffLanguage.EDITOR_CONDITION_TITLE);
	}

	ConditionRow newRow()
	{
		return new ConditionRow();
	}

	/**
	 * Summary lines such as "AND Entry Time >= 07:00:00", html line breaks between them; "" when
	 * there are no conditions.
	 */
	String getDisplayText()
	{
		String text = "";
		for (ConditionRow row : rows)
		{
			// The NONE logic has the tag "", so a NONE row starts directly with the field name.
			String logic = TariffLogic.getEnum((String) row.logic.getSelectedItem()).getTag();
			text += ("".equals(logic) ? "" : logic + " ") + row.field.getSelectedItem() + " " + row.comparator.getSelectedItem() + " "
					+ row.getValueText() + "<br>";
		}
		return text;
	}

	String getXmlString(int level)
	{
		String xml = "";
		for (ConditionRow row : rows)
		{
			String data = "";
			// Logic and Comparator are written as constant names such as GREATER_EQUAL rather than
			// tags; their getEnum accepts both forms when reading back.
			data += Xml.add(TariffLogic.getEnum((String) row.logic.getSelectedItem()).toString(), "Logic");
			data += Xml.add(TariffConditionField.getEnum((String) row.field.getSelectedItem()).toString(), "Field");
			data += Xml.add(TariffComparator.getEnum((String) row.comparator.getSelectedItem()).toString(), "Comparator");
			// toPlainString keeps the value free of exponent notation, e.g. 25200 rather than
			// 2.52E+4.
			data += Xml.add(row.getValue().toPlainString(), "Value");
			xml += Xml.add(data, "Condition", level);
		}
		return xml;
	}

	/**
	 * Replaces the rows with every Condition element found in the input.
	 */
	void openProfile(String inputString)
	{
		clear();
		for (String conditxml : Xml.get(inputString, "Condition", -1))
		{
			ConditionRow row = addRow();
			TariffLogic logic = TariffLogic.getEnum(Xml.get(conditxml, "Logic"));
			TariffConditionField field = TariffConditionField.getEnum(Xml.get(conditxml, "Field"));
			TariffComparator comparator = TariffComparator.getEnum(Xml.get(conditxml, "Comparator"));
			// The row was already added above, so it remains in the list when an unknown name
			// aborts loading.
			if (null == logic || null == field || null == comparator)
				throw new NullPointerException("Condition");
			row.logic.setSelectedItem(logic.getTag());
			row.field.setSelectedItem(field.getTag());
			row.comparator.setSelectedItem(comparator.getTag());
			// A missing Value element reaches new BigDecimal(null), which throws
			// NullPointerException.
			row.setValue(new BigDecimal(Xml.get(conditxml, "Value")));
		}
		revalidate();
		repaint();
	}

	/**
	 * Reads a value typed for a field of the given type: HH:mm(:ss) for time, otherwise a number.
	 */
	static BigDecimal parseValue(TariffFieldType type, String text)
	{
		text = text.trim();
		if (TariffFieldType.TIME == type && text.contains(":"))
		{
			// "07:30" gives 7*3600 + 30*60 = 27000 and "07:30:15" gives 27015. Hours and minutes
			// are not range-checked, and TIME text without a colon falls through and is read as
			// plain seconds.
			String[] part = text.split(":");
			int second = Integer.parseInt(part[0]) * 3600 + Integer.parseInt(part[1]) * 60;
			if (part.length > 2)
				second += Integer.parseInt(part[2]);
			return new BigDecimal(second);
		}
		// Empty text reads as zero instead of throwing NumberFormatException.
		if ("".equals(text))
			return BigDecimal.ZERO;
		return new BigDecimal(text);
	}

	static String formatValue(TariffFieldType type, BigDecimal value)
	{
		if (TariffFieldType.TIME == type)
			return TariffPeriod.toString(value.intValue());
		// Ordinals outside the enum, e.g. 9, fall through and are shown as the plain number.
		if (TariffFieldType.DAY_TYPE == type && value.intValue() >= 0 && value.intValue() < TariffDayType.values().length)
			return TariffDayType.values()[value.intValue()].getTag();
		return value.toPlainString();
	}

	/**
	 * One condition line.
	 */
	class ConditionRow extends JPanel implements ActionListener
	{
		final JComboBox<String> logic = new JComboBox<String>(TariffLogic.getTags());
		final JComboBox<String> field = new JComboBox<String>(TariffConditionField.getFilteredTags());
		final JComboBox<String> comparator = new JComboBox<String>(TariffComparator.getTags());
		final JTextField value = new JTextField("0");
		/**
		 * Lists all day types in declaration order, so the selected index equals the ordinal that
		 * getValue stores.
		 */
		final JComboBox<String> dayType = new JComboBox<String>(TariffDayType.getTags());
		final JPanel valuePanel = new JPanel(new BorderLayout());
		final JButton remove = new JButton("-");

		ConditionRow()
		{
			super(new GridLayout(1, 5, 3, 0));
			setOpaque(false);
			setBorder(new EmptyBorder(1, 0, 1, 0));
			valuePanel.setOpaque(false);
			value.setHorizontalAlignment(JTextField.CENTER);
			TariffEditor.clipboard.addTextComponent(value);
			add(logic);
			add(field);
			add(comparator);
			add(valuePanel);
			JPanel removePanel = new JPanel(new BorderLayout());
			removePanel.setOpaque(false);
			removePanel.add(remove, BorderLayout.CENTER);
			removePanel.add(Box.createHorizontalStrut(20), BorderLayout.WEST);
			add(removePanel);
			field.addActionListener(this);
			remove.addActionListener(this);
			// Sets the value input for the first field before any selection change fires.
			updateValueInput();
		}

		TariffFieldType getType()
		{
			return TariffConditionField.getEnum((String) field.getSelectedItem()).getType();
		}

		private void updateValueInput()
		{
			valuePanel.removeAll();
			// Which input is shown decides where getValue reads from.
			if (TariffFieldType.DAY_TYPE == getType())
				valuePanel.add(dayType, BorderLayout.CENTER);
			else
				valuePanel.add(value, BorderLayout.CENTER);
			field.setToolTipText(TariffConditionField.getEnum((String) field.getSelectedItem()).getToolTipText());
			valuePanel.revalidate();
			valuePanel.repaint();
		}

		BigDecimal getValue()
		{
			// The index is the ordinal, e.g. Monday is 1.
			if (TariffFieldType.DAY_TYPE == getType())
				return new BigDecimal(dayType.getSelectedIndex());
			return parseValue(getType(), value.getText());
		}

		String getValueText()
		{
			// Text that does not parse, such as "abc" in a number field, shows up unchanged in the
			// summary instead of raising an error.
			try
			{
				return formatValue(getType(), getValue());
			}
			catch (Exception e)
			{
				return value.getText();
			}
		}

		void setValue(BigDecimal data)
		{
			// Called first so the input matches the field that openProfile has just selected;
			// otherwise a day type value could go into the text field.
			updateValueInput();
			// setSelectedIndex throws IllegalArgumentException for an ordinal outside the day type
			// list.
			if (TariffFieldType.DAY_TYPE == getType())
				dayType.setSelectedIndex(data.intValue());
			else
				value.setText(formatValue(getType(), data));
		}

		public void actionPerformed(ActionEvent ae)
		{
			if (ae.getSource() == field)
				updateValueInput();
			else if (ae.getSource() == remove)
				removeRow(this);
		}
	}
}
