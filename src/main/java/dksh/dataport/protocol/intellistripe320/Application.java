/*
 * Maps each application to its wire byte; getEnum does a linear search and returns null for an
 * unknown byte.
 */
package dksh.dataport.protocol.intellistripe320;

public enum Application {
	DEVICE_APP(0x00), MAGNETIC_STRIPE_APP(0x01), SMART_CARD_APP(0x02), LED_APP(0x81), TRANSPORT_APP(0x82), BUZZER_APP(0x07);
	
	protected final int msgvalue;
	
	Application(int msgvalue) {
		this.msgvalue = msgvalue;
	}
	
	public static Application getEnum(int msgValue) {
		for (Application e : values()) {
			if (e.msgvalue == msgValue) {
				return e;
			}
		}
		return null;
	}
	
}
