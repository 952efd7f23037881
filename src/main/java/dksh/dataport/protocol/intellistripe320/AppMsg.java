/*
 * Holds one application-layer message as an int array with one byte per element, and converts it
 * both ways. The int[] constructor parses a received frame into message type, application,
 * command, result code, an optional two-byte property and a payload. getMessageData lays the same
 * fields out again in that order. The other two constructors build outgoing messages, taking the
 * application from the command or from the property.
 */
package dksh.dataport.protocol.intellistripe320;

import dksh.debug.DebugItem;
import dksh.util.StringTool;

public class AppMsg {
	
	protected MessageType msgType;
	protected Application app;
	protected Command cmd;
	protected Property prop;
	/**
	 * Defaults to success so that a built message serializes a success code; parsing overwrites
	 * it.
	 */
	protected ResultCode resultCode = ResultCode.SUCCESS;
	protected int[] data;
	
	public AppMsg(MessageType msgType, Command cmd, int[] data) {
		this.msgType = msgType;
		this.cmd = cmd;
		this.app = cmd.app;
		this.data = data;
	}
	
	public AppMsg(MessageType msgType, Command cmd, Property prop, int[] data) {
		this.msgType = msgType;
		this.cmd = cmd;
		this.prop = prop;
		this.app = prop.app;
		this.data = data;
	}
	
	public AppMsg(int[] newdata) {
		super();
		
		// Fewer than four bytes cannot hold the fixed header, so only the result code is set and
		// every other field stays null.
		if (null == newdata || newdata.length < 4) {
			resultCode = ResultCode.FAILURE;
			return;
		}
		
		// The hex dump is built only when level 9 is enabled, so no string work is done otherwise.
		if (DebugItem.DATAPORT.accept(9)) {
			String frameDataStr = "";
			for (int i = 0; i < newdata.length; i++) {
				frameDataStr += StringTool.getHexString(newdata[i]) + " ";
			}
			IntelliStripe320Protocol.debug.log(9, "App Msg", "Data : " + frameDataStr);
		}
		
		// Message Type
		msgType = MessageType.getEnum(newdata[0]);
		IntelliStripe320Protocol.debug.log(9, "App Msg", "Message Type : " + msgType);
		
		// Application
		app = Application.getEnum(newdata[1]);
		IntelliStripe320Protocol.debug.log(9, "App Msg", "Application : " + app);
		
		// Command
		cmd = Command.getEnum(newdata[1], newdata[2]);
		IntelliStripe320Protocol.debug.log(9, "App Msg", "Command : " + cmd);
		
		// Result Code
		resultCode = ResultCode.getEnum(newdata[3]);
		IntelliStripe320Protocol.debug.log(9, "App Msg", "Result Code : " + resultCode);
		
		int propLength = 0;
		// Only a GET reply carries the two property bytes after the header.
		if (cmd == Command.GET) {
			propLength = 2;
		}
		
		if (propLength > 0 && newdata.length >= 4 + propLength) {
			prop = Property.getEnum(newdata[1], newdata[5], newdata[4]);
			IntelliStripe320Protocol.debug.log(9, "App Msg", "Property : " + prop);
		}
		
		// The payload is whatever follows the header and the property; for example, a 9-byte GET
		// frame gives 3 data bytes copied from index 6. With nothing left over, data stays null.
		if (newdata.length > 4 + propLength) {
			data = new int[newdata.length - (4 + propLength)];
			System.arraycopy(newdata, 4 + propLength, data, 0, data.length);
		}
	}
	
	public int[] getMessageData() {
		// The length mirrors the parse: 4 header bytes, plus 2 when a property is set, plus the
		// payload length.
		int length = 4;
		if (null != prop) {
			length += 2;
		}
		if (null != data) {
			length += data.length;
		}
		
		int[] msgdata = new int[length];
		int pointer = 0;
		msgdata[pointer++] = msgType.msgvalue;
		msgdata[pointer++] = app.msgvalue;
		msgdata[pointer++] = cmd.msgvalue;
		msgdata[pointer++] = resultCode.msgvalue;
		
		if (null != prop) {
			msgdata[pointer++] = prop.type.msgvalue;
			msgdata[pointer++] = prop.msgvalue;
		}
		
		if (null != data) {
			System.arraycopy(data, 0, msgdata, pointer, data.length);
		}
		
		return msgdata;
	}
}
