package dksh.fieldnet;

/**
 * {@literal FieldNet} event listener.
 */
public interface FieldNetListener {

    /**
     * Fired when a {@link FieldNetMessage} command arrived.
     *
     * @param source
     *        The remote host address of this command is received from.
     * @param fullMessage
     *        The full message sent by client.
     * @param command
     *        The remote host sent command.
     * @param parameters
     *        The arguments of command.
     */
    void commandArrived(FieldNetMember source, FieldNetMessage fullMessage, FieldNetCommand command,
            String[] parameters);

    /**
     * Fired when a result returned from <code>source</code>.
     *
     * @param source
     *        The remote host address this result is received from.
     * @param fullMessage
     *        The full message sent by client.
     * @param command
     *        The received command.
     * @param parameters
     *        The arguments of command.
     */
    void resultArrived(FieldNetMember source, FieldNetMessage fullMessage, FieldNetCommand command,
            String[] parameters);

    /**
     * Variable event accepter before really executing the command from remote host.
     *
     * @param source
     *        Host of this command arrive from.
     * @param command
     *        The command arrived from this host.
     * @return
     *        <code>false</code> to dismiss this command.
     */
    boolean acceptCommand(FieldNetMember source, FieldNetCommand command);
}
