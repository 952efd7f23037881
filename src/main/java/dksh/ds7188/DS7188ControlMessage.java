/*
 * Builds control message text as HEADER, then the command, then an optional SEPARATOR and
 * parameter, then TRAILER. The command is either a SystemCommand tag or a custom string. The
 * protected constructor with fromReceived true keeps received text as it is instead.
 */
package dksh.ds7188;

public class DS7188ControlMessage extends DS7188Message {

    public DS7188ControlMessage(final SystemCommand sysCmd) {
        super();
        dataStr += SystemCommand.HEADER.getTag();
        dataStr += sysCmd.getTag();
        dataStr += SystemCommand.TRAILER.getTag();
    }

    public DS7188ControlMessage(final SystemCommand sysCmd, final String parameter) {
        super();
        dataStr += SystemCommand.HEADER.getTag();
        dataStr += sysCmd.getTag();
        dataStr += SystemCommand.SEPARATOR.getTag();
        dataStr += parameter;
        dataStr += SystemCommand.TRAILER.getTag();
    }

    /**
     * Delegates with fromReceived false, so the custom text is wrapped in HEADER and TRAILER with
     * no separator.
     */
    public DS7188ControlMessage(final String customCommand) {
        this(customCommand, false);
    }

    public DS7188ControlMessage(final String customCommand, final String parameter) {
        super();
        // A null or empty parameter drops the separator, which gives the same text as the
        // one-argument custom constructor.
        if (null != parameter && !"".equals(parameter)) {
            dataStr += SystemCommand.HEADER.getTag();
            dataStr += customCommand;
            dataStr += SystemCommand.SEPARATOR.getTag();
            dataStr += parameter;
            dataStr += SystemCommand.TRAILER.getTag();
        } else {
            dataStr += SystemCommand.HEADER.getTag();
            dataStr += customCommand;
            dataStr += SystemCommand.TRAILER.getTag();
        }
    }

    /**
     * The super constructor sets dataStr to "", so the appends below start from an empty string.
     */
    protected DS7188ControlMessage(final String data, final boolean fromReceived) {
        super();
        if (fromReceived) {
            dataStr = data;
        } else {
            dataStr += SystemCommand.HEADER.getTag();
            dataStr += data;
            dataStr += SystemCommand.TRAILER.getTag();
        }
    }

}
