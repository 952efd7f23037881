/*
 * Dialog body that asks for a panel, picked from the given array, and a duration in seconds. Focus
 * handling selects a field's text on entry. On exit it fills an empty field with 0 and strips
 * commas and minus signs.
 */
package dksh.screen.factory;

import dksh.guitool.BorderTool;
import dksh.guitool.LookAndFeel;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.DecimalFormatSymbols;

import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

@SuppressWarnings("serial")
public class ScreenFactoryPopupPanel extends JPanel implements FocusListener
{
	JComboBox referToPanel;
	JFormattedTextField second;
	
	public ScreenFactoryPopupPanel(Object[] panels)
	{
		referToPanel = new JComboBox(panels);
		
		JPanel refer = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
		refer.setBorder(new TitledBorder("Panel to show"));
		refer.add(BorderTool.getFixedSizeItem(referToPanel, 250, 25));
		
		// An Integer initial value gives the field a number format and a starting text of 3.
		second = new JFormattedTextField(3);
		second.addFocusListener(ScreenFactoryPopupPanel.this);
		
		JPanel time = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
		time.setBorder(new TitledBorder("Time duration (seconds)"));
		time.add(BorderTool.getFixedSizeItem(second, 250, 25));
		
		setLayout(new GridLayout(2, 1, 0, 0));
		add(refer);
		add(time);
	}
	
	public String getPanel()
	{
		// Items must be Strings, or this cast throws.
		return (String)referToPanel.getSelectedItem();
	}
	
	public int getTime()
	{
		// Grouping separators shown by the formatter are removed; throws NumberFormatException
		// if the rest is not a plain integer.
		String text = second.getText().replace(String.valueOf(DecimalFormatSymbols.getInstance().getGroupingSeparator()), "");
		// For example "1,200" parses as 1200 where the comma is the grouping separator.
		return Integer.parseInt(text);
	}
	
	public void focusGained(FocusEvent fe)
	{
        if(fe.getSource() instanceof JTextComponent)
        {
        	final JTextComponent jtc = (JTextComponent)fe.getSource();
        	// Selection is deferred until the focus event finishes, so the field's own focus
        	// handling does not undo it.
        	SwingUtilities.invokeLater(new Runnable()
        	{
        		public void run()
        		{
                	jtc.selectAll();
        		}
        	});
        }
    }
	
	public void focusLost(FocusEvent fe)
	{
		if(fe.getSource() instanceof JFormattedTextField)
		{
			JFormattedTextField jft = (JFormattedTextField)fe.getSource();
			String value = jft.getText();
			
			if("".equals(value))
			{
				value = "0";
			}
			
			// Stripping minus signs turns a negative entry positive, e.g. "-5" becomes "5".
			value = value.replaceAll(",", "");
			value = value.replaceAll("-", "");
			
			jft.setText(value);
		}
	}
	
	public static void main(String[] args) 
	{
		LookAndFeel.setDefault();
		// Shows the panel in an OK/Cancel dialog, then exits whichever button was pressed.
		JOptionPane.showConfirmDialog(null, new ScreenFactoryPopupPanel(new String[]{""}), "ScreenFactoryPopupPanel", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		
		System.exit(0);
	}
}
