/*
 * Staff editor panel holding a two-column table model that refuses editing in every cell; its
 * constructor only runs the AbstractPanel setup that registers the menu dock button with the back
 * pane.
 */
package dksh.boxgui.panels;

import dksh.boxgui.elements.PBackPane;
import dksh.boxgui.elements.PLang;

import java.awt.event.ActionListener;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class BasicStaffEditor extends AbstractPanel implements ActionListener {
	String[] columns = {PLang.STAFF_COLUMN_ID, PLang.STAFF_COLUMN_NAME};
	private final DefaultTableModel staffData = new DefaultTableModel() {
		// False for every cell, so the table never opens a cell editor.
		public boolean isCellEditable(int row, int column) { return false; }
	};
	private final JTable staffTable = new JTable(staffData);
	public BasicStaffEditor(PBackPane backPane) {
		super(backPane);
	}


}
