/*
 * Pairs a DS7188Port with a DS7188Message and is the argument that
 * DS7188Listener.messageReceivedEvent receives.
 */
package dksh.ds7188;

import dksh.DeviceEvent;

public class DS7188Event extends DeviceEvent {
    
    final DS7188Port port;
    final DS7188Message message;
    
    public DS7188Event(final DS7188Port port, final DS7188Message message) {
        super();
        this.port = port;
        this.message = message;
    }
    
    public DS7188Port getPort() {
        return port;
    }
    
    public DS7188Message getMessage() {
        return message;
    }
    
}
