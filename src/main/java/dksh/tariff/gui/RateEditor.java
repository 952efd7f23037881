package dksh.tariff.gui;

import dksh.guitool.BorderTool;
import dksh.guitool.JDoubleField;
import dksh.guitool.JFileTextField;
import dksh.guitool.JIntegerChooser;
import dksh.tariff.TariffConditionField;
import dksh.tariff.TariffLanguage;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Editor panel shared by the rate editors. Subclasses supply the XML form through getXmlString and
 * load it back through openProfile.
 */
public abstract class RateEditor extends JPanel
{

    /**
     * The hint is HTML, so the quote is escaped for Java and '<' is written as &lt; to keep the
     * listed characters visible.
     */
    final JFileTextField rateTitle =
	    new JFileTextField(
		    250,
		    "Hourly Rate",
		    "<html>" + TariffLanguage.EDITOR_RATE_TITLE_HINTS
			    + "<br><center>\\&nbsp;/&nbsp;:&nbsp;*&nbsp;?&nbsp;\"&nbsp;&lt;&nbsp;>&nbsp;|</center></html>");

    /**
     * time slot being edited
     */
    final JLabel time = new JLabel("");

    /**
     * finalized amount in frame to be added per step
     */
    final JDoubleField amount = new JDoubleField(10.00);

    /**
     * length of step in seconds
     */
    final JIntegerChooser step = new JIntegerChooser(3600, 1, 86400, 1800);

    /**
     * for extending step length while calculating step length
     */
    final JIntegerChooser incStep = new JIntegerChooser(1, 0, 999, 1);

    /**
     * for disable the rate after certain length from the time pointed by time pointer
     */
    final JIntegerChooser disableStep = new JIntegerChooser(0, 0, 999, 1);

    /**
     * for reset the global step counter once selected and apply
     */
    final JCheckBox resetStep = new JCheckBox(TariffLanguage.EDITOR_RATE_RESET_STEP, false);

    /**
     * for extending local step length while calculating local step length
     */
    final JIntegerChooser localIncStep = new JIntegerChooser(1, 0, 999, 1);

    /**
     * for disable the rate after certain local step length from the last local reset timepointer
     */
    final JIntegerChooser localDisableStep = new JIntegerChooser(0, 0, 999, 1);

    /**
     * change the step increment by content of given register
     */
    final JComboBox registerInc = new JComboBox<String>(TariffConditionField.getRegisters());

    /**
     * constraint method action button
     */
    JButton constraintRule;

    /**
     * step checks method action button
     */
    JButton stepCheck;

    JLabel constraintText;

    JLabel stepCheckText;

    StepChecksEditor steps;

    ConstraintEditor constraint;

    JPanel panel2, panel3, panel4, panel5, panel6;

    JPanel panelG, panelGs;

    JPanel panelL, panelLr;

    RateEditor()
    {
	// The vertical gap of 2 separates the NORTH block (panel2) from the CENTER block (panel3).
	super(new BorderLayout(0, 2));
	setOpaque(false);

	// init panel2
	panel2 = new JPanel(new GridLayout(2, 2, 2, 2));
	panel2.setOpaque(false);
	// The 2x2 grid fills row by row: title and time on top, then amount and step.
	panel2.add(BorderTool.addTitledBorder(rateTitle, TariffLanguage.EDITOR_RATE_TITLE));
	panel2.add(BorderTool.addTitledBorder(time, TariffLanguage.EDITOR_RATE_TIME));
	panel2.add(BorderTool.addTitledBorder(amount, TariffLanguage.EDITOR_RATE_AMOUNT));
	panel2.add(BorderTool.addTitledBorder(step, TariffLanguage.EDITOR_RATE_STEP));

	// init panelG
	resetStep.setHorizontalTextPosition(SwingConstants.LEFT);
	// A 9pt font keeps the checkbox label small beside the increment chooser in one row.
	resetStep.setFont(resetStep.getFont().deriveFont(9.0f));
	resetStep.setOpaque(false);

	panelGs = new JPanel(new GridBagLayout());
	panelGs.setOpaque(false);
	// Only the chooser has weightx 1.0, so it takes all extra width and the checkbox keeps its
	// preferred size.
	panelGs.add(incStep, new GridBagConstraints(0, 0, 1, 1, 1.00, 0.00,
		GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 10), 0, 0));
	panelGs.add(resetStep, new GridBagConstraints(1, 0, 1, 1, 0.00, 0.00,
		GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));

	panelG = new JPanel(new GridBagLayout());
	panelG.setOpaque(false);
	// The titled increment group spans two grid columns and the disable chooser takes the third.
	// With equal weights, the extra width is split evenly between them.
	panelG.add(BorderTool.addTitledBorder(panelGs, TariffLanguage.EDITOR_RATE_INC_STEP), new GridBagConstraints(0, 0,
		2, 1, 1.00, 0.00, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	panelG.add(
		BorderTool.addTitledBorder(disableStep, TariffLanguage.EDITOR_RATE_DISABLE_STEP),
		new GridBagConstraints(2, 0, 1, 1, 1.00, 0.00, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets(0, 0, 0, 0), 0, 0));

	// init panelL
	registerInc.setPreferredSize(new Dimension(50, 20));
	((JLabel) registerInc.getRenderer()).setHorizontalAlignment(SwingConstants.CENTER);
	// This label sits between the local increment chooser and the register combo box and uses the
	// same small font as the reset checkbox.
	JLabel regLabel = new JLabel(TariffLanguage.EDITOR_RATE_REGISTER_INC_STEP);
	regLabel.setFont(regLabel.getFont().deriveFont(9.0f));

	panelLr = new JPanel(new GridBagLayout());
	panelLr.setOpaque(false);
	// This uses the same layout rule as panelGs: the chooser stretches, while the label and combo
	// box keep their preferred widths.
	panelLr.add(localIncStep, new GridBagConstraints(0, 0, 1, 1, 1.00, 0.00, GridBagConstraints.CENTER,
		GridBagConstraints.BOTH, new Insets(0, 0, 0, 10), 0, 0));
	panelLr.add(regLabel, new GridBagConstraints(1, 0, 1, 1, 0.00, 0.00,
		GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));
	panelLr.add(registerInc, new GridBagConstraints(2, 0, 1, 1, 0.00, 0.00,
		GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

	panelL = new JPanel(new GridBagLayout());
	panelL.setOpaque(false);
	// This mirrors panelG, so the global and local groups line up column for column.
	panelL.add(BorderTool.addTitledBorder(panelLr, TariffLanguage.EDITOR_RATE_LOCAL_INC_STEP), new GridBagConstraints(
		0, 0, 2, 1, 1.00, 0.00, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0),
		0, 0));
	panelL.add(
		BorderTool.addTitledBorder(localDisableStep, TariffLanguage.EDITOR_RATE_LOCAL_DISABLE_STEP),
		new GridBagConstraints(2, 0, 1, 1, 1.00, 0.00, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets(0, 0, 0, 0), 0, 0));

	// init panel3
	panel3 = new JPanel(new GridLayout(1, 2, 2, 2));
	panel3.setOpaque(false);
	panel3.add(panelG);
	panel3.add(panelL);

	// assemble up
	add(panel2, BorderLayout.NORTH);
	add(panel3, BorderLayout.CENTER);
	setBorder(new EmptyBorder(5, 0, 0, 0));

	// implements more actions on some components
	resetStep.addItemListener(new ItemListener()
	{
	    // While reset is selected, incStep is locked at 0. Clearing reset unlocks it and sets it
	    // back to 1, so any earlier value is lost. The listener runs on every state change,
	    // including programmatic setSelected calls.
	    @Override
	    public void itemStateChanged(ItemEvent e)
	    {
		incStep.setEnabled(!resetStep.isSelected());
		if (resetStep.isSelected())
		    incStep.setValue(0);
		else
		    incStep.setValue(1);
	    }
	});
    }

    /**
     * Writes the slot text with a two-space prefix as indentation inside the titled border.
     */
    void updateTime(String avaTime)
    {
	time.setText("  " + avaTime);
    }

    abstract String getXmlString();

    abstract void openProfile(String inputString);

}
