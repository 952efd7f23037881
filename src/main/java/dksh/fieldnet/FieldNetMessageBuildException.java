package dksh.fieldnet;

/** Error occurred on building new message */
public class FieldNetMessageBuildException extends Exception {

	/**
	 * The NAK type is kept even when building the reply message fails.
	 */
	final FieldNetNakType nakType;
	FieldNetMessage nakMessage;
	
	/** Create an instance of {@link dksh.fieldnet.FieldNetMessageBuildException} */
	public FieldNetMessageBuildException (FieldNetNakType nakType, long taskId) {
		this.nakType = nakType;
		// Building the NAK reply may itself throw; that is swallowed so the exception can always
		// be created, leaving nakMessage null.
		try {
			this.nakMessage = new FieldNetMessage(taskId, nakType);
		} catch (Exception e) {
			this.nakMessage = null;
		}
	}
	FieldNetNakType getNakType () {
		return nakType;
	}
	FieldNetMessage getNakMessage () {
		return nakMessage;
	}
	/** Get command of generated NAK, null return will be "NULL" otherwise will be {@link dksh.fieldnet.FieldNetCommand FieldNetCommand.toString()} */
	String getCommand () {
		// Falls back to "NULL" when either the NAK message or its command is missing, so toString
		// never throws on them.
		return null == nakMessage || null == nakMessage.getCommand() ? "NULL" : nakMessage.getCommand().toString();
	}
	
	@Override
	public String toString () {
		return getCommand() + " : " + nakType.toString();
	}
}
