/*
 * Panel for picking one object inside a chosen panel so that object's location can be reset to
 * (0,0). Choosing a panel in the upper combo asks the layout editor for that panel's object names
 * and rebuilds the lower combo from them. getObject then turns the chosen entry into a zero-based
 * index.
 */
package dksh.screen.factory;

import dksh.guitool.BorderTool;
import dksh.guitool.LookAndFeel;
import dksh.screen.ScreenLayoutEditor;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class ScreenFactoryResetLocation extends JPanel implements ActionListener{
	ScreenLayoutEditor layout;
	JComboBox referToPanel, object;
	JPanel selObj;

	public ScreenFactoryResetLocation( Object [] panels , ScreenLayoutEditor layout ){
		this.layout = layout;

		// create object
		object = new JComboBox();

		// select object
		selObj = new JPanel(new FlowLayout(FlowLayout.CENTER,10,10));
		selObj.setBorder( new TitledBorder("Select Object ( reset object to (0,0) )"));
		selObj.add(BorderTool.getFixedSizeItem(object,250,25));

		// select panel
		referToPanel = new JComboBox(panels);
		JPanel refer = new JPanel(new FlowLayout(FlowLayout.CENTER, 10,10));
		refer.setBorder(new TitledBorder("Select Panel"));
		refer.add(BorderTool.getFixedSizeItem(referToPanel,250,25));

		// all
		setLayout(new GridLayout(2,1,0,0));
		add(refer);
		add(selObj);

		referToPanel.addActionListener(this);

		// Selecting index 0 fires an action event even when nothing changes, which fills the
		// object list for the first panel; this needs a non-empty panels array and the listener
		// registered first.
		referToPanel.setSelectedIndex(0);	// refresh object to first panel
	}

	public void setObjects( Object [] objectlist ){
		selObj.removeAll();

		// A new combo replaces the old one, so validate and repaint are needed for the panel to
		// lay out and draw it.
		object = new JComboBox( objectlist );
		selObj.add(BorderTool.getFixedSizeItem(object,250,25));

		validate();
		repaint();
	}

	public String getPanel(){
		return (String)referToPanel.getSelectedItem();
	}

	public int getObject(){
		// Entries must start with a number and a colon, e.g. "3:Label" gives 2; with nothing
		// selected or no numeric prefix this throws.
		return Integer.parseInt( ((String) object.getSelectedItem()).split(":")[0] )-1;
	}

	/* ActionListener */
	public void actionPerformed(ActionEvent ae){
		// With a null layout, as in main, the object list stays empty.
		if(    null != layout
		    && referToPanel.equals(ae.getSource()) ){
			setObjects(layout.getObjectNames(getPanel()));
		}
	}

	public static void main(String args[]){
		LookAndFeel.setDefault();

		JOptionPane.showConfirmDialog(null,
		                              new ScreenFactoryResetLocation( new String[]{""}, null ),
		                              "ScreenFactoryResetLocation",
		                              JOptionPane.OK_CANCEL_OPTION,
		                              JOptionPane.PLAIN_MESSAGE);

		System.exit(0);
	}
}
