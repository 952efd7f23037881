/*
 * Form for picking an output action (set a level, generate a pulse or suspend a pulse), with a
 * level and a period in milliseconds. Changing the type enables only the fields that type uses.
 * main shows the form on its own in an OK/Cancel dialog and exits once the dialog closes.
 */
package dksh.devtool;

import dksh.guitool.BorderTool;
import dksh.guitool.JIntegerChooser;
import dksh.guitool.LookAndFeel;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class DannyStyle7188Output extends JPanel implements ActionListener {

	JComboBox outputType = new JComboBox(new String[] {"Set Level",
			  	"Generate Pulse", "Suspend Pulse"});
	
	JComboBox outputLevel = new JComboBox(new String[] {"LOW (0)", "HIGH (1)"});
	
	/**
	 * Period defaults to 5000 ms, has no upper bound below Integer.MAX_VALUE and steps by 1000.
	 */
	JIntegerChooser outputPeriod = new JIntegerChooser(5000, 0, Integer.MAX_VALUE, 1000);
		
	public DannyStyle7188Output() {
		((JLabel)outputType.getRenderer()).setHorizontalAlignment(JLabel.CENTER);
		((JLabel)outputLevel.getRenderer()).setHorizontalAlignment(JLabel.CENTER);
		this.setLayout(new GridLayout(3,1,3,3));
		this.add(BorderTool.addTitledBorder(outputType, "Output Type"));
		this.add(BorderTool.addTitledBorder(outputLevel, "Output Level"));
		this.add(BorderTool.addTitledBorder(outputPeriod, "Period ( time in ms )"));
		outputType.addActionListener(this);
		// Selecting after the listener is attached fires actionPerformed, so the fields start in
		// the Set Level state.
		outputType.setSelectedIndex(0);
	}
	
	public void actionPerformed(ActionEvent ae) {
		// Set Level uses only the level, Generate Pulse uses level and period, and Suspend Pulse
		// uses neither.
		if(outputType.getSelectedIndex() == 0) {
			outputLevel.setEnabled(true);
			outputPeriod.setEnabled(false);
		}else if(outputType.getSelectedIndex() == 1) {
			outputLevel.setEnabled(true);
			outputPeriod.setEnabled(true);
		}else {
			outputLevel.setEnabled(false);
			outputPeriod.setEnabled(false);
		}
	}
	
	public static void main(String[] argv) {
		LookAndFeel.setDefault();
		JOptionPane.showConfirmDialog(null, new DannyStyle7188Output(), "Output",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		System.exit(0);
	}
	
}
