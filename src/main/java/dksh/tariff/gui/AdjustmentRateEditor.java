/*
 * Extends the rate editor with an adjustment constraint and a set of step checks, each edited in
 * its own modal dialog opened from a button placed below the inherited form. After either dialog
 * closes, a background thread copies that editor's summary into a small label and into the button
 * tooltip. getXmlString writes the rate fields, the constraint rule and the step-check XML inside
 * a Rate element. openProfile reads the rate fields back, with StepReset, LocalStepInc and
 * LocalStepDisable optional, and rebuilds one step check per Check element.
 */
package dksh.tariff.gui;

import dksh.guitool.BorderTool;
import dksh.guitool.ToolTipTool;
import dksh.tariff.TariffLanguage;
import dksh.util.Xml;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * The editor that provide the construction of adjustment rule 
 * (inherit fram {@link RateEditor}). The ideas of the rate 
 * adjustment are to identify price adjustment for the adjustable 
 * tariff rates. 
 */
public class AdjustmentRateEditor extends RateEditor implements ActionListener {
    
    final static int blankWidth = 30;
    
    /**
     * Puts the two setup buttons, each with a summary label, in titled halves of panel6. It
     * creates the StepChecksEditor and ConstraintEditor once, and those same instances are placed
     * in every later dialog, so edits persist between openings.
     */
    AdjustmentRateEditor() {
        super();
        constraintRule = new JButton(TariffLanguage.EDITOR_RATE_CONSTRAINT_SETUP);
        constraintRule.addActionListener(this);
        stepCheck = new JButton(TariffLanguage.EDITOR_RATE_STEP_CHECK_SETUP);
        stepCheck.addActionListener(this);
        constraintText = new JLabel("");
        stepCheckText = new JLabel("");
        ToolTipTool.setImmediateToolTip(stepCheckText);
        panel4 = new JPanel(new BorderLayout(0,2));
        panel4.setOpaque(false);
        panel4.add(constraintRule, BorderLayout.NORTH);
        panel4.add(constraintText, BorderLayout.CENTER);
        panel5 = new JPanel(new BorderLayout(0,3));
        panel5.setOpaque(false);
        panel5.add(stepCheck, BorderLayout.NORTH);
        panel5.add(stepCheckText, BorderLayout.CENTER);
        panel6 = new JPanel(new GridLayout(1,2,5,2));
        panel6.setOpaque(false);
        panel6.add(BorderTool.addTitledBorder(panel4, TariffLanguage.EDITOR_RATE_CONSTRAINT));
        panel6.add(BorderTool.addTitledBorder(panel5, TariffLanguage.EDITOR_RATE_STEP_CHECK));
        add(panel6, BorderLayout.SOUTH);
        constraintText.setBorder(
                new EmptyBorder(0, 3, 0, 3));
        stepCheckText.setBorder(
                new EmptyBorder(0, 3, 0, 3));
        // Summary text is two points smaller than the label's default font, so a size of 12
        // becomes 10; the step-check label then copies this font.
        constraintText.setFont(
                new Font(
                        constraintText.getFont().getFamily(),
                        constraintText.getFont().getStyle(),
                        constraintText.getFont().getSize() - 2
                )
        );
        stepCheckText.setFont(constraintText.getFont());
        steps = new StepChecksEditor();
        steps.setBorder( new EmptyBorder(20,30,30,30));
        constraint = new ConstraintEditor();
        constraint.setBorder( new EmptyBorder(20,30,30,30) );
    }
    
    /**
     * Write data into xml.
     * @return The XML string 
     * will be started with the tag &lt;Rate&gt;
     */
    @Override
    String getXmlString() {
        String xml = "";
        xml += Xml.add(rateTitle.getText(), "Title");
        xml += Xml.add(""+amount.getValue(), "Amount");
        xml += Xml.add(""+step.getValue(), "StepLength");
        xml += Xml.add(""+incStep.getValue(), "StepInc");
        xml += Xml.add(""+disableStep.getValue(), "StepDisable");
        xml += Xml.add(""+resetStep.isSelected(), "StepReset");
        xml += Xml.add(""+localIncStep.getValue(), "LocalStepInc");
        xml += Xml.add(""+localDisableStep.getValue(), "LocalStepDisable");
        String rule = constraint.getXmlString();
        // The rule text decides which Xml.add form wraps it: the three-argument form, also used
        // for the Rate wrapper, is used only when the constraint produced some XML.
        if ( "".equals(rule) ) {
            xml += Xml.add(constraint.getXmlString(), "Rule");
        } else {
            xml += Xml.add(constraint.getXmlString(), "Rule", 6);
        }
        // Step-check XML from StepChecksEditor is appended without a wrapping tag of its own, and
        // then everything is enclosed in a Rate element.
        xml += steps.getXmlString();
        xml = Xml.add(xml, "Rate", 5);
        return xml;
    }
    
    /**
     * Action event of the button {@link #constraintRule} and 
     * {@link #stepCheck}, those will be used for detail 
     * setup of adjusmtent constraint and step checker.
     * @param ae The action event
     */
    @Override
    public void actionPerformed(ActionEvent ae) {
        // Both branches follow the same steps. They size a new dialog to 95% of the top-level
        // window, or of this panel when it is not yet in a window, so an 800x600 frame gives
        // 760x570. When TariffEditorFrame.background is set they paint it behind the content, then
        // add the persistent editor and show the dialog modally.
        if (ae.getSource().equals(constraintRule)) {
            Container c = getTopLevelAncestor();
            if ( null == c ) {
                c = this;
            }
            JDialog dialog = new JDialog();
            dialog.setPreferredSize(
                new Dimension(
                    (int) (c.getSize().width*0.95),
                    (int) (c.getSize().height*0.95)
                )
            );
            if ( null != TariffEditorFrame.background ) {
                // The background is drawn at the panel's own location, which is set to the origin
                // right after the panel becomes the content pane.
                JComponent bgPanel = new JComponent() {
                    
                    @Override
                    public void paintComponent(Graphics g) {
                        g.drawImage(
                            TariffEditorFrame.background, 
                            getLocation().x, 
                            getLocation().y, 
                            null);
                    }
                    
                };
                dialog.setContentPane(bgPanel);
                bgPanel.setLocation(0, 0);
            }
            dialog.setTitle(TariffLanguage.EDITOR_ADJUSTMENT_CONSTRAINT_MANAGE);
            dialog.setLayout(new BorderLayout(0,0));
            dialog.add(constraint, BorderLayout.CENTER);
            dialog.pack();
            // Setting modal after pack but before setVisible makes setVisible block the caller
            // until the dialog is closed.
            dialog.setModal(true);
            dialog.setResizable(true);
            dialog.setLocationRelativeTo(c);
            dialog.setVisible(true);
            // The thread starts only after the modal setVisible returns, so the dialog is normally
            // already hidden and the loop exits at once. It then refreshes the summary label, and
            // the button tooltip is cleared to null when the summary is empty.
            new Thread("Constraint Detail Update"){
               
                @Override
                public void run() {
                    try {
                        while(dialog.isVisible()){ 
                            sleep(100);
                        }
                    }catch(Exception e){}
                    constraintText.setText(constraint.getDisplayText());
                    if ( "".equals(constraintText.getText()) ) {
                        constraintRule.setToolTipText( null );
                    } else {
                        constraintRule.setToolTipText( constraintText.getText() );
                    }
                }
                
            }.start();
        } else if (ae.getSource().equals(stepCheck)) {
            Container c = getTopLevelAncestor();
            if ( null == c ) {
                c = this;
            }
            JDialog dialog = new JDialog();
            dialog.setPreferredSize(
                new Dimension(
                    (int) (c.getSize().width*0.95),
                    (int) (c.getSize().height*0.95)
                )
            );
            if ( null != TariffEditorFrame.background ) {
                JComponent bgPanel = new JComponent() {
                    
                    @Override
                    public void paintComponent(Graphics g) {
                        g.drawImage(
                            TariffEditorFrame.background, 
                            getLocation().x, 
                            getLocation().y, 
                            null
                        );
                    }
                    
                };
                dialog.setContentPane(bgPanel);
                bgPanel.setLocation(0, 0);
            }
            dialog.setTitle(TariffLanguage.EDITOR_ADJUSTMENT_CHECK_MANAGE);
            dialog.setLayout(new BorderLayout(0,0));
            dialog.add(steps, BorderLayout.CENTER);
            dialog.pack();
            dialog.setModal(true);
            dialog.setResizable(true);
            dialog.setLocationRelativeTo(c);
            dialog.setVisible(true);
            // Here the empty test uses the step-details tooltip rather than the display text, so
            // the button tooltip repeats the full details.
            new Thread("StepCheck Detail Update"){
               
                @Override
                public void run() {
                    try {
                        while(dialog.isVisible()){ 
                            sleep(100);
                        } 
                    } catch (Exception e) {}
                    stepCheckText.setText(steps.getDisplayText());
                    stepCheckText.setToolTipText(steps.getStepDetails());
                    if ( "".equals(stepCheckText.getToolTipText()) ) {
                        stepCheck.setToolTipText( null );
                    } else {
                        stepCheck.setToolTipText( stepCheckText.getToolTipText() );
                    }
                }
                
            }.start();
        }
    }
    
    /**
     * Open the paramaters of the rate from the xml input.
     * @param inputString The input string related
     * to this class should be in xml format. Use {@link Xml#get(java.lang.String, java.lang.String) 
     * Xml.get(String xmlString, String type)} for obtaining the value.
     * @throws NullPointerException If the representative 
     * of the data is not found in the xml.
     */
    @Override
    void openProfile(String inputString){
        // Title, StepLength, StepInc, StepDisable and Amount are required. A missing tag throws
        // NullPointerException naming it, after earlier fields were already updated, and
        // non-numeric text throws NumberFormatException from the parse.
        String data = Xml.get(inputString, "Title");
        if ( null == data  ) {
            throw new NullPointerException("Title");
        }
        rateTitle.setText(data);
        data = Xml.get(inputString, "StepLength");
        if ( null == data  ) {
            throw new NullPointerException("StepLength");
        }
        step.setValue(Integer.parseInt(data));
        data = Xml.get(inputString, "StepInc");
        if ( null == data  ) {
            throw new NullPointerException("StepInc");
        }
        incStep.setValue(Integer.parseInt(data));
        data = Xml.get(inputString, "StepDisable");
        if ( null == data  ) {
            throw new NullPointerException("StepDisable");
        }
        disableStep.setValue(Integer.parseInt(data));
        // A missing StepReset means unchecked, and a missing LocalStepDisable below means 0.
        data = Xml.get(inputString, "StepReset");
        if ( null == data  ) {
            resetStep.setSelected(false);
        } else {
            resetStep.setSelected(Boolean.parseBoolean(data));
        }
        // A missing LocalStepInc takes the StepInc just loaded, so a profile with StepInc 3 and no
        // LocalStepInc loads 3 for both.
        data = Xml.get(inputString, "LocalStepInc");
        if ( null == data  ) {
            localIncStep.setValue(incStep.getValue());
        } else {
            localIncStep.setValue(Integer.parseInt(data));
        }
        data = Xml.get(inputString, "LocalStepDisable");
        if ( null == data  ) {
            localDisableStep.setValue(0);
        } else {
            localDisableStep.setValue(Integer.parseInt(data));
        }
        data = Xml.get(inputString, "Amount");
        if ( null == data  ) {
            throw new NullPointerException("Amount");
        }
        amount.setValue(Double.parseDouble(data));
        // Without a Rule tag the current constraint is left as it is.
        data = Xml.get(inputString, "Rule");
        if ( null != data ) {
            constraint.openProfile(data);
        }
        // Each Check element gets a new StepCheckEditor appended after any checks already present.
        // Its selector title is numbered by the list size after adding, so the first gives 1 on an
        // empty list, and then the check loads its own XML.
        ArrayList<String> checksxml =  Xml.get(inputString, "Check", -1);
        for ( String checkxml: checksxml ) { 
            steps.checks.add(new StepCheckEditor());
            steps.checkSelect.addItem(
                TariffLanguage.EDITOR_STEP_CHECK_TITLE+" "+
                steps.checks.size()
            );
            steps.checks.get(steps.checks.size()-1).openProfile(checkxml);
        }
        // The last check is selected; when there are no checks at all this passes -1.
        steps.checkSelect.setSelectedIndex(steps.checks.size()-1); 
        // The labels are refreshed directly here because no dialog closes during loading.
        constraintText.setText(constraint.getDisplayText());
        stepCheckText.setText(steps.getDisplayText());
        stepCheckText.setToolTipText(steps.getStepDetails());
    }
    
}
