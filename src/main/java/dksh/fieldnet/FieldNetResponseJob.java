/*
 * Carries one monitor event from the network threads to the responder thread; each constructor
 * fixes the event type and fills only the fields that type uses.
 */
package dksh.fieldnet;

/** Information to be sent to monitors */
public class FieldNetResponseJob {
	
	/**
	 * Event kinds the responder switches on; each maps to one monitor callback.
	 */
	public static final int STATUS_CHANGED = 0;
	public static final int PING_SUCCESS = 1;
	public static final int SEND_FAILURE = 2;
	public static final int SEND_SUCCESS = 3;
	
	final int responseType;
	
	final FieldNetMember fromMember;
	boolean status;
	FieldNetMessage sourceMessage;
	FieldNetMessage receivedMessage;
	FieldNetNakType nakType;
	
	public FieldNetResponseJob (final FieldNetMember fromMember, boolean status) {
		responseType = STATUS_CHANGED;
		this.fromMember = fromMember;
		this.status = status;
	}
	public FieldNetResponseJob (final FieldNetMember fromMember) {
		responseType = PING_SUCCESS;
		this.fromMember = fromMember;
	}
	public FieldNetResponseJob (final FieldNetMember fromMember, FieldNetMessage message) {
		responseType = SEND_FAILURE;
		this.fromMember = fromMember;
		this.sourceMessage = message;
		// Messages the sender gave up on are reported with the retry-limit NAK type.
		this.nakType = FieldNetNakType.RETRY_LIMIT_REACHED;
	}
	public FieldNetResponseJob (final FieldNetMember fromMember, FieldNetMessage message, final FieldNetNakType nakType) {
		responseType = SEND_FAILURE;
		this.fromMember = fromMember;
		this.sourceMessage = message;
		this.nakType = nakType;
	}
	/**
	 * Pairs the sent message with the ACK that confirmed it.
	 */
	public FieldNetResponseJob (final FieldNetMember fromMember, FieldNetMessage srcMessage, FieldNetMessage message) {
		responseType = SEND_SUCCESS;
		this.fromMember = fromMember;
		this.sourceMessage = srcMessage;
		this.receivedMessage = message;
	}
}
