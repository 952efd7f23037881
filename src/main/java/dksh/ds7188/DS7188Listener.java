/*
 * Callback whose single method receives each DS7188Event.
 */
package dksh.ds7188;

public interface DS7188Listener {
    
    public void messageReceivedEvent(DS7188Event e);
    
}
