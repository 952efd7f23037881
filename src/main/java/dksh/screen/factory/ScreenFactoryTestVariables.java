package dksh.screen.factory;

import dksh.guitool.BorderTool;
import dksh.guitool.LookAndFeel;

import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * Panel to define test variables
 * 
 */
public class ScreenFactoryTestVariables extends JPanel 
{		
	/** text field to enter variable name */
	JTextField varName = new JTextField("");

	/** text field for variable content */
	JTextField varContent;
	
	/**
	 * Constructor to define test variables
	 */
	public ScreenFactoryTestVariables()
	{
        JPanel name = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
        // The name is entered without the percent signs that surround the variable where it is
        // used.
        name.setBorder(new TitledBorder("Variable Name ( e.g. input \"name\" for variable %name% )"));
        name.add(BorderTool.getFixedSizeItem(varName, 380, 25));
        
        varContent = new JTextField("");
        JPanel content = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
        content.setBorder(new TitledBorder("Variable Content"));
        content.add(BorderTool.getFixedSizeItem(varContent, 380, 25));
        
        setLayout(new GridLayout(2, 1, 0, 0));
	        add(name);
	        add(content);
	}
	
    /**
     * To get the variable name
     * 
     * @return - name of the variable
     */
    @Override
    public String getName(){
        // Returns an empty string instead of null when the field is missing.
        if(null != varName){
            return varName.getText();
        }
        else{
            return "";
        }
    }   	

    /**
     * To get the variable content
     * 
     * @return - content of the variable
     */
    public String getContent(){
        // Returns an empty string instead of null when the field is missing.
        if(null != varContent){
            return varContent.getText();
        }
        else{
            return "";
        }
    }     
    
	public static void main(String[] args)
	{
	       LookAndFeel.setDefault();
		JOptionPane.showConfirmDialog(null, new ScreenFactoryTestVariables(), "ScreenFactoryTestVariables", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		System.exit(0);
	}

}
