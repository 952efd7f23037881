/*
 * Holds any number of StepCheckEditor panels and shows one at a time, picked from a numbered combo
 * box. The list and the combo must stay in step, with item i selecting check i. actionPerformed
 * handles add, remove and selection, swapping the shown check under the header and refreshing the
 * enclosing window. The display, detail and XML methods walk the list in order.
 */
package dksh.tariff.gui;

import dksh.tariff.TariffLanguage;
import dksh.util.Xml;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class StepChecksEditor extends JPanel implements ActionListener
{
	/**
	 * Index i here pairs with item i of checkSelect.
	 */
	final ArrayList<StepCheckEditor> checks = new ArrayList<StepCheckEditor>();
	final JComboBox checkSelect = new JComboBox();
	final JButton add;
	final JButton remove;
	final JPanel panel;

	StepChecksEditor()
	{
		super(new BorderLayout(0, 5));
		setOpaque(false);

		((JLabel) checkSelect.getRenderer()).setHorizontalAlignment(SwingConstants.CENTER);
		checkSelect.setPreferredSize(new Dimension(200, checkSelect.getPreferredSize().height));
		checkSelect.setBorder(new EmptyBorder(0, 0, 0, 0));

		add = new JButton("+");
		remove = new JButton("-");
		// Gives the remove button the same size as the add button.
		remove.setPreferredSize(add.getPreferredSize());
		panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
		panel.setOpaque(false);

		panel.add(checkSelect);
		panel.add(add);
		panel.add(remove);
		panel.setBorder(new EmptyBorder(5, 0, 0, 0));

		add(panel, BorderLayout.NORTH);

		// Both stay off until the first check is added.
		remove.setEnabled(false);
		checkSelect.setEnabled(false);

		add.addActionListener(this);
		remove.addActionListener(this);
		checkSelect.addActionListener(this);
	}

	public void actionPerformed(ActionEvent ae)
	{
		if(ae.getSource().equals(add))
		{
			checks.add(new StepCheckEditor());
			checkSelect.addItem(TariffLanguage.EDITOR_STEP_CHECK_TITLE+" "+checks.size());
			// Selecting the new item fires the combo's action event, which calls this method again
			// and shows the new check.
			checkSelect.setSelectedIndex(checks.size()-1);
		}
		else if(ae.getSource().equals(remove))
		{
			// The listener is detached so that selection changes during removal do not run the
			// selection branch halfway through.
			checkSelect.removeActionListener(this);
			// With checks 1 to 3 and the first one removed, the list holds the old 2 and 3, while
			// the combo keeps the titles 1 and 2.
			checks.remove(checkSelect.getSelectedIndex());
			// items are numbered, so dropping the last one keeps the titles in order
			checkSelect.removeItemAt(checks.size());

			// Clears the shown check, leaving only the header until a selection puts one back.
			removeAll();
			add(panel, BorderLayout.NORTH);
			if (null != getTopLevelAncestor())
			{
				getTopLevelAncestor().validate();
				getTopLevelAncestor().repaint();
			}
			else
			{
				validate();
				repaint();
			}
			checkSelect.addActionListener(this);
			if (checks.size() > 0)
			{
				// Re-selecting the first item fires the event that shows it; when no checks
				// remain, the area below the header stays empty.
				checkSelect.setSelectedIndex(0);
			}
		}
		else if(ae.getSource().equals(checkSelect))
		{
			if(checks.size()>0)
			{
				removeAll();
				add(panel, BorderLayout.NORTH);
				add(checks.get(checkSelect.getSelectedIndex()), BorderLayout.CENTER);

				if (null != getTopLevelAncestor())
				{
					getTopLevelAncestor().validate();
					getTopLevelAncestor().repaint();
				}
				else
				{
					validate();
					repaint();
				}
			}
		}
		// Remove and the selector are enabled only while at least one check exists.
		remove.setEnabled(checks.size() > 0);
		checkSelect.setEnabled(checks.size() > 0);
	}

	String getDisplayText()
	{
		if (checks.size() == 0)
		{
			return "";
		}
		// Count summary: two checks give "<html>2 Step Checks</html>".
		return "<html>" + checks.size() + " Step Check" + (checks.size() > 1 ? "s" : "") + "</html>";
	}

	String getStepDetails()
	{
		if(checks.size()==0)
		{
			return "";
		}
		String text="<html>";

		for (StepCheckEditor check : checks)
		{
			// A line break goes before every check after the first, since only the first finds
			// text still equal to the bare opening tag.
			if (!"<html>".equals(text))
			{
				text += "<br>";
			}
			text += "<b>Step Check " + (checks.indexOf(check) + 1) + "</b><br>";
			text += check.getDisplayText();
		}

		return text+"</html>";
	}

	String getXmlString()
	{
		String xml="";

		for (StepCheckEditor check : checks)
		{
			// Each check's XML is wrapped in its own Check element, in list order; an empty list
			// gives "".
			xml+=Xml.add(check.getXmlString(), "Check", 6);
		}

		return xml;
	}

}
