/*
 * Edits execution rows. The selected action decides both which inputs are enabled (updateInput)
 * and what getDisplayText and getXmlString emit. isRelatedToField controls the field and
 * useConfigValue controls the value. Tags in the combos are mapped back to constants through
 * TariffAction.getEnum and TariffExecutionField.getEnum. Values are parsed and formatted with
 * ConditionsEditor's helpers, using the type of the chosen field.
 */
package dksh.tariff.gui;

import dksh.tariff.TariffAction;
import dksh.tariff.TariffExecutionField;
import dksh.tariff.TariffFieldType;
import dksh.tariff.TariffLanguage;
import dksh.util.Xml;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Rows of executions (field, action, value) as TariffExecution reads them from an Execution
 * element. Actions that are not tied to a field (coupon redemption) store the field NONE; actions
 * that take their value from coupons or the rate store the value 0.
 */
public class ExecutionsEditor extends RowsEditor<ExecutionsEditor.ExecutionRow>
{
	ExecutionsEditor()
	{
		super("EDITOR_EXECUTION_TITLE_", 4, TariffLanguage.EDITOR_EXECUTION_TITLE);
	}

	ExecutionRow newRow()
	{
		return new ExecutionRow();
	}

	/**
	 * Summary lines such as "Step Amount (Once) = 0", html line breaks between them.
	 */
	String getDisplayText()
	{
		String text = "";
		for (ExecutionRow row : rows)
		{
			TariffAction action = row.getAction();
			// An action with no field and no configured value shows only its tag.
			text += (action.isRelatedToField() ? row.field.getSelectedItem() + " " : "") + action.getTag()
					+ (action.useConfigValue() ? " " + row.value.getText() : "") + "<br>";
		}
		return text;
	}

	String getXmlString()
	{
		String xml = "";
		for (ExecutionRow row : rows)
		{
			TariffAction action = row.getAction();
			String data = "";
			data += Xml.add(action.toString(), "Action");
			// When the action ignores the field, NONE is written whatever the disabled combo still
			// shows.
			data += Xml.add(action.isRelatedToField() ? TariffExecutionField.getEnum((String) row.field.getSelectedItem()).toString()
					: TariffExecutionField.NONE.toString(), "Field");
			// The disabled value box's text is ignored and "0" is stored.
			data += Xml.add(action.useConfigValue() ? row.getValue().toPlainString() : "0", "Value");
			xml += Xml.add(data, "Execution", 7);
		}
		return xml;
	}

	/**
	 * Replaces the rows with every Execution element found in the input.
	 */
	void openProfile(String inputString)
	{
		clear();
		for (String executexml : Xml.get(inputString, "Execution", -1))
		{
			TariffAction action = TariffAction.getEnum(Xml.get(executexml, "Action"));
			TariffExecutionField field = TariffExecutionField.getEnum(Xml.get(executexml, "Field"));
			// Checked before addRow, so an element with an unknown name aborts loading without
			// adding a row for it.
			if (null == action || null == field)
				throw new NullPointerException("Execution");
			ExecutionRow row = addRow();
			row.action.setSelectedItem(action.getTag());
			// For NONE the field combo keeps its default selection.
			if (TariffExecutionField.NONE != field)
				row.field.setSelectedItem(field.getTag());
			BigDecimal value = new BigDecimal(Xml.get(executexml, "Value"));
			// Formatted with the stored field's type; a NONE field is neither TIME nor DAY_TYPE,
			// so its value is shown as a plain number.
			row.value.setText(ConditionsEditor.formatValue(field.getType(), value));
		}
		revalidate();
		repaint();
	}

	/**
	 * One execution line.
	 */
	class ExecutionRow extends JPanel implements ActionListener
	{
		final JComboBox<String> field = new JComboBox<String>(TariffExecutionField.getFilteredTags());
		final JComboBox<String> action = new JComboBox<String>(TariffAction.getFilteredTags());
		final JTextField value = new JTextField("0");
		final JButton remove = new JButton("-");

		ExecutionRow()
		{
			super(new GridLayout(1, 4, 3, 0));
			setOpaque(false);
			setBorder(new EmptyBorder(1, 0, 1, 0));
			value.setHorizontalAlignment(JTextField.CENTER);
			TariffEditor.clipboard.addTextComponent(value);
			add(field);
			add(action);
			add(value);
			add(remove);
			action.addActionListener(this);
			remove.addActionListener(this);
			// Sets the enabled state for the first action before any selection change fires.
			updateInput();
		}

		TariffAction getAction()
		{
			return TariffAction.getEnum((String) action.getSelectedItem());
		}

		BigDecimal getValue()
		{
			// The type comes from the field combo even while it is disabled, so a TIME field still
			// accepts HH:mm text.
			TariffFieldType type = TariffExecutionField.getEnum((String) field.getSelectedItem()).getType();
			return ConditionsEditor.parseValue(type, value.getText());
		}

		private void updateInput()
		{
			// Disabled inputs keep their contents and can be enabled again by choosing another
			// action.
			field.setEnabled(getAction().isRelatedToField());
			value.setEnabled(getAction().useConfigValue());
			action.setToolTipText(getAction().getToolTipText());
		}

		public void actionPerformed(ActionEvent ae)
		{
			if (ae.getSource() == action)
				updateInput();
			else if (ae.getSource() == remove)
				removeRow(this);
		}
	}
}
