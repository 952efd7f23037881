/*
 * Drives a card reader over a DataPort with a request and acknowledge exchange. A command frame is
 * written, and the code waits for the reply byte 6, logged as ACK. It then sends ENQ and parses a
 * response frame running from SOH through ETX, plus one trailing byte, into a KYT3Frame. The three
 * synchronized send methods carry out that exchange, using the private sleep poller for the ACK
 * and waitResponse for the reply frame. The public card operations wrap one command each in a
 * further retry loop and turn the reply into a boolean, code or value. RESPONSE_RETRY_WAIT is
 * per-instance state that the slower operations raise for their duration and then restore.
 */
package dksh.dataport.protocol.kyt3;

import dksh.DeviceType;
import dksh.dataport.ASCII;
import dksh.dataport.DataPort;
import dksh.dataport.DataPortException;
import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.util.StringTool;

import java.io.IOException;

public class KYT3Protocol {
	
	/**
	 * Attempts per send call; combined with MAX_COMMAND_RETRY in the card operations, one
	 * operation can transmit its frame up to 3 × 2 = 6 times.
	 */
	public static int MAX_SEND_RETRY = 3 ;
	/**
	 * Milliseconds to wait for the ACK byte after a frame is sent; sleep polls every 10 ms, so 100
	 * gives 10 checks.
	 */
	public static int SEND_RETRY_WAIT = 100 ;
	/**
	 * Applied only after a matching response has been accepted, just before the frame is returned.
	 */
	public static int EXTCUTE_COMPLETED_DELAY = 50 ;		// 執行完命令後的 delay
	
	public static int MAX_COMMAND_RETRY = 2 ;
	public static int MAX_RESPONSE_RETRY = 2 ;			// 2 sec timeout
	/**
	 * Instance field rather than static, so the temporary raises in moveToStandby, writeTrack and
	 * the track reads affect only this reader; 1000 ms per try over MAX_RESPONSE_RETRY tries gives
	 * the two-second default.
	 */
	public int RESPONSE_RETRY_WAIT = 1000 ;
	
	private final DataPort port ;
	
	protected final static Debug debug = new Debug(DebugItem.DATAPORT , "KYT3") ;
	
	public KYT3Protocol(DataPort port){
		this.port = port ;
	}
	
	/**
	 * Polls the port every 10 ms for up to ms/10 checks, with values under 10 raised to one check,
	 * and returns true as soon as the chosen condition holds. waitETX takes precedence over
	 * waitAck, and with neither set any ready data suffices. With etxShift other than -1 the ETX
	 * must also be followed by etxShift more buffered bytes; for example etx=10 and etxShift=1
	 * need a length of at least 12. An interrupted pause is logged and counted like a normal poll.
	 */
	private boolean sleep(int ms , boolean waitETX , int etxShift , boolean waitAck) throws InterruptedException , IOException{
		int retry = 0 ;
		if (ms < 10){
			ms = 10 ;
		}
		ms = ms / 10 ;
		int etx = -1 ;
		int ack = -1 ;
		int len = 0 ;
		while (retry < ms){
			try {
				Thread.sleep(10) ;
			} catch (Exception ex){
				debug.log(9 , "Rx Chk" , "interrupted") ;
			}
			if (waitETX == true){
				etx = port.etxPosition() ;
				len = port.length() ;
				debug.log(9 , "Rx Chk" , "Etx=" + etx + " Len=" + len) ;
				if (etxShift == -1 && etx != -1){
					return true ;
				} else if (etxShift != -1 && etx != -1){
					if (etx + 1 + etxShift <= len){
						return true ;
					}
				}
			} else if (waitAck == true){
				ack = port.ackPosition() ;
				len = port.length() ;
				debug.log(9 , "Rx Chk" , "Ack=" + ack + " Len=" + len) ;
				if (ack != -1){
					return true ;
				}
			} else if (waitETX == false && waitAck == false){
				len = port.length() ;
				debug.log(9 , "Rx Chk" , "Len=" + len) ;
				if (port.ready()){
					return true ;
				}
			}
			retry++ ;
		}
		debug.log(9 , "Rx Chk" , "timeout") ;
		return false ;
	}
	
	/**
	 * Performs up to MAX_SEND_RETRY full exchanges and returns the first response that parsed
	 * without frameError and echoes the same command. Any other outcome moves on to the next
	 * attempt: no ACK within SEND_RETRY_WAIT, a different first byte, or a missing or mismatched
	 * response. Null means all attempts failed.
	 */
	public synchronized KYT3Frame sendCommand(KYT3Command command) throws InterruptedException, IOException, DataPortException{
		for (int retry = 0 ; retry < MAX_SEND_RETRY ; retry++){
			// Stale bytes are dropped first so the single byte read next is the reply to this
			// frame and not left over from an earlier exchange.
			port.clearRx() ;
			if ( port.txData(new KYT3Frame(command).getFrameData()) && port.flush() ){
				if (sleep(SEND_RETRY_WAIT , false , -1 , true) == true){
					// Only one byte is consumed here; anything after it stays buffered for
					// waitResponse.
					int chkACK = port.rxData() ;
					debug.log(9 , "Rx" , (chkACK == 6 ? "ACK" : StringTool.getHexString(chkACK))) ;
					if (chkACK == 6){
						debug.log(9 , "Tx" , "ENQ") ;
						// ENQ goes out only after a confirmed ACK, and only then does waitResponse
						// start polling for the reply frame.
						port.txData(ASCII.ENQ) ;
						port.flush() ;
						KYT3Frame frame = waitResponse() ;
						if (null != frame){
							if (frame.frameError == false){
								// A response for another command is treated as a failed attempt,
								// not returned.
								if (null != frame.command && frame.command == command){
									try {
										Thread.sleep(EXTCUTE_COMPLETED_DELAY) ;
									} catch (Exception ex){}
									return frame ;
								}
							}
						}
					} else {
						debug.log(9 , "Err" , "Not Ack") ;
					}
				}
			} else {
				// 送不了資料 , 重新開一次 port
				debug.log(4 , "Port Tx failed , re-open port now") ;
				// Reopening happens when writing or flushing fails, and that attempt is then spent
				// without waiting for an ACK.
				port.reOpenPort() ;
			}
		}
		return null ;
	}
	
	/**
	 * Same exchange as sendCommand but a single attempt, so any failure returns null at once; the
	 * eject and capture variants use it when asked for exactly one try.
	 */
	public synchronized KYT3Frame sendCommandOnce(KYT3Command command) throws InterruptedException, IOException, DataPortException{
		port.clearRx() ;
		if ( port.txData(new KYT3Frame(command).getFrameData()) && port.flush() ){
			if (sleep(SEND_RETRY_WAIT , false , -1 , true) == true){
				int chkACK = port.rxData() ;
				debug.log(9 , "Rx" , (chkACK == 6 ? "ACK" : StringTool.getHexString(chkACK))) ;
				if (chkACK == 6){
					debug.log(9 , "Tx" , "ENQ") ;
					port.txData(ASCII.ENQ) ;
					port.flush() ;
					KYT3Frame frame = waitResponse() ;
					if (null != frame){
						if (frame.frameError == false){
							if (null != frame.command && frame.command == command){
								try {
									Thread.sleep(EXTCUTE_COMPLETED_DELAY) ;
								} catch (Exception ex){}
								return frame ;
							}
						}
					}
				} else {
					debug.log(9 , "Err" , "Not Ack") ;
				}
			}
		} else {
			// 送不了資料 , 重新開一次 port
			debug.log(4 , "Port Tx failed , re-open port now") ;
			port.reOpenPort() ;
		}
		return null ;
	}
	
	/**
	 * Same exchange as sendCommand for a frame built by the caller, as writeTrack does to attach
	 * track data; the response is matched against the frame's own command.
	 */
	public synchronized KYT3Frame sendFrame(KYT3Frame txframe) throws InterruptedException, IOException, DataPortException{
		for (int retry = 0 ; retry < MAX_SEND_RETRY ; retry++){
			port.clearRx() ;
			if ( port.txData(txframe.getFrameData()) && port.flush() ){
				if (sleep(SEND_RETRY_WAIT , false , -1 , true) == true){
					int chkACK = port.rxData() ;
					debug.log(9 , "Rx" , (chkACK == 6 ? "ACK" : StringTool.getHexString(chkACK))) ;
					if (chkACK == 6){
						debug.log(9 , "Tx" , "ENQ") ;
						port.txData(ASCII.ENQ) ;
						port.flush() ;
						KYT3Frame frame = waitResponse() ;
						if (null != frame){
							if (frame.frameError == false){
								if (null != frame.command && frame.command == txframe.command){
									try {
										Thread.sleep(EXTCUTE_COMPLETED_DELAY) ;
									} catch (Exception ex){}
									return frame ;
								}
							}
						}
					} else {
						debug.log(9 , "Err" , "Not Ack") ;
					}
				}
			} else {
				debug.log(4 , "Port Tx failed , re-open port now") ;
				port.reOpenPort() ;
			}
		}
		return null ;
	}

	/**
	 * Makes up to MAX_RESPONSE_RETRY waits of RESPONSE_RETRY_WAIT each for an ETX followed by one
	 * more byte, then takes the frame from the start of the buffer. It returns null on timeout, on
	 * a missing trailing byte, or after logging a buffer that does not start with SOH; when rxData
	 * yields null the next wait is tried.
	 */
	public KYT3Frame waitResponse() throws InterruptedException , IOException{
		for (int retry = 0 ; retry < MAX_RESPONSE_RETRY ; retry++){
			if (sleep(RESPONSE_RETRY_WAIT , true , 1 , false) == true){
				int etxPos = port.etxPosition() ;
				// ETX at position 0 is rejected because SOH is expected before it at position 0.
				if (etxPos > 0){
					debug.log(9 , "Rx" , "ETX found") ;
					if ("01".equals(port.previewHex(1))){
						debug.log(9 , "Rx" , "SOH found") ;
						// etxPos + 2 counts SOH through ETX plus the single byte after it; e.g.
						// ETX at 9 needs 11 buffered bytes.
						if (port.length() < etxPos + 2){
							debug.log(9 , "Rx Err" , "No BCC") ;
							return null ;
						}
						int[] data = port.rxData(etxPos + 2) ;
						if (null != data){
							return new KYT3Frame(data) ;
						}
					} else {
						// Reading one byte for the log also removes it from the buffer.
						debug.log(9 , "Rx Err" , "SOH not found , received = " + StringTool.getHexString(port.rxData())) ;
					}
				} else {
					debug.log(9 , "Rx Err" , "incorrect ETX pos : " + etxPos) ;
				}
			}
		}
		return null ;
	}
	
	/**
	 * Sends INIT_STANDBY up to MAX_COMMAND_RETRY times, and any matched response counts as
	 * success. When that response reports a card inside, the card is discharged forward first, and
	 * true is returned whatever that discharge yields.
	 */
	public boolean init() throws InterruptedException, DataPortException{
		try {
			debug.log(8 , "Init") ;
			for (int retry = 0 ; retry < MAX_COMMAND_RETRY ; retry++){
				KYT3Frame frame = sendCommand(KYT3Command.INIT_STANDBY) ;
				if (null != frame){
					if (frame.cardInside()){
						// 有卡要砍卡
						sendCommand(KYT3Command.MOVE_DISCHARGE_FORWARD) ;
					}
					return true ;
				}
			}
		} catch (IOException ioe){
			// An IOException from any attempt ends the retries and is reported as failure, here
			// and in the other card operations; InterruptedException and DataPortException still
			// propagate.
			debug.log(8 , ioe) ;
		}
		debug.log(8 , "Init : failed") ;
		return false ;
	}
	
	/**
	 * Chooses INSERT_APPROVE for true and INSERT_PROHIBIT for false; a negative response is
	 * retried like no response, and only a positive one yields true.
	 */
	public boolean setAutoConsume(boolean enable) throws InterruptedException, DataPortException{
		try {
			debug.log(8 , "AutoConsume : " + enable) ;
			KYT3Command cmd = KYT3Command.INSERT_APPROVE ;
			if (enable == false){
				cmd = KYT3Command.INSERT_PROHIBIT ;
			}
			for (int retry = 0 ; retry < MAX_COMMAND_RETRY ; retry++){
				KYT3Frame frame = sendCommand(cmd);
				if (null != frame ){
					if (frame.isPositive()){
						return true ;
					}
				}
			}
		} catch (IOException ioe){
			debug.log(8 , ioe) ;
		}
		debug.log(8 , "AutoConsume : failed") ;
		return false ;
	}
	
	/**
	 * Returns the location from the third data value of a positive reply, CardLocation(0) when the
	 * reader answers NO_CARD, and null when neither occurs within MAX_COMMAND_RETRY tries.
	 */
	public CardLocation getCardLocation() throws InterruptedException, DataPortException{
		try {
			debug.log(8 , "Get card location") ;
			for (int retry = 0 ; retry < MAX_COMMAND_RETRY ; retry++){
				KYT3Frame frame = sendCommand(KYT3Command.READ_CARD_LOC);
				if (null != frame){
					if (frame.isPositive()){
						if (frame.data.length >= 3){
					    	CardLocation loc = new CardLocation(frame.data[2]) ;
					    	debug.log(8 , "Get card location : " + loc) ;
							return loc ;
						}
					}
					// A positive reply with fewer than three data values also falls through to
					// this check.
					if (KYT3Response.NO_CARD == frame.getNegativeResponse()){
						CardLocation loc = new CardLocation(0) ;
				    	debug.log(8 , "Get card location : " + loc) ;
						return loc ;
					}
				}
			}
		} catch (IOException ioe){
			debug.log(8 , ioe) ;
		}
		debug.log(8 , "Get card location : failed") ;
		return null ;
	}
	
	/**
	 * playTone
	 * 
	 * @param tone  tone 1 : good , tone 2 : error
	 */
	public boolean playTone(int tone) throws InterruptedException, DataPortException{
		// Out-of-range tones are clamped, so 0 becomes 1 and 5 becomes 2.
		if (tone < 1){
			tone = 1 ; 
		} else if (tone > 2){
			tone = 2 ;
		}
		try {
			debug.log(8 , "Play Tone : " + tone) ;
			KYT3Command cmd = KYT3Command.BUZZER_GOOD ;
			if (tone == 2){
				cmd = KYT3Command.BUZZER_ERROR ;
			}
			for (int retry = 0 ; retry < MAX_COMMAND_RETRY ; retry++){
				KYT3Frame frame = sendCommand(cmd);
				if (null != frame ){
					if (frame.isPositive()){
						return true ;
					}
				}
			}
		} catch (IOException ioe){
			debug.log(8 , ioe) ;
		}
		debug.log(8 , "Play Tone : failed") ;
		return false ;
	}
	
	/**
	 * Sends MOVE_ENTRY_NO_MSCHK and treats any matched response as success, negative ones
	 * included.
	 */
	public boolean insertCard() throws InterruptedException, DataPortException{
		try {
			debug.log(8 , "Eject Card") ;
			for (int retry = 0 ; retry < MAX_COMMAND_RETRY ; retry++){
				KYT3Frame frame = sendCommand(KYT3Command.MOVE_ENTRY_NO_MSCHK) ;
				if (null != frame ){
					return true ;
				}
			}
		} catch (IOException ioe){
			debug.log(8 , ioe) ;
		}
		debug.log(8 , "Eject Card : failed") ;
		return false ;
	}
	
	/**
	 * Eject the card .
	 */
	public boolean ejectCard() throws InterruptedException, DataPortException{
		return ejectCard(false) ;
	}
	
	/**
	 * Eject the card .
	 * 
	 * @param longer If true , the card is ejected with MOVE_EJECT_TO_FRONT instead of MOVE_DISCHARGE_FORWARD .
	 */
	public boolean ejectCard(boolean longer) throws InterruptedException, DataPortException{
		return ejectCard(longer , MAX_COMMAND_RETRY) ;
	}
	
	/**
	 * Eject the card .
	 * 
	 * @param longer If true , the card is ejected with MOVE_EJECT_TO_FRONT instead of MOVE_DISCHARGE_FORWARD .
	 * @param commandRetry
	 * The command retry count , set to 1 if no retry is required .
	 * If 1 is set , the method will call sendCommandOnce()
	 */
	public boolean ejectCard(boolean longer , int commandRetry) throws InterruptedException, DataPortException{
		try {
			debug.log(8 , "Eject Card") ;
			for (int retry = 0 ; retry < commandRetry ; retry++){
				KYT3Frame frame ;
				if (longer){
					if (commandRetry == 1){
						frame = sendCommandOnce(KYT3Command.MOVE_EJECT_TO_FRONT);
					} else {
						frame = sendCommand(KYT3Command.MOVE_EJECT_TO_FRONT);
					}
				} else {
					if (commandRetry == 1){
						frame = sendCommandOnce(KYT3Command.MOVE_DISCHARGE_FORWARD) ;
					} else {
						frame = sendCommand(KYT3Command.MOVE_DISCHARGE_FORWARD) ;
					}
				}
				if (null != frame){
					return true ;
				}
			}
		} catch (IOException ioe){
			debug.log(8 , ioe) ;
		}
		debug.log(8 , "Eject Card : failed") ;
		return false ;
	}
	
	/**
	 * Capture the card .
	 */
	public boolean captureCard() throws InterruptedException, DataPortException{
		return captureCard(MAX_COMMAND_RETRY) ;
	}
	
	/**
	 * Capture the card .
	 * 
	 * @param commandRetry
	 * The command retry count , set to 1 if no retry is required .
	 * If 1 is set , the method will call sendCommandOnce()
	 */
	public boolean captureCard(int commandRetry) throws InterruptedException, DataPortException{
		try {
			debug.log(8 , "Capture Card") ;
			for (int retry = 0 ; retry < commandRetry ; retry++){
				KYT3Frame frame ;
				if (commandRetry == 1){
					frame = sendCommandOnce(KYT3Command.MOVE_DISCHARGE_BACKWARD) ;
				} else {
					frame = sendCommand(KYT3Command.MOVE_DISCHARGE_BACKWARD) ;
				}
				if (null != frame ){
					return frame.isPositive() ;
				}
			}
		} catch (IOException ioe){
			debug.log(8 , ioe) ;
		}
		debug.log(8 , "Capture Card : failed") ;
		return false ;
	}
	
	/**
	 * Move the card to standby
	 * 
	 * @return Return 1 if card moved to standby , return 0 if the reader answered with a negative response , otherwise return -1 if command fail
	 */
	public int moveToStandby() throws InterruptedException, DataPortException{
		int oldWait = RESPONSE_RETRY_WAIT ;
		RESPONSE_RETRY_WAIT = 3000 ;
		try {
			debug.log(8 , "Move to Standby") ;
			for (int retry = 0 ; retry < MAX_COMMAND_RETRY ; retry++){
				KYT3Frame frame = sendCommand(KYT3Command.MOVE_STANDBY) ;
				if (null != frame){
					RESPONSE_RETRY_WAIT = oldWait ;
					if (frame.isPositive()){
						return 1 ;
					} else {
						return 0 ;
					}
				}
			}
		} catch (IOException ioe){
			debug.log(8 , ioe) ;
		}
		debug.log(8 , "Move to Standby : failed") ;
		RESPONSE_RETRY_WAIT = oldWait ;
		return -1 ;
	}
	
	/**
	 * Sends MOVE_IC_ACCEPT_CONTACT; as in moveToFront and headClean, the first response ends the
	 * loop and its positive flag is the result.
	 */
	public boolean moveToRear() throws InterruptedException, DataPortException{
		try {
			debug.log(8 , "Move to Rear") ;
			for (int retry = 0 ; retry < MAX_COMMAND_RETRY ; retry++){
				KYT3Frame frame = sendCommand(KYT3Command.MOVE_IC_ACCEPT_CONTACT) ;
				if (null != frame){
					return frame.isPositive() ;
				}
			}
		} catch (IOException ioe){
			debug.log(8 , ioe) ;
		}
		debug.log(8 , "Move to Rear : failed") ;
		return false ;
	}
	
	public boolean moveToFront() throws InterruptedException, DataPortException{
		try {
			debug.log(8 , "Move to Front") ;
			for (int retry = 0 ; retry < MAX_COMMAND_RETRY ; retry++){
				KYT3Frame frame = sendCommand(KYT3Command.MOVE_EJECT_TO_FRONT) ;
				if (null != frame){
					return frame.isPositive() ;
				}
			}
		} catch (IOException ioe){
			debug.log(8 , ioe) ;
		}
		debug.log(8 , "Move to Front : failed") ;
		return false ;
	}
	
	public boolean headClean() throws InterruptedException, DataPortException{
		try {
			debug.log(8 , "Head clean") ;
			for (int retry = 0 ; retry < MAX_COMMAND_RETRY ; retry++){
				KYT3Frame frame = sendCommand(KYT3Command.HEAD_CLEAN) ;
				if (null != frame){
					return frame.isPositive() ;
				}
			}
		} catch (IOException ioe){
			debug.log(8 , ioe) ;
		}
		debug.log(8 , "Head clean : failed") ;
		return false ;
	}
	
	/**
	 * Write track information to the card
	 * 
	 * @return 0 if success , otherwise return track write error 
	 */
	public int writeTrack(int track , byte[] data) throws InterruptedException, DataPortException{
		int oldWait = RESPONSE_RETRY_WAIT ;
		RESPONSE_RETRY_WAIT = 5000 ;
		try {
			// The hex dump is built only when level 6 is enabled, so the string work is skipped
			// otherwise.
			if (DebugItem.DATAPORT.accept(6)){
				String frameDataStr = "" ;
				for (int i = 0 ; i < data.length ; i++){
					frameDataStr += StringTool.getHexString(data[i]) + " " ;
				}
				debug.log(6 , "Track" , "Write Track " + track + " , Data = " + frameDataStr) ;
			}
			KYT3Frame txframe ;
			switch (track){
			case 2 :
				txframe = new KYT3Frame(KYT3Command.MS_WRITE_TRACK_2 , data) ;
				break ;
			case 3 : 
				txframe = new KYT3Frame(KYT3Command.MS_WRITE_TRACK_3 , data) ;
				break ;
			default :
				txframe = new KYT3Frame(KYT3Command.MS_WRITE_TRACK_1 , data) ;
				break ;
			}
			for (int retry = 0 ; retry < MAX_COMMAND_RETRY ; retry++){
				// The same frame object is resent on each try, so the data is encoded once.
				KYT3Frame frame = sendFrame(txframe);
				if (null != frame){
					RESPONSE_RETRY_WAIT = oldWait ;
					if (frame.isPositive()){
						return 0 ;
					} else {
						return (frame.data[1] - 48) * 10 + (frame.data[2] - 48) ;
					}
				}
			}
		} catch (IOException ioe){
			debug.log(8 , ioe) ;
		}
		debug.log(8 , "Write Track : failed") ;
		RESPONSE_RETRY_WAIT = oldWait ;
		return 6 ;
	}
	
	/**
	 * getAllTrackData
	 * @return the track data , or null if the read fails
	 */
	public TrackInfo getAllTrackData() throws InterruptedException , DataPortException{
		int oldWait = RESPONSE_RETRY_WAIT ;
		RESPONSE_RETRY_WAIT = 5000 ;
		try {
			debug.log(8 , "Get All Track Data") ;
			for (int retry = 0 ; retry < MAX_COMMAND_RETRY ; retry++){
				KYT3Frame frame = sendCommand(KYT3Command.MS_READ_ALL_TRACK);
				if (null != frame){
					if (frame.isPositive()){
						return new TrackInfo(frame.data) ;
					}
				}
			}
		} catch (IOException ioe){
			debug.log(8 , ioe) ;
		} finally {
			RESPONSE_RETRY_WAIT = oldWait ;
		}
		debug.log(8 , "Get All Track Data : failed") ;
		return null ;
	}
	
	/**
	 * getAllTrackDataAfterStandby
	 * @return the track data , or null if the read fails
	 */
	public TrackInfo getAllTrackDataAfterStandby() throws InterruptedException , DataPortException{
		int oldWait = RESPONSE_RETRY_WAIT ;
		RESPONSE_RETRY_WAIT = 5000 ;
		try {
			debug.log(8 , "Get All Track Data Standby") ;
			for (int retry = 0 ; retry < MAX_COMMAND_RETRY ; retry++){
				KYT3Frame frame = sendCommand(KYT3Command.MS_READ_ALL_TRACK_AFTER_STANDBY);
				if (null != frame){
					if (frame.isPositive()){
						return new TrackInfo(frame.data) ;
					}
				}
			}
		} catch (IOException ioe){
			debug.log(8 , ioe) ;
		} finally {
			RESPONSE_RETRY_WAIT = oldWait ;
		}
		debug.log(8 , "Get All Track Data : failed") ;
		return null ;
	}
	
	/**
	 * Each data value is cast to one byte and decoded separately with the platform default
	 * charset; the empty string signals failure.
	 */
	public String getFirmware() throws InterruptedException , DataPortException{
		try {
			debug.log(8 , "Get Firmware Version") ;
			for (int retry = 0 ; retry < MAX_COMMAND_RETRY ; retry++){
				KYT3Frame frame = sendCommand(KYT3Command.READ_FIRMWARE_VER);
				if (null != frame){
					if (frame.isPositive()){
						String ver = "" ;
						int[] data = frame.data ;
						for (int i = 0 ; i < data.length ; i++){
							ver += new String(new byte[]{(byte)data[i]}) ;
						}
						return ver ;
					}
				}
			}
		} catch (IOException ioe){
			debug.log(8 , ioe) ;
		}
		debug.log(8 , "Get Firmware Version : failed") ;
		return "" ;
	}
	
	/**
	 * Manual test that opens COM1 at 19200 baud 8N1, prints the firmware, initialises, ejects and
	 * enables auto consume. It then polls the card location, moving the card to standby when
	 * sensor 3 or 4, or both sensors 1 and 2, report. It pauses 500 ms after each successful
	 * location read.
	 */
	public static void main(String[] args){
		try {
			Debug.setFile("kyt3") ;
			DebugItem.DATAPORT.setLevel(8) ;
			DebugItem.DATAPORT.setLogLevel(9) ;
			
			DataPort dp = new DataPort(DeviceType.KYT3XXX) ;
			dp.openPort("serial-COM1,19200,8,N,1") ;
			KYT3Protocol kyt = new KYT3Protocol(dp) ;

			System.out.println(kyt.getFirmware()) ;
			
			kyt.init() ;
			kyt.ejectCard() ;
			kyt.setAutoConsume(true) ;		// auto consume
			
			while (true){
				CardLocation cl = kyt.getCardLocation() ;
				if (null != cl){
					if (cl.sensor3 == true || cl.sensor4 == true){
						kyt.moveToStandby() ;
					}
					if (cl.sensor1 == true && cl.sensor2 == true){
						kyt.moveToStandby() ;
					}
					
					Debug.flush() ;
					Thread.sleep(500) ;
				}
			}
		} catch (Exception ex){
			ex.printStackTrace() ;
		}
	}

}
