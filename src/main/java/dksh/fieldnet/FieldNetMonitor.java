package dksh.fieldnet;

/** Interface for accessing some important member & message event */
public interface FieldNetMonitor {

	/**
	 * Status of member is changed (Online/Offline)
	 * @param member
	 * @param onlineStatus True = Online, False = Offline
	 */
	void memberStatusChanged (FieldNetMember member, boolean onlineStatus);
	/**
	 * Ping to member success
	 * @param member
	 */
	void memberPingSuccess (FieldNetMember member);
	/**
	 * Message failed to send to member
	 * @param member
	 * @param message 
	 * @param nakType Optional NAK type return by member (maybe return as null)
	 */
	void messageSendFailure (FieldNetMember member, FieldNetMessage message, FieldNetNakType nakType);
	/**
	 * Message success to send to member
	 * @param member
	 * @param sourceMessage the original message
	 * @param ackMessage the received ACK message
	 */
	void messageSendSuccess (FieldNetMember member, FieldNetMessage sourceMessage, FieldNetMessage ackMessage);
}
