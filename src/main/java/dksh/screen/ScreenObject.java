/*
 * Declares what each screen object provides: font formatting and size, text refresh, its name, an
 * action flag, a clone and an XML string form.
 */
package dksh.screen;

import java.awt.Color;
import java.awt.Font;

public interface ScreenObject {
    
    public void setFontFormat (Font font, Color fontColor,
                               int horAlign, int vertAlign);
    
    public void setFontSize (int size);
    
    public void refreshText ();
    
    public String getObjectName ();
    
    public boolean withAction ();
    
    public ScreenObject clone (); 
    
    public String getXmlString ();
}
