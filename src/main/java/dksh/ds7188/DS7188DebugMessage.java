/*
 * Keeps the given debug text as it is, replacing the empty text set by DS7188Message.
 */
package dksh.ds7188;

public class DS7188DebugMessage extends DS7188Message {

    protected DS7188DebugMessage(final String message) {
        super();
        dataStr = message;
    }

}
