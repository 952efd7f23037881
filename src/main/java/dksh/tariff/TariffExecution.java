package dksh.tariff;

import dksh.debug.DebugItem;
import dksh.util.Xml;

import java.math.BigDecimal;

/**
 * Action, field and value of a single tariff execution
 */
public class TariffExecution {

    final TariffAction action;
    final TariffExecutionField field;
    final BigDecimal value;

    /**
     * Initialize a new instance of the execution logic
     *
     * @param inputString
     * @throws Exception
     */
    public TariffExecution(String inputString) throws Exception {
        String data;
        if(DebugItem.TARIFF.accept(9)) {
             TariffCalculator.debug.log(9, "      . Execution Data : " + inputString);
        }

        // Each tag is required; a missing tag or unknown name aborts construction with an
        // exception.
        data = Xml.get(inputString, "Action");
        if (null == data) {
            throw new Exception("<Action> tag not found.");
        } else {
            action = TariffAction.getEnum(data);
            if (null == action) {
                throw new Exception("Action (" + data + ") not found.");
            }
        }

        data = Xml.get(inputString, "Field");
        if (null == data) {
            throw new Exception("<Field> tag not found.");
        } else {
            field = TariffExecutionField.getEnum(data);
            if (null == field) {
                throw new Exception("Field (" + data + ") not found.");
            }
        }

        data = Xml.get(inputString, "Value");
        if (null == data) {
            throw new Exception("<Value> tag not found.");
        } else {
            // A value that is not a valid decimal throws NumberFormatException.
            value = new BigDecimal(data);
        }
    }

    /**
     * Logging and debugging
     *
     * @return represent of this execution
     */
    @Override
    public String toString() {
        String actionString = "";
        switch (action) {
            default:
                // Field text shows only for actions tied to a field, and the value only for
                // actions that use a config value.
                actionString += ((action.isRelatedToField() ? field.getTag() + " " : "") + action.getTag() + (action.useConfigValue() ? " " + value : ""));
                break;
        }

        return actionString;
    }

    /**
     * Logging and debugging
     *
     * @param targetValue The target value send in
     * @param finalValue The actual value after all process
     * @return represent of this execution
     */
    public String toString(BigDecimal targetValue, BigDecimal finalValue) {
        String actionString = "";
        switch (action) {
            default:
                actionString += (action.isRelatedToField() ? field.toString() + " " : "") + action.toString()
                        + (action.useWithValue() ? " (" + targetValue + ")" : "")
                        + (null != finalValue ? " = " + finalValue : "");
                break;
        }
        return actionString;
    }
}
