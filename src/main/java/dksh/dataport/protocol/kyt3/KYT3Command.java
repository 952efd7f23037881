/*
 * Lists the reader commands, each named by three characters: the 'C' code, a group character and a
 * parameter character. KYT3Frame writes the three characters in that order when it builds a
 * request. getEnum maps the three characters of a received frame back to a constant.
 */
package dksh.dataport.protocol.kyt3;

// KYT3Command Enum
public enum KYT3Command {

	INIT_FORWARD		('C', '0', '0'),
	INIT_BACKWARD		('C', '0', '1'),
	INIT_STANDBY		('C', '0', '2'),
	
	READ_CARD_LOC		('C', '1', '0'),
	READ_FIRMWARE_VER	('C', '1', '1'),
	
	INSERT_APPROVE		('C', '2', '0'),
	INSERT_PROHIBIT		('C', '2', '1'),
	
	MOVE_DISCHARGE_FORWARD			('C', '3', '0'),
	MOVE_DISCHARGE_BACKWARD			('C', '3', '1'),
	MOVE_STANDBY					('C', '3', '2'),
	MOVE_FRONT_TO_REAR				('C', '3', '3'),
	MOVE_EJECT_TO_FRONT				('C', '3', '4'),
	MOVE_ENTRY_NO_MSCHK				('C', '3', '5'),
	MOVE_ENTRY_AFTER_MS_CHK			('C', '3', '6'),
	MOVE_IC_ACCEPT_CONTACT			('C', '3', 'A'),
	
	MS_READ_TRACK_1					('C', '4', '0'),
	MS_READ_TRACK_2					('C', '4', '1'),
	MS_READ_TRACK_3					('C', '4', '2'),
	MS_READ_ALL_TRACK				('C', '4', '3'),
	MS_READ_TRACK_1_AFTER_STANDBY	('C', '4', '5'),
	MS_READ_TRACK_2_AFTER_STANDBY	('C', '4', '6'),
	MS_READ_TRACK_3_AFTER_STANDBY	('C', '4', '7'),
	MS_READ_ALL_TRACK_AFTER_STANDBY	('C', '4', '8'),
	
	MS_WRITE_TRACK_1				('C', '5', '0'),
	MS_WRITE_TRACK_2				('C', '5', '1'),
	MS_WRITE_TRACK_3				('C', '5', '2'),
	MS_WRITE_TRACK_1_AFTER_STANDBY	('C', '5', '5'),
	MS_WRITE_TRACK_2_AFTER_STANDBY	('C', '5', '6'),
	MS_WRITE_TRACK_3_AFTER_STANDBY	('C', '5', '7'),
	
	IC_DIRECT_CONTROL				('C', '6', '5'),
	IC_RESET						('C', '6', '8'),
	
	RETRY_0							('C', '7', '0'),
	RETRY_1							('C', '7', '1'),
	RETRY_2							('C', '7', '2'),
	RETRY_3							('C', '7', '3'),
	RETRY_4							('C', '7', '4'),
	
	HEAD_CLEAN						('C', '8', '0'),
	BUZZER_GOOD						('C', '8', '1'),
	BUZZER_ERROR					('C', '8', '2');

	// Instance Properties
	protected final char code;
	/**
	 * cm picks the group ('3' for the MOVE_ constants) and pm the variant in it; pm may be a
	 * letter, as the 'A' of MOVE_IC_ACCEPT_CONTACT.
	 */
	protected final char cm;
	protected final char pm;
   
   // Enum Constructor
	private KYT3Command( char code, char cm, char pm ) {
   
		this.code = code;
		this.cm = cm;
		this.pm = pm;
	}
	
	/**
	 * Searches every constant in a line and needs all three characters to match, so ('C','1','0')
	 * returns READ_CARD_LOC.
	 */
	public static KYT3Command getEnum(char code, char cm, char pm) {
		
		for ( KYT3Command e : KYT3Command.values() ) {
			
			if ( e.code == code && e.cm == cm && e.pm == pm )
				return e;
		}
		
		// A null here means the three characters are unknown; callers must check for it before
		// they read the fields.
		return null;
	}
}
