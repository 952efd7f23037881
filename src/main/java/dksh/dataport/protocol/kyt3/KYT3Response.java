/*
 * Maps the reader's negative-response status, two ASCII characters, to named constants; getEnum
 * finds the constant whose pair matches by linear search over values() and returns null for any
 * pair not listed, such as '1','3'.
 */
package dksh.dataport.protocol.kyt3;

public enum KYT3Response {
	
	COMMAND_NOT_DEFINE('0' , '1')
	,NO_CARD('0' , '2')
	,FAIL_CARD('0' , '3')
	,CARD_JAM('0' , '4')
	,DATA_FAIL('0' , '5')
	,TIME_OUT('0' , '6')
	,WRITE_ERROR('0' , '7')
	,BLANK_ERROR('0' , '8')
	,PREAMBLE_ERROR('0' , '9')
	,PARITY_ERROR('1' , '0')
	,POST_AMBLE_ERROR('1' , '1')
	,LRC_ERROR('1' , '2')
	,IC_CONTACT_ERROR('1' , '4')
	,IC_CONTROL_ERROR('1' , '5')
	,IC_READ_ERROR('1' , '6')
	,IC_WRITE_ERROR('1' , '7')
	,NOT_DEFINE('1' , '8')
	,SECTOR_BLOCK_ERROR('2' , '8')
	,RC500_INIT_ERROR('2' , '9')
	;
	
	private final char st1 ;
	private final char st2 ;
	
	private KYT3Response(char st1 , char st2){
		this.st1 = st1 ;
		this.st2 = st2 ;
	}
	
	public static KYT3Response getEnum(char st1 , char st2){
		for (KYT3Response e : values()){
			if (e.st1 == st1 && e.st2 == st2) return e ;
		}
		return null ;
	}

}
