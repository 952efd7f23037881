/*
 * Declares callbacks for button press and release by name, a panel timeout by panel name, and
 * quit.
 */
package dksh.screen;

public interface ScreenListener {
    
    public void screenPressAction (String buttonName);
    
    public void screenReleaseAction (String buttonName);
    
    public void screenPanelTimeout (String panelName);
    
    public void screenQuitAction ();
}
