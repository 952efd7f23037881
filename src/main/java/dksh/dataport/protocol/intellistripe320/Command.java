/*
 * Pairs each command with its owning application and its command byte; GET, SET and SAVE have no
 * application, so they match under every application.
 */
package dksh.dataport.protocol.intellistripe320;

public enum Command {
	GET(null, 0x00), SET(null, 0x01), SAVE(null, 0x02), SOFTWARE_RESET(Application.DEVICE_APP, 0x80), 
	CLEAR_DATA(Application.MAGNETIC_STRIPE_APP, 0x80),
	GET_TRACK_123_DECODE_DATA(Application.MAGNETIC_STRIPE_APP, 0x81), GET_TRACK_DECODE_DATA(Application.MAGNETIC_STRIPE_APP, 0x82),
	GET_MAGNEPRINT_DATA(Application.MAGNETIC_STRIPE_APP, 0x86), POWER_UP(Application.SMART_CARD_APP, 0x80),
	POWER_DOWN(Application.SMART_CARD_APP, 0x81), WARM_RESET(Application.SMART_CARD_APP, 0x82), TO_IFD(Application.SMART_CARD_APP, 0x83), TO_CARD(Application.SMART_CARD_APP, 0x84),
	APDU_EXCHANGE(Application.SMART_CARD_APP, 0x85), SELECT_CONNECTOR(Application.SMART_CARD_APP, 0x86), CONSUME_CARD(Application.TRANSPORT_APP, 0x80), EJECT_CARD(Application.TRANSPORT_APP, 0x81),
	PLAY_TONE(Application.BUZZER_APP, 0x80);
	
	protected final Application app;
	protected final int msgvalue;
	
	Command(Application app, int msgvalue) {
		this.app = app;
		this.msgvalue = msgvalue;
	}
	
	/**
	 * Returns the first constant in declaration order whose byte matches and whose application is
	 * null or equal to appvalue, otherwise null; for example, (0x01, 0x80) skips SOFTWARE_RESET,
	 * whose application byte is 0x00, and returns CLEAR_DATA.
	 */
	public static Command getEnum(int appvalue, int msgValue) {
		for (Command e : values()) {
			if (e.msgvalue == msgValue) {
				if (null != e.app && e.app.msgvalue == appvalue) {
					return e;
				} else if (null == e.app) {
					return e;
				}
			}
		}
		return null;
	}
}
