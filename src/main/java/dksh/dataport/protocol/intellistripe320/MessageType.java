/*
 * Maps the three message kinds to codes in bits 6 and 7 (0, 64, 128); getEnum returns null for any
 * other code.
 */
package dksh.dataport.protocol.intellistripe320;

public enum MessageType {
	REQUEST(0),
	RESPONSE(1 << 6),
	NOTIFICATION(2 << 6);

	protected final int msgvalue;
	MessageType(int msgvalue)
	{
		this.msgvalue = msgvalue;
	}
	public static MessageType getEnum(int msgValue)
	{
		for (MessageType e : values())
		{
			if (e.msgvalue == msgValue)
			{
				return e;
			}
		}
		
		return null;
	}
}
