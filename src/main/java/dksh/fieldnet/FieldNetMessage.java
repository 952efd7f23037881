/*
 * Models one network message of a text command protocol. The receiving constructor turns a packet
 * with a 16-byte header into typed header fields and a payload, and the other constructors build
 * ACK, NAK, PING, PING_ACK, COMMAND and RESULT messages for sending; getPacketData writes any of
 * them back into header-plus-payload packets. Parsing runs through retrieveCommand, which finds
 * the command and source-id separators, checks the parameter count and caches separator positions
 * in para_index for getParameter. Payloads are a command code, a separator and parameters joined
 * by PARAMETER_SEPARATOR, with null written as the NULL byte. For resending, isReadyToSend,
 * refreshSendTime and isMaxRetryReached share messageTime and sendCount, and getPacketData writes
 * whatever messageTime holds, so refreshSendTime must run first for the header to carry the send
 * time.
 */
package dksh.fieldnet;

import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.util.VM;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * Header fields are final and set by whichever constructor runs, while addressing, send time,
 * retry count, the delete mark and cached parse results stay mutable.
 */
public class FieldNetMessage {	
	/*  FieldNet Packet Format
	 * +---------------------------------------------------+
	 * |                  Sent  Time                       | ==> 8 Bytes
	 * |  0 ~ 63                                           | ==> 
	 * +---------------------------------------------------+
	 * |      Task - ID                                    | ==> 4 Bytes
	 * | 64 ~ 95       32 Digits                           | ==> 
	 * +-------------------+-----------+-------------------+
	 * | Data Length       | Msg Type  | Total Msg Length  | ==> 4 Bytes
	 * | 96~107  12 Digit  | 108~111   | 112~127 16 Digit  | ==> 
	 * +---------------------------------------------------+
	 * |                   Msg Data                        | ==>
	 * |            (Variable Length)                      | ==>
	 * +---------------------------------------------------+ ==>
	 * 
	 * */
	
	public final static int MIN_PACKET_LENGTH = 16;
	/**
	 * Upper bound on a whole packet, header included; the receiving constructor rejects anything
	 * outside 16..1024 bytes, and getPacketLength caps each outgoing part at this size.
	 */
	public final static int MAX_PACKET_LENGTH = 1024;

	public final static int MAX_COMMAND_LENGTH = 5;
	
	/**
	 * Payload bytes that fit in one packet: 1024 - 16 = 1008. Every building constructor rejects a
	 * longer payload with IllegalArgumentException, and getTotalPart and getPacketData split by
	 * this size.
	 */
	public final static int MAX_MESSAGE_LENGTH = MAX_PACKET_LENGTH - MIN_PACKET_LENGTH;
	
	/** Separator of Source ID and Command , Command and Parameter , Parameters */
	/** Source ID            Message Data Source Field ID Separator */
	public final static String SOURCE_ID_SEPARATOR = new String(new byte[] { 0x0F });
	/** COMMAND_SEPARATOR    CommandCode Separator */
	public final static String COMMAND_SEPARATOR = new String(new byte[] { 0x1D });
	/** PARAMETER_SEPARATOR  Parameter Separator */
	public final static String PARAMETER_SEPARATOR = new String(new byte[] { 0x1E });
	/**  不符合相同欄位輸入，用於分隔各欄位資料 */
	public final static String FIELD_SEPARATOR = new String( new byte[] { 0x1C } );
	/**  不符合輸入變數型態與值，用於區隔變數型態與其值 */
	public final static String VARIABLE_SEPARATOR = new String( new byte[] { 0x1F } );
	
	/**
	 * One zero byte standing for a null parameter or null map value; the builders write it in
	 * place of null, and getParameter and getParameterMap turn it back into null.
	 */
	public final static String NULL = new String( new byte[] { 0x00 } );
	
	/**
	 * Logger for parse failures in getCommand and getParameterMap and for separator problems in
	 * getParameter.
	 */
	private final static Debug debug = new Debug(DebugItem.FIELDNET);

	/**
	 * Milliseconds a sent message must wait after its last refreshSendTime before isReadyToSend
	 * allows it again; it is static, so one value applies to every message.
	 */
	public static int reSendTimeout = 3000;
	/**
	 * Number of sends after which isMaxRetryReached reports true; with 3, the third
	 * refreshSendTime reaches the limit.
	 */
	public static int reSendMaxRetry = 3;

	/** Last issued Task ID <br> New IDs are based on System.currentTimeMillis() and masked to 32 bits */
	private static long lastUsedTaskId = 0;

	

	/**
	 * Hands out increasing ids under the class lock: the current millisecond is bumped past the
	 * last id, so two calls in millisecond 1000 yield 1000 and 1001. The comparison uses the full
	 * 64-bit value, but the returned id keeps only the low 32 bits to fit the 4-byte header field.
	 */
	public synchronized static long getUniqueTaskId() {
		long newTaskId = System.currentTimeMillis();
		while (newTaskId <= lastUsedTaskId) {
			newTaskId++;
		}
		lastUsedTaskId = newTaskId;
		return newTaskId & 0xffffffffL;
	}

	/* Variables */
	private long messageTime = -1;
	/**
	 * Wall-clock time at which a received packet was parsed; it stays 0 for messages built
	 * locally.
	 */
	private long arrivalTime;
	/**
	 * Value of VM.upMillis() taken at the same moment as arrivalTime.
	 */
	private long arrivalupTime;
	
	
	private final FieldNetMessageType messageType;
	/**
	 * Payload bytes carried by this packet. For received messages it comes from the 12-bit header
	 * field; for built messages it equals the whole payload length.
	 */
	private final int messageLength;
	/**
	 * Length of the full payload across all parts, sent in a 16-bit header field; isCompleted
	 * compares it with the bytes held.
	 */
	private final int totalMessageLength;
	private final long taskId;
	/** Result Task ID */
	private long sourceTaskId = -1;
	/** Message 資料內容 State Data Calculated Data */
	private byte[] messageData = new byte[0];
	/** IP */
	private InetSocketAddress remoteHostSocket;
	/** retry send and ack timeout */
	private int sendCount = 0;

	/** 已保存, 刪除此 Message */
	protected boolean markDelete = false;

	/** Parameters Position Index */
	private int[] para_index = null;
	
	/** New a FieldNet Message with the given header values. <br> <b>Used by copyMessage.</b>
	 * 
	 * @param taskId FieldNet Task ID : Task ID for this Message.
	 * @param messageType FieldNet Message Type : Message Type for this Message.
	 * @param messageLength FieldNet Message Length : Message Length for this Message.
	 * @param totalMessageLength FieldNet Total Message Length : Total Message Length for this Message, sum of all packet's message length.
	 */
	private FieldNetMessage(long taskId , FieldNetMessageType messageType , int messageLength , int totalMessageLength) {
		this.taskId = taskId;
		this.messageType = messageType;
		this.messageLength = messageLength;
		this.totalMessageLength = totalMessageLength;
	}
	
	/**
	 * Produces a message with the same header, times, address, retry count and delete mark. The
	 * payload array is shared rather than duplicated. sourceTaskId and para_index keep their
	 * defaults in the copy until retrieveCommand or getParameter runs on it.
	 */
	protected FieldNetMessage copyMessage() {
		FieldNetMessage msg = new FieldNetMessage( this.taskId , this.messageType , this.messageLength , this.totalMessageLength );
		msg.messageTime = this.messageTime;
		msg.arrivalTime = this.arrivalTime;
		msg.arrivalupTime = this.arrivalupTime;
		msg.messageData = this.messageData ;
		msg.remoteHostSocket = this.remoteHostSocket ;
		msg.sendCount = this.sendCount ;
		msg.markDelete = this.markDelete;

		return msg;
	}

	protected FieldNetMessage(InetAddress remoteHost , int remotePort , byte[] packetData) throws Exception , FieldNetMessageBuildException {
		// Arrival stamps and the sender address are recorded first. Each check below throws
		// FieldNetMessageBuildException with a NAK type, and from the task-id step on it also
		// carries the parsed id, so a matching NAK can be built.
		arrivalTime = System.currentTimeMillis();
		arrivalupTime = VM.upMillis();
		/* IP */
		remoteHostSocket = new InetSocketAddress(remoteHost, remotePort);
		// Size guard before any byte access: a packet shorter than the 16-byte header or longer
		// than 1024 bytes is rejected with task id 0, because no id has been read yet.
		if (null == packetData || packetData.length < MIN_PACKET_LENGTH || packetData.length > MAX_PACKET_LENGTH) {
			throw new FieldNetMessageBuildException(FieldNetNakType.PACKET_SIZE_NOT_COMPATIBLE, 0L);
		}
		/* Task ID */
		byte[] taskData = new byte[Long.BYTES];
		taskData[0] = 0x00;
		taskData[1] = 0x00;
		taskData[2] = 0x00;
		taskData[3] = 0x00;
		// Bytes 8..11 hold the task id. They go into the low half of an 8-byte buffer whose high
		// half stays zero, so the id reads as an unsigned value from 0 to 4294967295.
		System.arraycopy(packetData, Long.BYTES, taskData, 4, taskData.length - 4);
		taskId = ByteBuffer.wrap(taskData).getLong() & 0xffffffffL;
		/* Type <= TBD */
		int typeData = packetData[13] & 0x0F;
		if (typeData >= FieldNetMessageType.values().length) {
			throw new FieldNetMessageBuildException(FieldNetNakType.UNSUPPORTED_MESSAGE_TYPE, taskId);
		}
		// Types are mapped by declaration order of FieldNetMessageType, matching the ordinal that
		// getPacketData writes, so reordering that enum changes what goes on the wire.
		messageType = FieldNetMessageType.values()[typeData];
		/** Verify message is not NULL TYPE */
		if (FieldNetMessageType.NULL == messageType) {
			throw new FieldNetMessageBuildException(FieldNetNakType.NULL_MESSAGE_TYPE_FOUND, taskId);
		}
		/* Data Length <= TBD */
		byte[] lengthData = new byte[Integer.BYTES];
		System.arraycopy(packetData, 12, lengthData, 2, 2);
		// Bytes 12..13 form a 16-bit value whose top 12 bits are the data length; shifting right
		// by 4 drops the type nibble. For bytes 0x01 0x43, the value 0x0143 gives length 0x14 =
		// 20.
		messageLength = ByteBuffer.wrap(lengthData).getInt() >> 4;
		// A 12-bit length can reach 4095, so it is limited to the 1008 payload bytes a packet can
		// hold.
		if (messageLength > MAX_MESSAGE_LENGTH) {
			throw new FieldNetMessageBuildException(FieldNetNakType.PACKET_SIZE_NOT_COMPATIBLE, taskId);
		}
		// The declared length must also fit in what actually arrived after the header; trailing
		// bytes beyond it are ignored by the copies below.
		if (messageLength > packetData.length - MIN_PACKET_LENGTH) {
			throw new FieldNetMessageBuildException(FieldNetNakType.INVALID_MESSAGE_LENGTH, taskId);
		}
		/* Total Length <= TBD */
		byte[] totalLengthData = new byte[Integer.BYTES];
		// Bytes 14..15 are the total payload length across parts, read as unsigned 0..65535; a
		// total smaller than this packet's own share is rejected.
		System.arraycopy(packetData, 14, totalLengthData, 2, 2);
		totalMessageLength = ByteBuffer.wrap(totalLengthData).getInt();
		if (totalMessageLength < messageLength) {
			throw new FieldNetMessageBuildException(FieldNetNakType.INVALID_MESSAGE_LENGTH, taskId);
		}
		
		/* Sent Time <= TBD */
		byte[] timeData = new byte[Long.BYTES];
		// Bytes 0..7 are the sender's send time as a signed 64-bit value, and 0 is treated as no
		// time received.
		System.arraycopy(packetData, 0, timeData, 0, timeData.length);
		messageTime = ByteBuffer.wrap(timeData).getLong();
		if (messageTime == 0) {
			throw new FieldNetMessageBuildException(FieldNetNakType.REMOTE_TIME_NOT_RECEIVED, taskId);
		}
		
		/** Read Message Data */
		if (FieldNetMessageType.ACK == messageType) {
			// ACK, COMMAND and RESULT all need a non-empty payload and are checked by
			// retrieveCommand. For an ACK with an unknown code, retrieveCommand returns null,
			// which is rejected as ERROR_RETRIEVING_MESSAGE.
			if (messageLength == 0) {
				throw new FieldNetMessageBuildException(FieldNetNakType.ZERO_MESSAGE_LENGTH, taskId);
			}
			// Only messageLength bytes from offset 16 are kept, so for these types
			// messageData.length equals messageLength.
			byte[] stringData = new byte[messageLength];
			System.arraycopy(packetData, MIN_PACKET_LENGTH, stringData, 0, stringData.length);
			messageData = stringData;
			/** Only verify the command string */
			if (null == this.retrieveCommand()) {
				throw new FieldNetMessageBuildException(FieldNetNakType.ERROR_RETRIEVING_MESSAGE, taskId);
			}
		} else if (FieldNetMessageType.NAK == messageType) {
			if (messageLength == 0) {
				throw new FieldNetMessageBuildException(FieldNetNakType.ZERO_MESSAGE_LENGTH, taskId);
			}
			byte[] stringData = new byte[messageLength];
			System.arraycopy(packetData, MIN_PACKET_LENGTH, stringData, 0, stringData.length);
			this.messageData = stringData;
			/** Only Check the value */
			if (FieldNetNakType.values().length <= Integer.parseInt(new String(messageData))) {
				// Reached when the decimal ordinal in the payload is past the last
				// FieldNetNakType; this throws a plain Exception carrying the UNSUPPORTED_NAK_TYPE
				// tag. Non-digit text instead makes Integer.parseInt throw NumberFormatException.
				throw new Exception(FieldNetNakType.UNSUPPORTED_NAK_TYPE.getTag());
			}
		} else if (FieldNetMessageType.COMMAND == messageType) {
			if (messageLength == 0) {
				throw new FieldNetMessageBuildException(FieldNetNakType.ZERO_MESSAGE_LENGTH, taskId);
			}
			byte[] stringData = new byte[messageLength];
			System.arraycopy(packetData, MIN_PACKET_LENGTH, stringData, 0, stringData.length);
			this.messageData = stringData;
			// Beyond finding the separator, retrieveCommand rejects unknown codes and, for
			// commands with two or more parameters, any separator count other than the expected
			// one.
			if (null == this.retrieveCommand()) {
				throw new FieldNetMessageBuildException(FieldNetNakType.ERROR_RETRIEVING_MESSAGE, taskId);
			}
		} else if (FieldNetMessageType.RESULT == messageType) {
			if (messageLength == 0) {
				throw new FieldNetMessageBuildException(FieldNetNakType.ZERO_MESSAGE_LENGTH, taskId);
			}
			byte[] stringData = new byte[messageLength];
			System.arraycopy(packetData, MIN_PACKET_LENGTH, stringData, 0, stringData.length);
			this.messageData = stringData;
			// For RESULT, retrieveCommand also requires the source-id separator and reads the four
			// source task id bytes that follow it into sourceTaskId.
			if (null == this.retrieveCommand()) {
				throw new FieldNetMessageBuildException(FieldNetNakType.ERROR_RETRIEVING_MESSAGE, taskId);
			}
		} else if (FieldNetMessageType.PING == messageType || FieldNetMessageType.PING_ACK == messageType ) {
			/** Do Nothing */
		} else {
			// Any type not handled by the branches above is refused.
			throw new FieldNetMessageBuildException(FieldNetNakType.UNSUPPORTED_MESSAGE_TYPE, taskId);
		}
		
	}

	/** ACK Message */
	protected FieldNetMessage(FieldNetMessage receivedMessage , FieldNetCommand cmd) {
		// Acknowledges a received message. The reply reuses its task id and sender address, and
		// the payload is the command code followed by COMMAND_SEPARATOR with no parameters.
		messageType = FieldNetMessageType.ACK;
		messageData = (cmd.getCode() + COMMAND_SEPARATOR).getBytes();
		totalMessageLength = messageData.length;
		if (totalMessageLength > MAX_MESSAGE_LENGTH) {
			throw new IllegalArgumentException();
		}
		messageLength = messageData.length;
		remoteHostSocket = receivedMessage.remoteHostSocket;
		taskId = receivedMessage.taskId;
	}

	/** NAK Message */
	protected FieldNetMessage(long srcTaskId , FieldNetNakType nakType) {
		// The payload is the NAK ordinal as decimal text, e.g. ordinal 12 becomes the two bytes
		// "12", which getNakType and the receiving constructor parse back. remoteHostSocket stays
		// null unless setRemoteHostSocket is called.
		this.messageType = FieldNetMessageType.NAK;
		this.messageData = ("" + nakType.ordinal()).getBytes();
		totalMessageLength = messageData.length;
		if (totalMessageLength > MAX_MESSAGE_LENGTH) {
			throw new IllegalArgumentException();
		}
		messageLength = messageData.length;
		this.taskId = srcTaskId;
	}

	/** PING / PING_ACK Message */
	protected FieldNetMessage( InetSocketAddress addr ) {
		// A PING carries no payload: messageData is still the empty array, so both lengths are 0
		// and the packet is the bare 16-byte header. It gets a fresh id that the PING_ACK echoes.
		this.messageType = FieldNetMessageType.PING;
		totalMessageLength = this.messageData.length;
		messageLength = this.messageData.length;
		this.remoteHostSocket = addr;
		this.taskId = FieldNetMessage.getUniqueTaskId() ;
	} // PING Constructor
	/**
	 * Answers a PING by echoing its task id with an empty payload.
	 */
	protected FieldNetMessage( InetSocketAddress addr , long pingTaskId ) {
		this.messageType = FieldNetMessageType.PING_ACK;
		totalMessageLength = 0;
		messageLength = 0;
		this.remoteHostSocket = addr;
		this.taskId = pingTaskId ;
	} // PING_ACK Constructor

	/** Command Message built from a parameter map ( key VARIABLE_SEPARATOR value ). */
	public FieldNetMessage( FieldNetCommand cmd , HashMap<String,String> paraMap  ) {
		// Each map entry becomes key, VARIABLE_SEPARATOR, value, with a null value written as the
		// NULL byte. Positions follow HashMap iteration order, and getParameterMap recovers the
		// entries by key.
		String[] parameters = new String[paraMap.size()];
		int i = 0 ;
		for ( String key : paraMap.keySet() ) {
			if ( null == paraMap.get( key ) ) {
				parameters[i] = key + VARIABLE_SEPARATOR + NULL ;
			} else {
				parameters[i] = key + VARIABLE_SEPARATOR + paraMap.get( key ) ;
			}
			i++;
		}
		// The map must hold at least the command's execution parameter count; otherwise
		// IllegalArgumentException is thrown.
		if ( parameters.length < cmd.getExeParaLength() ) {
			throw new IllegalArgumentException();
		}
		// The payload is the code, COMMAND_SEPARATOR, then the parameters joined by
		// PARAMETER_SEPARATOR; two entries give code 1D k1 1F v1 1E k2 1F v2 in separator bytes.
		String message = cmd.getCode() + COMMAND_SEPARATOR;
		for (i = 0; i < parameters.length; i++) {
			if ( null == parameters[i] ) {
				parameters[i] = NULL ;
			}
			if ( i != 0 ) {
				message = message + PARAMETER_SEPARATOR;
			}
			message = message + parameters[i];
		}
		// getBytes uses the platform charset, and every length check below counts bytes, not
		// characters.
		messageData = message.getBytes();
		messageType = FieldNetMessageType.COMMAND;
		totalMessageLength = messageData.length;
		// A payload over 1008 bytes is refused, so a message built here always fits one packet and
		// getTotalPart returns 1 for it.
		if (totalMessageLength > MAX_MESSAGE_LENGTH) {
			throw new IllegalArgumentException();
		}
		messageLength = messageData.length;
		// Each new command gets its own id from getUniqueTaskId.
		taskId = FieldNetMessage.getUniqueTaskId();

	} // Command Constructor
	
	/** Command Message use printf style to build the parameters. */
	public FieldNetMessage(FieldNetCommand cmd, String...parameters ) {
		/** Build Command Parameter by FieldNetCommand : Ex: CpCmd-HelloNeighbor ( ip ,port ,id  ) */
		if ( parameters.length < cmd.getExeParaLength() ) {
			// Too few arguments for the command's execution parameter count.
			throw new IllegalArgumentException();
		}
		String message = cmd.getCode() + COMMAND_SEPARATOR;
		// Only the first getExeParaLength arguments are encoded and any extras are dropped; a null
		// argument is replaced by the NULL byte string in the varargs array itself.
		for (int i = 0; i < cmd.getExeParaLength(); i++) {
			if ( null == parameters[i] ) {
				parameters[i] = NULL ;
			}
			if ( i != 0 ) {
				message = message + PARAMETER_SEPARATOR;
			}
			message = message + parameters[i];
		}
		messageData = message.getBytes();
		messageType = FieldNetMessageType.COMMAND;
		totalMessageLength = messageData.length;
		if (totalMessageLength > MAX_MESSAGE_LENGTH) {
			throw new IllegalArgumentException();
		}
		messageLength = messageData.length;
		taskId = FieldNetMessage.getUniqueTaskId();

	} // Command Constructor
	
	/** Command Message use printf style to build the parameters. */
	public FieldNetMessage(long taskId , FieldNetCommand cmd, String...parameters ) {
		/** Build Command Parameter by FieldNetCommand : Ex: CpCmd-HelloNeighbor ( ip ,port ,id  ) */
		if ( parameters.length < cmd.getExeParaLength() ) {
			// Same encoding as the preceding varargs constructor, except that every argument is
			// encoded and the caller supplies the task id.
			throw new IllegalArgumentException();
		}
		String message = cmd.getCode() + COMMAND_SEPARATOR;
		for (int i = 0; i < parameters.length; i++) {
			if ( null == parameters[i] ) {
				parameters[i] = NULL ;
			}
			if ( i != 0 ) {
				message = message + PARAMETER_SEPARATOR;
			}
			message = message + parameters[i];
		}
		messageData = message.getBytes();
		messageType = FieldNetMessageType.COMMAND;
		totalMessageLength = messageData.length;
		if (totalMessageLength > MAX_MESSAGE_LENGTH) {
			throw new IllegalArgumentException();
		}
		messageLength = messageData.length;
		// The id is stored as given; getTaskId and getPacketData use only its low 32 bits.
		this.taskId = taskId ;

	} // Command Constructor				

	/** RESULT Message */
	protected FieldNetMessage(FieldNetMessage receivedMessage, FieldNetCommand cmd , boolean reply , HashMap<String,String> paraMap ) {
		// Parameters are encoded from the map as key VARIABLE_SEPARATOR value, as in the map
		// command constructor, but checked against the result parameter count.
		String[] parameters = new String[paraMap.size()];
		int i = 0 ;
		for ( String key : paraMap.keySet() ) {
			if ( null == paraMap.get( key ) ) {
				parameters[i] = key + VARIABLE_SEPARATOR + NULL ;
			} else {
				parameters[i] = key + VARIABLE_SEPARATOR + paraMap.get( key ) ;
			}
			i++;
		}
		if ( parameters.length < cmd.getResultParaLength() ) {
			throw new IllegalArgumentException();
		}
		// With reply, the payload is code, SOURCE_ID_SEPARATOR, the low four bytes of the received
		// task id, COMMAND_SEPARATOR, then the parameters. A code of n bytes puts the source
		// separator at n, the id at n+1..n+4 and the command separator at n+5, the offsets
		// retrieveCommand and getLogData rely on.
		if ( reply ) {
			this.sourceTaskId = receivedMessage.getTaskId() ;
			byte[] taskData = new byte[Long.BYTES];
			// putLong writes big-endian, so bytes 4..7 of taskData are the low 32 bits copied
			// below.
			ByteBuffer.wrap(taskData).putLong(sourceTaskId);
			String messageBeforeSourceTask = cmd.getCode() + SOURCE_ID_SEPARATOR ;
			String messageAfterSourceTask = COMMAND_SEPARATOR ;
			for ( i = 0 ; i < parameters.length ; i ++ ) {
				if ( null == parameters[i] ) {
					parameters[i] = NULL ;
				}
				if ( i != 0 ) {
					messageAfterSourceTask = messageAfterSourceTask + PARAMETER_SEPARATOR ;
				}
				messageAfterSourceTask = messageAfterSourceTask + parameters[i] ;
			} 
			// The id bytes are spliced in as raw bytes, not text, because any of them may equal a
			// separator or fall outside a valid character.
			this.messageData = new byte[ messageBeforeSourceTask.getBytes().length + 4 + messageAfterSourceTask.getBytes().length ] ;
			System.arraycopy( messageBeforeSourceTask.getBytes() , 0 , messageData , 0 , messageBeforeSourceTask.getBytes().length );
			System.arraycopy( taskData , 4 , messageData , messageBeforeSourceTask.getBytes().length , 4 );
			System.arraycopy( messageAfterSourceTask.getBytes() , 0 , messageData , messageBeforeSourceTask.getBytes().length + 4 , messageAfterSourceTask.getBytes().length );			
			
		} else {
			// Without reply, there is no source id and the payload follows the command layout.
			String messageBeforeSourceTask = cmd.getCode() + COMMAND_SEPARATOR ;
			for ( i = 0 ; i < parameters.length ; i ++ ) {
				if ( null == parameters[i] ) {
					parameters[i] = NULL ;
				}
				if ( i != 0 ) {
					messageBeforeSourceTask = messageBeforeSourceTask + PARAMETER_SEPARATOR ;
				}
				messageBeforeSourceTask = messageBeforeSourceTask + parameters[i] ;
			} 
			this.messageData = messageBeforeSourceTask.getBytes() ;
		}
		this.messageType = FieldNetMessageType.RESULT;

		totalMessageLength = messageData.length;
		if (totalMessageLength > MAX_MESSAGE_LENGTH) {
			throw new IllegalArgumentException();
		}
		messageLength = messageData.length;
		// A result gets its own fresh id; the id it answers travels in the payload and in
		// sourceTaskId.
		taskId = FieldNetMessage.getUniqueTaskId();

	} // RESULT Constructor 	

	/** RESULT Message */
	protected FieldNetMessage(FieldNetMessage receivedMessage, FieldNetCommand cmd , boolean reply , String...parameters ) {
		/** Build Command Parameter by FieldNetCommand : Ex: Response-HelloNeighbor ( ip ,port ,id  ) */
		if ( parameters.length < cmd.getResultParaLength() ) {
			// Varargs form of the RESULT builder, checked against the result parameter count;
			// every argument is encoded.
			throw new IllegalArgumentException();
		}
		if ( reply ) {
			this.sourceTaskId = receivedMessage.getTaskId() ;
			byte[] taskData = new byte[Long.BYTES];
			ByteBuffer.wrap(taskData).putLong(sourceTaskId);
			// Same byte layout as the map form: code, source separator, four id bytes, command
			// separator, parameters.
			String messageBeforeSourceTask = cmd.getCode() + SOURCE_ID_SEPARATOR ;
			String messageAfterSourceTask = COMMAND_SEPARATOR ;
			for ( int i = 0 ; i < parameters.length ; i ++ ) {
				if ( null == parameters[i] ) {
					parameters[i] = NULL ;
				}
				if ( i != 0 ) {
					messageAfterSourceTask = messageAfterSourceTask + PARAMETER_SEPARATOR ;
				}
				messageAfterSourceTask = messageAfterSourceTask + parameters[i] ;
			} 
			this.messageData = new byte[ messageBeforeSourceTask.getBytes().length + 4 + messageAfterSourceTask.getBytes().length ] ;
			System.arraycopy( messageBeforeSourceTask.getBytes() , 0 , messageData , 0 , messageBeforeSourceTask.getBytes().length );
			System.arraycopy( taskData , 4 , messageData , messageBeforeSourceTask.getBytes().length , 4 );
			System.arraycopy( messageAfterSourceTask.getBytes() , 0 , messageData , messageBeforeSourceTask.getBytes().length + 4 , messageAfterSourceTask.getBytes().length );			
			
		} else {
			String messageBeforeSourceTask = cmd.getCode() + COMMAND_SEPARATOR  ;
			for ( int i = 0 ; i < parameters.length ; i ++ ) {
				if ( null == parameters[i] ) {
					parameters[i] = NULL ;
				}
				if ( i != 0 ) {
					messageBeforeSourceTask = messageBeforeSourceTask + PARAMETER_SEPARATOR ;
				}
				messageBeforeSourceTask = messageBeforeSourceTask + parameters[i] ;
			} 
			this.messageData = messageBeforeSourceTask.getBytes() ;
		}
		this.messageType = FieldNetMessageType.RESULT;

		totalMessageLength = messageData.length;
		if (totalMessageLength > MAX_MESSAGE_LENGTH) {
			throw new IllegalArgumentException();
		}
		messageLength = messageData.length;
		taskId = FieldNetMessage.getUniqueTaskId();

	} // RESULT Constructor 

	/**
	 * True once the held payload is as long as the advertised total. A received packet whose
	 * length equals its total is complete at once, and so is a PING with 0 of 0 bytes.
	 */
	protected boolean isCompleted() {
		return ( messageData.length == totalMessageLength ) ;
	} // isCompleted

	public InetSocketAddress getRemoteHostSocket() {
		return remoteHostSocket ;
	}

        /**
         * Gives an address to messages whose constructors set none, such as NAK, COMMAND and
         * RESULT.
         */
        public void setRemoteHostSocket(InetSocketAddress addr) {
                this.remoteHostSocket = addr ;
        }

	/**
	 * Compares the sends so far with the shared limit; with reSendMaxRetry 3 it becomes true after
	 * three refreshSendTime calls.
	 */
	protected boolean isMaxRetryReached() {
		return sendCount >= reSendMaxRetry;
	} // isMaxRetryReached

	protected int getRetryCount() {
		return sendCount ;
	} // getRetryCount

	/** Check Message is wait Ack for timeout >= reSendTimeout ; New Message has no send time need set -1 */
	protected boolean isReadyToSend() {
		// Marked Write Fail for Delete
		if (markDelete) {
			// A message marked for deletion is never offered for sending again.
			return false;
		} 
		// New Message
		if (messageTime == -1) {
			// messageTime stays -1 until the first refreshSendTime, so an unsent message is ready
			// at once.
			return true;			
		}
		// Sent before
		if (messageTime + reSendTimeout <= System.currentTimeMillis()) {
			// A message sent before is ready again once reSendTimeout has passed; sent at 10000
			// with a 3000 ms timeout, it is ready from 13000.
			return true;
		}
		// Sent and not Timeout
		return false;
	} // isReadyToSend

	/**
	 * For a received message this is the peer's header time; for a local one it is the last
	 * refreshSendTime, or -1 if it was never sent.
	 */
	public long getSentTime() {
		return messageTime;
	} // getSentTime
       
	public long getArrivalTime() {
		return arrivalTime;
	} // getArrivalTime
	public long getArrivalUpTime() {
		return arrivalupTime;
	} // getArrivalUpTime

	/**
	 * Stamps the send time that getPacketData writes into the header and counts one more attempt
	 * for isMaxRetryReached.
	 */
	protected void refreshSendTime() {
		messageTime = System.currentTimeMillis();
		sendCount++;
	} // refreshSendTime

	/**
	 * Masked to 32 bits, matching the 4-byte header field.
	 */
	public long getTaskId() {
		return taskId & 0xffffffffL;
	}

	/**
	 * Masked to 32 bits, so the unset value -1 reads as 4294967295. The field is filled by a reply
	 * RESULT constructor or by retrieveCommand when it parses a RESULT.
	 */
	public long getSourceTaskId() {
		return sourceTaskId & 0xffffffffL ;
	}

	public FieldNetMessageType getType() {
		return messageType ;
	}

	public int getLength() {
		return messageLength;
	}

	public int getTotalLength() {
		return totalMessageLength;
	}

	/**
	 * Parts needed at 1008 bytes each, rounded up: a total of 2000 is one full part plus 992
	 * bytes, giving 2, and a total of 0 gives 0.
	 */
	public int getTotalPart() {
		int part = totalMessageLength / MAX_MESSAGE_LENGTH;
		if ( totalMessageLength % MAX_MESSAGE_LENGTH > 0 ) {
			part++;
		}
		return part;
	}

	public String getData() {
		return new String( messageData );
	}

	/**
	 * The offset counts bytes of messageData, and the text runs from there to the end.
	 */
	public String getData( int offset ) {
		return new String( messageData , offset , (messageData.length - offset) );
	}

	/**
	 * Log form with ':' between the command and its parameters.
	 */
	public String getLogData() {
		return getLogData( ":" ) ;
	}

	/**
	 * Turns separators into readable marks: the source separator becomes ~, the command separator
	 * replaceCmd, the parameter separator ;, the field separator |, the variable separator = and
	 * the NULL byte <null>. replaceAll reads each separator as a regex that matches its literal
	 * control character.
	 */
	public String getLogData( String replaceCmd ) {
		/** RESULT only replace source task id */
		if ( this.messageType != FieldNetMessageType.RESULT || getData().indexOf( FieldNetMessage.SOURCE_ID_SEPARATOR ) == -1 ) {
			return getData().replaceAll( FieldNetMessage.SOURCE_ID_SEPARATOR , "~" ).replaceAll( FieldNetMessage.COMMAND_SEPARATOR , replaceCmd ).replaceAll( FieldNetMessage.PARAMETER_SEPARATOR , ";" ).replaceAll( FieldNetMessage.FIELD_SEPARATOR , "|" ).replaceAll( FieldNetMessage.VARIABLE_SEPARATOR , "=" ).replaceAll( FieldNetMessage.NULL , "<null>" );
		} else {
			// For a RESULT with a source id, the four raw id bytes are not printable. The text up
			// to the source separator is kept, the decimal getSourceTaskId is inserted, and output
			// resumes at separator+5, past the separator and the id bytes.
			String message = getData();
			return message.substring( 0 , message.indexOf( FieldNetMessage.SOURCE_ID_SEPARATOR ) ) + "~" + this.getSourceTaskId() + replaceCmd + getData ( ( message.indexOf( FieldNetMessage.SOURCE_ID_SEPARATOR ) + 5 ) ).replaceAll( FieldNetMessage.PARAMETER_SEPARATOR , ";" ).replaceAll( FieldNetMessage.FIELD_SEPARATOR , "|" ).replaceAll( FieldNetMessage.VARIABLE_SEPARATOR , "=" ).replaceAll( FieldNetMessage.NULL , "<null>" ) ;
		}
		

	}

	@Override
	public String toString() {
		// A NAK shows its decoded reason instead of the raw ordinal text.
		String str = "";
		str += "Host=" + remoteHostSocket + " , ";
		str += "Task=" + this.getTaskId() + " , ";
		str += "Type=" + messageType + " , ";
		if (messageType == FieldNetMessageType.NAK) {
			str += "Reason=" + getNakType() ;
		} else {
			str += "Data=" + getData() ;
		}
		return str;
	} // toString

	public FieldNetCommand getCommand() {
		// NAK and ping messages carry no command; logging the build error here would recurse
		// through FieldNetMessageBuildException.toString, which asks its NAK for the command.
		if (FieldNetMessageType.NAK == messageType || FieldNetMessageType.PING == messageType || FieldNetMessageType.PING_ACK == messageType) return null;
		// Other types return the parse result, and a parse failure is logged and reported as null.
		// Parsing also sets sourceTaskId for RESULT and may fill para_index.
		try {
			return retrieveCommand();
		} catch (FieldNetMessageBuildException e) {
			debug.log( e );
			return null;
		}
	}

	/**
	 * Finds the command code and validates the payload by type without building the parameters,
	 * throwing FieldNetMessageBuildException with the matching NAK type. For two or more
	 * parameters it caches separator positions in para_index, relative to the text after the
	 * command separator, so getParameter can skip its own scan.
	 */
	private FieldNetCommand retrieveCommand() throws FieldNetMessageBuildException {
		int cmdIndex = -1;
		int sidIndex = -1;
		// Scans for the first source separator and the command separator. After a source
		// separator, a command separator counts only from five bytes on, so an id byte that
		// happens to equal 0x1D is not taken for it; the loop stops once both are found.
		for (int i = 0; i < messageData.length; i++) {
			/** 第一個判斷: 指令與sourceID未定 / 第二個判斷 : 指令與sourceID建立完成，指令index 大於 source ID 五個位置，長度固定 */
			if ( ( messageData[i] == COMMAND_SEPARATOR.getBytes()[0] && cmdIndex == -1 && sidIndex == -1 ) || 
					( messageData[i] == COMMAND_SEPARATOR.getBytes()[0] && i >= sidIndex+5 && sidIndex > 0 ) ) {
				cmdIndex = i;
			} else if (messageData[i] == SOURCE_ID_SEPARATOR.getBytes()[0] && sidIndex == -1) {
				sidIndex = i;
			}
			if (cmdIndex != -1 && sidIndex != -1) {
				break;
			}
		}
		String cmdStr = null ;
		// With a source separator the code ends there, otherwise at the command separator; with
		// neither, cmdStr stays null.
		if ( ( -1 != cmdIndex ) && ( -1 != sidIndex ) ) {
			cmdStr = new String( messageData , 0 , sidIndex );
		} else if ( ( -1 != cmdIndex ) ) {
			cmdStr = new String( messageData , 0 , cmdIndex );						
		}
		// An ACK only needs a command separator, and an unknown code comes back as null for the
		// caller to handle.
		if (FieldNetMessageType.ACK == messageType) {
			if (cmdIndex == -1) {
				throw new FieldNetMessageBuildException(FieldNetNakType.COMMAND_SEPARATOR_NOT_FOUND, taskId);
			}
			FieldNetCommand cmd = FieldNetCommand.getEnum(cmdStr);
			return cmd ;
		} else if (FieldNetMessageType.COMMAND == messageType) {
			if (cmdIndex == -1) {
				throw new FieldNetMessageBuildException(FieldNetNakType.COMMAND_SEPARATOR_NOT_FOUND, taskId);
			}
			FieldNetCommand cmd = FieldNetCommand.getEnum(cmdStr);
			if (null == cmd) {
				throw new FieldNetMessageBuildException(FieldNetNakType.COMMAND_NOT_DEFINED, taskId);
			}
			// Zero or one parameter needs no separator count check.
			if (cmd.getExeParaLength() == 0) {
				return cmd;
			} else if (cmd.getExeParaLength() == 1) {
				String para = new String(messageData, cmdIndex + 1, (messageLength - cmdIndex - 1));
				return cmd;
			} else {
				// n parameters need exactly n-1 PARAMETER_SEPARATORs after the command separator.
				// With n = 3, a 1E b 1E c gives positions 1 and 3 and no further separator, so it
				// passes; a 1E b fails at the second search, and a 1E b 1E c 1E d fails the
				// trailing check.
				String para = new String(messageData, cmdIndex + 1, (messageLength - cmdIndex - 1));
				// Cached positions are reused without a new scan, and each failure clears the
				// cache so a later call scans again.
				if (null == para_index) {
					para_index = new int[cmd.getExeParaLength() - 1];
					para_index[0] = para.indexOf(PARAMETER_SEPARATOR);
					if (para_index[0] == -1) {
						para_index = null;
						throw new FieldNetMessageBuildException(FieldNetNakType.PARAMETER_SEPARATOR_NOT_FOUND, taskId);
					}
					for (int i = 1; i < para_index.length; i++) {
						para_index[i] = para.indexOf(PARAMETER_SEPARATOR, para_index[i - 1] + 1);
						if (para_index[i] == -1) {
							para_index = null;
							throw new FieldNetMessageBuildException(FieldNetNakType.PARAMETER_LENGTH_NOT_MATCH, taskId);
						}
					}
					if (para.indexOf(PARAMETER_SEPARATOR, para_index[para_index.length - 1] + 1 ) != -1 ) {
						para_index = null;
						throw new FieldNetMessageBuildException(FieldNetNakType.PARAMETER_LENGTH_NOT_MATCH, taskId);
					}
				}
				return cmd;
			}
		} else if (FieldNetMessageType.RESULT == messageType) {
			// A RESULT needs both separators; the four bytes after the source separator are the
			// big-endian low half of the source task id.
			if (cmdIndex == -1) {
				throw new FieldNetMessageBuildException(FieldNetNakType.COMMAND_SEPARATOR_NOT_FOUND, taskId);
			} else if (sidIndex != -1) {
				try {
					byte[] srcTask = new byte[8];
					srcTask[0] = 0x00;
					srcTask[1] = 0x00;
					srcTask[2] = 0x00;
					srcTask[3] = 0x00;
					// If fewer than four bytes follow the separator, arraycopy throws, and that is
					// reported as SOURCE_ID_PARSE_ERROR.
					System.arraycopy(messageData, sidIndex + 1, srcTask, 4, 4);
					sourceTaskId = ByteBuffer.wrap(srcTask).getLong();
				} catch (Exception e) {
					throw new FieldNetMessageBuildException(FieldNetNakType.SOURCE_ID_PARSE_ERROR, taskId);
		        }
				FieldNetCommand cmd = FieldNetCommand.getEnum(cmdStr);
				if (null == cmd) {
					throw new FieldNetMessageBuildException(FieldNetNakType.COMMAND_NOT_DEFINED, taskId);
				}
				if (cmd.getResultParaLength() == 0) {
					return cmd;
				} else if (cmd.getResultParaLength() == 1) {
					String para = new String(messageData, cmdIndex + 1, (messageLength - cmdIndex - 1));
					return cmd;
				} else {
					// Same separator count check as for commands, against the result parameter
					// count.
					String para = new String(messageData, cmdIndex + 1, (messageLength - cmdIndex - 1));
					if (null == para_index) {
						para_index = new int[cmd.getResultParaLength() - 1];
						para_index[0] = para.indexOf(PARAMETER_SEPARATOR);
						if (para_index[0] == -1) {
							para_index = null;
							throw new FieldNetMessageBuildException(FieldNetNakType.PARAMETER_SEPARATOR_NOT_FOUND, taskId);
						}
						for (int i = 1; i < para_index.length; i++) {
							para_index[i] = para.indexOf(PARAMETER_SEPARATOR, para_index[i - 1] + 1);
							if (para_index[i] == -1) {
								para_index = null;
								throw new FieldNetMessageBuildException(FieldNetNakType.PARAMETER_LENGTH_NOT_MATCH, taskId);
							}
						}
						if (para.indexOf(PARAMETER_SEPARATOR, para_index[para_index.length - 1] + 1 ) != -1 ) {
							para_index = null;
							throw new FieldNetMessageBuildException(FieldNetNakType.PARAMETER_LENGTH_NOT_MATCH, taskId);
						}
					}
					return cmd;
				}
			} else {
				throw new FieldNetMessageBuildException(FieldNetNakType.SOURCE_ID_SEPARATOR_NOT_FOUND, taskId);
			}
		} else {
			throw new FieldNetMessageBuildException(FieldNetNakType.UNSUPPORTED_MESSAGE_TYPE, taskId);
		}
	} // retrieveCommand 

	/**
	 * Decodes the decimal ordinal payload; text that is not a number or is out of range yields
	 * UNSUPPORTED_NAK_TYPE instead of throwing.
	 */
	public FieldNetNakType getNakType() {
		try {
			return FieldNetNakType.values()[Integer.parseInt(new String(messageData))];
		} catch (Exception e) {
			return FieldNetNakType.UNSUPPORTED_NAK_TYPE;
		}
	}

	/**
	 * Builds key-value pairs from parameters of the form key VARIABLE_SEPARATOR value, splitting
	 * at the first separator. A value equal to the NULL byte becomes null, parameters without the
	 * separator are skipped, and a repeated key keeps the later value.
	 */
	public HashMap<String,String> getParameterMap() {
		String[] paras = this.getParameter() ;
		HashMap<String,String> para = new HashMap<String,String>() ;
		for ( String s : paras ) {
			try {
				// A parameter already turned into null by getParameter makes contains throw
				// NullPointerException, which the catch logs before moving on.
				if ( s.contains( VARIABLE_SEPARATOR ) ) {
					if ( NULL.equals( s.substring( ( s.indexOf( VARIABLE_SEPARATOR ) + 1 ) ) ) ) {
						para.put( s.substring( 0 , s.indexOf( VARIABLE_SEPARATOR ) ) , null );
					} else {
						para.put( s.substring( 0 , s.indexOf( VARIABLE_SEPARATOR ) ) , s.substring( s.indexOf( VARIABLE_SEPARATOR ) + 1 ) );
					}
				}
			} catch( Exception e ) {
				debug.log( e );
			}
		}
		return para ;
	} // getParameterMap

	/**
	 * Splits the parameters of a COMMAND or RESULT by the command's declared count, using the same
	 * separator scan as retrieveCommand. Every other case, including ACK, unknown codes and
	 * missing separators, yields an empty array. A single or middle parameter that is exactly the
	 * NULL byte is returned as null.
	 */
	public String[] getParameter() {
		/** Retrieve command and parameter <br> CommandCode ( CMD Separator Parameter SEP Parameter SEP) <br> ACK : No parameter <br> Command or Result */
		int cmdIndex = -1;
		int sidIndex = -1;
		for (int i = 0; i < messageData.length; i++) {
			/** 第一個判斷: 指令與sourceID未定 / 第二個判斷 : 指令與sourceID建立完成，指令index 大於 source ID 五個位置，長度固定 */
			if ( ( messageData[i] == COMMAND_SEPARATOR.getBytes()[0] && cmdIndex == -1 && sidIndex == -1 ) || 
					( messageData[i] == COMMAND_SEPARATOR.getBytes()[0] && i >= sidIndex + 5 && sidIndex > 0 ) ) {
				cmdIndex = i;
			} else if (messageData[i] == SOURCE_ID_SEPARATOR.getBytes()[0] && sidIndex == -1) {
				sidIndex = i;
			}
			if (cmdIndex != -1 && sidIndex != -1) {
				break;
			}
		}
		String cmdStr = null ;
		if ( ( -1 != cmdIndex ) && ( -1 != sidIndex ) ) {
			cmdStr = new String( messageData , 0 , sidIndex );
		} else if ( ( -1 != cmdIndex ) ) {
			cmdStr = new String( messageData , 0 , cmdIndex );						
		}

		// COMMAND counts come from getExeParaLength, and the RESULT counts below come from
		// getResultParaLength.
		if (FieldNetMessageType.COMMAND == messageType) {
			if (cmdIndex == -1) {
			} else {
				FieldNetCommand cmd = FieldNetCommand.getEnum(cmdStr);
				if (null != cmd) {
					if (cmd.getExeParaLength() == 0) {
					} else if (cmd.getExeParaLength() == 1) {
						// With one parameter, the whole text after the command separator is that
						// parameter, separators included.
						String para = new String(messageData, cmdIndex + 1, (messageLength - cmdIndex - 1));
						if ( NULL.equals( para ) ) {
							return new String[] { null };
						}
						return new String[] { para };
					} else if (cmd.getExeParaLength() >= 1) { // Command has more than one parameters
						String para = new String(messageData, cmdIndex + 1, (messageLength - cmdIndex - 1));
						// Reuses positions cached by retrieveCommand; otherwise it scans and
						// checks only that enough separators exist, so extra separators stay
						// inside the last parameter.
						if (null == para_index) {
							para_index = new int[cmd.getExeParaLength() - 1];
							para_index[0] = para.indexOf(PARAMETER_SEPARATOR);
							if (para_index[0] == -1) {
								para_index = null;
								debug.log(9, "Err", "Parameter separator not found.");
								return new String[] {};
							}
							for (int i = 1; i < para_index.length; i++) {
								para_index[i] = para.indexOf(PARAMETER_SEPARATOR, para_index[i - 1] + 1);
								if (para_index[i] == -1) {
									para_index = null;
									debug.log(9, "Err", "Parameter length not match.");
									return new String[] {};
								}
							}
						}
						// For 3 parameters in a 1E b 1E c with positions 1 and 3, the first is the
						// text before 1, the middle lies between 1 and 3, and the last comes after
						// 3, giving a, b, c.
						String[] paras = new String[cmd.getExeParaLength()];
						paras[0] = para.substring(0, para_index[0]);
						for (int i = 1; i < paras.length - 1; i++) {
							paras[i] = para.substring(para_index[i - 1] + 1, para_index[i]);
							if (NULL.equals(paras[i])) {
								paras[i] = null;
							}
						}
						// The last parameter is everything after the final counted separator, and
						// empty when that separator ends the text.
						if (para_index[para_index.length - 1] + 1 > para.length()) {
							paras[paras.length - 1] = "";
						} else {
							paras[paras.length - 1] = para.substring(para_index[para_index.length - 1] + 1);
						}
						return paras;
					}
				}
			}
		} else if (FieldNetMessageType.RESULT == messageType) {
			// RESULT uses the same split; in a reply the command separator follows the source id,
			// so the id bytes are not part of any parameter.
			if (cmdIndex != -1) {
				FieldNetCommand cmd = FieldNetCommand.getEnum(cmdStr);
				if (null != cmd) {
					if (cmd.getResultParaLength() == 1) {
						String para = new String(messageData, cmdIndex + 1, (messageLength - cmdIndex - 1));
						if ( NULL.equals( para ) ) {
							return new String[] { null };
						}
						return new String[] { para };
					} else if (cmd.getResultParaLength() >= 1) {
						String para = new String(messageData, cmdIndex + 1, (messageLength - cmdIndex - 1));
						if (null == para_index) {
							para_index = new int[cmd.getResultParaLength() - 1];
							para_index[0] = para.indexOf(PARAMETER_SEPARATOR);
							if (para_index[0] == -1) {
								para_index = null;
								debug.log(9, "Err", "Parameter separator not found.");
								return new String[] {};
							}
							for (int i = 1; i < para_index.length; i++) {
								para_index[i] = para.indexOf(PARAMETER_SEPARATOR, para_index[i - 1] + 1);
								if (para_index[i] == -1) {
									para_index = null;
									debug.log(9, "Err", "Parameter length not match.");
									return new String[] {};
								}
							}
						}
						String[] paras = new String[cmd.getResultParaLength()];
						paras[0] = para.substring(0, para_index[0]);
						for (int i = 1; i < paras.length - 1; i++) {
							paras[i] = para.substring(para_index[i - 1] + 1, para_index[i]);
							if (NULL.equals(paras[i])) {
								paras[i] = null;
							}
						}
						if (para_index[para_index.length - 1] + 1 > para.length()) {
							paras[paras.length - 1] = "";
						} else {
							paras[paras.length - 1] = para.substring(para_index[para_index.length - 1] + 1);
						}
						return paras;
					}
				}
			}
		} 
		// Fallback for other types, missing separators, unknown codes and commands without
		// parameters.
		return new String[] {};
	} // getParameter


	/**
	 * A part is a full 1024 bytes while the payload extends past its end, otherwise the remainder
	 * plus the 16-byte header. For 1500 bytes, part 0 gives 1024 and part 1 gives 1500 % 1008 + 16
	 * = 508; exactly 1008 bytes fill part 0 at 1024, and an empty payload gives 16.
	 */
	protected int getPacketLength( int part ) {
		final int messageDataMaxLength = MAX_PACKET_LENGTH - MIN_PACKET_LENGTH;
		int max = ( part + 1 ) * messageDataMaxLength ;
		if ( this.messageData.length >= max ) {
			return MAX_PACKET_LENGTH ;
		} else {
			return ( messageData.length % MAX_MESSAGE_LENGTH ) + MIN_PACKET_LENGTH ;
			
		}
	} // getPacketLength
	
	/**
	 * Serialises one part: time in bytes 0..7, the low 32 bits of the task id in 8..11, chunk
	 * length and type in 12..13, total length in 14..15, then the chunk, mirroring what the
	 * receiving constructor reads.
	 */
	protected byte[] getPacketData( int part ) {
		byte[] data = new byte[ getPacketLength( part ) ];
		/* Time */
		byte[] timeData = new byte[Long.BYTES];
		// The header time is messageTime as it stands, so it is -1 unless refreshSendTime ran
		// first.
		ByteBuffer.wrap(timeData).putLong(messageTime);
		System.arraycopy(timeData, 0, data, 0, timeData.length);

		/* Task Id */
		byte[] taskData = new byte[Long.BYTES];
		ByteBuffer.wrap(taskData).putLong(taskId);
		System.arraycopy(taskData, 4, data, 8, taskData.length - 4);

		/* Message Data Length | Message Type */
		int lengthType = data.length - 16 ;
		// The chunk length is shifted into the top 12 bits and the type ordinal fills the low
		// nibble, and only the low two bytes of the int are sent. For 20 bytes of type 3 this
		// gives 0x0143, sent as 0x01 0x43.
		lengthType <<= 4 ;
		lengthType += messageType.ordinal();
		byte[] lengthTypeData = new byte[Integer.BYTES];
		ByteBuffer.wrap(lengthTypeData).putInt( lengthType );
		System.arraycopy( lengthTypeData, 2, data, 12, 2);

		/* Total Message Length */
		byte[] totalLengthData = new byte[Integer.BYTES];
		// Only the low 16 bits of the total are written, matching the 16-bit field the receiver
		// reads.
		ByteBuffer.wrap(totalLengthData).putInt( totalMessageLength );
		System.arraycopy(totalLengthData, 2, data, 14, 2);

		/* Data */
		final int messageDataMaxLength = MAX_PACKET_LENGTH - MIN_PACKET_LENGTH;
		// The chunk starts at part × 1008 and fills the rest of the packet; for a 1500-byte
		// payload, part 1 copies bytes 1008..1499.
		System.arraycopy(messageData, part * MAX_MESSAGE_LENGTH , data, 16, data.length - 16 );


		return data ;
	}


} // end of class
