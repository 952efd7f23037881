package dksh.tariff.gui;

import dksh.tariff.TariffLanguage;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Common part of ConditionsEditor and ExecutionsEditor: the column titles with a "+" button that
 * adds a row, and the rows below them in a titled box.
 */
abstract class RowsEditor<R extends JPanel> extends JPanel implements ActionListener
{
	/**
	 * rows and rowPanel hold the same rows in the same order; addRow, removeRow and clear change
	 * both together.
	 */
	final ArrayList<R> rows = new ArrayList<R>();
	final JPanel rowPanel = new JPanel();
	final JButton add = new JButton("+");

	/**
	 * @param columnTitle TariffLanguage name of the column titles, numbered from 0 to columns - 1
	 */
	RowsEditor(String columnTitle, int columns, String title)
	{
		super(new BorderLayout(0, 3));
		setOpaque(false);
		rowPanel.setLayout(new BoxLayout(rowPanel, BoxLayout.Y_AXIS));
		rowPanel.setOpaque(false);

		JPanel header = new JPanel(new GridLayout(1, columns, 3, 0));
		header.setOpaque(false);
		// Titles are looked up as columnTitle with index 0 to columns - 1, one label per header
		// cell.
		for (int i = 0; i < columns; i++)
			header.add(new JLabel(TariffLanguage.getText(columnTitle, i), SwingConstants.CENTER));

		JPanel north = new JPanel(new BorderLayout());
		north.setOpaque(false);
		north.add(header, BorderLayout.CENTER);
		north.add(add, BorderLayout.EAST);
		add.addActionListener(this);

		JPanel holder = new JPanel(new BorderLayout());
		holder.setOpaque(false);
		// In NORTH the rows keep their preferred height and stack at the top instead of stretching
		// over the box.
		holder.add(rowPanel, BorderLayout.NORTH);
		// rows fill the width, so they line up with the header columns
		holder.setBorder(BorderFactory.createTitledBorder(title));

		add(north, BorderLayout.NORTH);
		add(holder, BorderLayout.CENTER);
		setBorder(new EmptyBorder(5, 5, 5, 5));
	}

	/**
	 * Builds one row for addRow; the subclass must not add it to rowPanel itself.
	 */
	abstract R newRow();

	public void actionPerformed(ActionEvent ae)
	{
		if (ae.getSource() == add)
			addRow();
	}

	R addRow()
	{
		R row = newRow();
		rows.add(row);
		rowPanel.add(row);
		// The panel is laid out again, or the new row would not show until the next resize.
		revalidate();
		repaint();
		return row;
	}

	void removeRow(R row)
	{
		// Removal is by identity, as JPanel does not override equals. A row not in the list
		// changes nothing.
		rows.remove(row);
		rowPanel.remove(row);
		revalidate();
		repaint();
	}

	/**
	 * Removes all rows, before a profile's rows are loaded.
	 */
	void clear()
	{
		// Unlike addRow and removeRow, this does not revalidate or repaint. The following addRow
		// calls do that.
		rows.clear();
		rowPanel.removeAll();
	}
}
