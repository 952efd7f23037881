/*
 * Turns one regular rate's form fields into a single Rate element and fills the fields back from
 * such text. openProfile requires Title, StepLength, StepInc, StepDisable and Amount, throwing a
 * NullPointerException named after a missing tag. The other tags fall back to defaults.
 */
package dksh.tariff.gui;

import dksh.util.Xml;

public class RegularRateEditor extends RateEditor
{

    RegularRateEditor()
    {}

    @Override
    String getXmlString()
    {
	String xml = "";
	xml = xml + Xml.add(rateTitle.getText(), "Title");
	xml = xml + Xml.add("" + amount.getValue(), "Amount");
	xml = xml + Xml.add("" + step.getValue(), "StepLength");
	xml = xml + Xml.add("" + incStep.getValue(), "StepInc");
	xml = xml + Xml.add("" + disableStep.getValue(), "StepDisable");
	xml = xml + Xml.add("" + resetStep.isSelected(), "StepReset");
	xml = xml + Xml.add("" + localIncStep.getValue(), "LocalStepInc");
	xml = xml + Xml.add("" + localDisableStep.getValue(), "LocalStepDisable");
	xml = xml + Xml.add("" + registerInc.getSelectedItem(), "RegisterInc");
	// All nine field tags are wrapped together in one Rate element.
	xml = Xml.add(xml, "Rate", 5);
	return xml;
    }

    @Override
    void openProfile(String inputString)
    {
	String data = Xml.get(inputString, "Title");
	if (null == data)
	    throw new NullPointerException("Title");
	rateTitle.setText(data);

	data = Xml.get(inputString, "StepLength");
	if (null == data)
	    throw new NullPointerException("StepLength");
	step.setValue(Integer.parseInt(data));

	data = Xml.get(inputString, "StepInc");
	if (null == data)
	    throw new NullPointerException("StepInc");
	incStep.setValue(Integer.parseInt(data));

	data = Xml.get(inputString, "StepDisable");
	if (null == data)
	    throw new NullPointerException("StepDisable");
	disableStep.setValue(Integer.parseInt(data));

	// StepReset is read after StepInc. A change of the checkbox fires the item listener set up in
	// RateEditor, so a saved true forces incStep to 0, and a change from selected to false sets it
	// to 1, replacing the loaded StepInc.
	data = Xml.get(inputString, "StepReset");
	if (null == data)
	    resetStep.setSelected(false);
	else
	    resetStep.setSelected(Boolean.parseBoolean(data));

	data = Xml.get(inputString, "LocalStepInc");
	// When the tag is absent, localIncStep copies incStep as it stands after the reset handling
	// above. For example, it is 0 if StepReset was true.
	if (null == data)
	    localIncStep.setValue(incStep.getValue());
	else
	    localIncStep.setValue(Integer.parseInt(data));

	data = Xml.get(inputString, "LocalStepDisable");
	if (null == data)
	    localDisableStep.setValue(0);
	else
	    localDisableStep.setValue(Integer.parseInt(data));

	data = Xml.get(inputString, "RegisterInc");
	if (null == data)
	    registerInc.setSelectedItem("");
	else
	    registerInc.setSelectedItem(data);

	// Amount is read last, so a missing Amount throws only after the other fields have already
	// been changed.
	data = Xml.get(inputString, "Amount");
	if (null == data)
	    throw new NullPointerException("Amount");
	amount.setValue(Double.parseDouble(data));
    }

}
