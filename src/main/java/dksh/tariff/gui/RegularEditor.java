/*
 * Saves and loads a regular payment profile as markup text: getXmlString writes the type value
 * followed by the time slot text, and openProfile reads both back. Each new rate row is a
 * RegularRateEditor.
 */
package dksh.tariff.gui;

import dksh.util.Xml;

public class RegularEditor extends PaymentEditor
{

    RegularEditor()
    {}

    @Override
    RateEditor newRate()
    {
	return new RegularRateEditor();
    }

    @Override
    String getXmlString()
    {
	String xml = "";
	xml = xml + Xml.add("" + type.getValue(), "Type");
	xml = xml + Xml.add(timeSlot.getXmlString(), "TimeSlot", 3);
	return xml;
    }

    @Override
    void openProfile(String inputString)
    {

	String type = Xml.get(inputString, "Type");
	// A missing tag stops the load with a NullPointerException named after it, and a non-numeric
	// Type fails in Integer.parseInt.
	if (null == type)
	    throw new NullPointerException("Type");
	this.type.setValue(Integer.parseInt(type));

	String slots = Xml.get(inputString, "TimeSlot");
	if (null == slots)
	    throw new NullPointerException("TimeSlot");
	timeSlot.openProfile(slots);

    }

}
