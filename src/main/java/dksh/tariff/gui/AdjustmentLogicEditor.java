/*
 * Turns the adjustment rate editor into a logic-control rate. The step length, amount and both
 * step increments start at zero, and the step and amount fields are disabled, so the inherited XML
 * saving and loading run over a narrower form.
 */
package dksh.tariff.gui;

import dksh.guitool.BorderTool;
import dksh.tariff.TariffLanguage;

import java.awt.GridLayout;

/**
 * The editor to support construction of tariff adjustment logic 
 * (inherit from {@link AdjustmentRateEditor}).
 * @see AdjustmentRateEditor
 * @see AdjustmentEditor
 */
public class AdjustmentLogicEditor extends AdjustmentRateEditor {
    
    AdjustmentLogicEditor() {
        super();
        rateTitle.setText("Logic Control");
        step.getField().setMin(0);
        step.getField().setText("0", true);
        step.setEnabled(false);
        amount.setValue(0.0);
        amount.setEnabled(false);
        incStep.setValue(0);
        localIncStep.setValue(0);
        // Panel2 is rebuilt to hold only the title and time inputs, and panel3 is taken off this
        // editor entirely.
        panel2.removeAll();
        panel2.setLayout( new GridLayout(1, 2, 2, 2));
        panel2.add(BorderTool.addTitledBorder(rateTitle, TariffLanguage.EDITOR_RATE_TITLE));
        panel2.add(BorderTool.addTitledBorder(time, TariffLanguage.EDITOR_RATE_TIME));
        remove(panel3);
    }
    
}
