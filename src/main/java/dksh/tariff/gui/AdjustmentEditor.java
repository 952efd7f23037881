package dksh.tariff.gui;

import dksh.tariff.TariffLanguage;
import dksh.util.Xml;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTabbedPane;

/**
 * The editor of adjustment type payment. Using as the tariff type panel on
 * {@link TariffEditorFrame}. As the extension of {@link PaymentEditor}
 * @see AdjustmentRateEditor
 * @see AdjustmentLogicEditor
 */
public class AdjustmentEditor extends PaymentEditor implements ActionListener{
    
    /**
     * Tabbed pane that holds this editor; its tab title is rewritten whenever the tariff type
     * changes.
     */
    final JTabbedPane rightPanel;
    
    AdjustmentEditor(JTabbedPane rightPanel, int adjustmentType) {
        super();
        this.rightPanel = rightPanel;
        // Sets the initial type without firing an event, so no title update runs before this
        // editor has been added to the tabbed pane.
        type.setValueWithoutEvent(adjustmentType);
        // Registered after the initial value is set, so only later user changes trigger
        // updateTariffType.
        type.getField().addActionListener(this);
        validate();
    }
    
    /**
     * Set rate object as {@link AdjustmentRateEditor}.
     * @return AdjustmentRateEditor()
     */
    @Override
    RateEditor newRate() {
        return new AdjustmentRateEditor();
    }
    
    /**
     * Set rate object as {@link AdjustmentLogicEditor}.
     * @return AdjustmentLogicEditor()
     */
    RateEditor newLogic() {
        return new AdjustmentLogicEditor();
    }
    
    /**
     * @return The profile in xml string, including values of the 
     * tariff type and time slot selection.
     */
    @Override
    String getXmlString() {
        // Only the type and time slot are written here; the tags match the ones openProfile reads
        // back.
        String xml = "";
        xml += Xml.add(""+type.getValue(), "Type");
        xml += Xml.add(timeSlot.getXmlString(), "TimeSlot", 3);
        return xml;
    }
    
    /**
     * Open the profile setup editor with xml inputed. 
     * The values to be opened are tariff type and the 
     * time slot selection.
     * @param inputString The input string. The input string related
     * to this class should be in xml format. Use {@link Xml#get(java.lang.String, java.lang.String) 
     * Xml.get(String xmlString, String type)} for obtaining the value.
     * @throws NullPointerException If the representative 
     * of the data is not found in the xml.
     */
    @Override
    void openProfile(String inputString) {
        String type = Xml.get(inputString, "Type");
        if ( null == type) {
            throw new NullPointerException("Type");
        }
        // A type value that is not an integer throws NumberFormatException here, before the time
        // slot is read.
        this.type.setValue(Integer.parseInt(type));
        String slots = Xml.get(inputString, "TimeSlot");
        if ( null == slots ) {
            throw new NullPointerException("TimeSlot");
        }
        timeSlot.openProfile(slots);
    }
    
    /**
     * Update the title of this editor on {@link #rightPanel}
     * according to the updatest tariff type selection.
     */
    void updateTariffType() {
        // indexOfComponent gives -1 if this editor is not in rightPanel, so this must only run
        // after the tab has been added.
        rightPanel.setTitleAt(
            rightPanel.indexOfComponent(this), 
            TariffLanguage.EDITOR_ADJUSTMENT+" "+type.getValue()
        );
    }
    
    /**
     * Handle the action between this tool and tariff type 
     * selection. If the action occurs 
     * on the tariff type selection, {@link #updateTariffType()}
     * will be called.
     * @param ae The action event.
     */
    @Override
    public void actionPerformed(ActionEvent ae) {
        // Other action sources are ignored; only the type field renames the tab.
        if ( ae.getSource().equals(type.getField()) ) {
            updateTariffType();
        }
    }
    
}
