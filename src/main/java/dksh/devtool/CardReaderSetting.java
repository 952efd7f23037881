/*
 * Contract for reader settings that serialize themselves as XML.
 */
package dksh.devtool;

public interface CardReaderSetting {

	public String getXmlString();
	
}
