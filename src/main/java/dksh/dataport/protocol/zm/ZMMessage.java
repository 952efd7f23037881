/*
 * Holds one message as a camera id, a command and an int parameter array, and converts it to and
 * from the wire frame. Outgoing frames are built by getData; received text is parsed by the String
 * constructors, which ZMAdvancedProtocol calls once it has cut out a complete frame. Parameters
 * are read back through getParameter, which keeps only the low byte.
 */
package dksh.dataport.protocol.zm;

import static dksh.dataport.protocol.zm.ZMCommand.*;

import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.util.StringTool;

public class ZMMessage
{
	final int camID;
	final ZMCommand cmd;
	/**
	 * Holds parameters only; the header, command tag, id and tail are never stored here.
	 */
	final int[] data;

	public ZMMessage(final int cameraID, final ZMCommand command) {
		this.camID = cameraID;
		this.cmd = command;
		this.data = new int[0];
	}

	public ZMMessage(final int cameraID, final ZMCommand command, final int data) {
		this.camID = cameraID;
		this.cmd = command;
		this.data = new int[1];
		this.data[0] = data;
	}

	public ZMMessage(final int cameraID, final ZMCommand command, final int[] data) {
		this.camID = cameraID;
		this.cmd = command;
		// The caller's array is kept by reference, so later changes to it alter the frame.
		this.data = data;
	}

	public ZMMessage(String receivedData, Debug debug) throws Exception {
		this(receivedData, true, debug);
	}

	/**
	 * Char 0 must be the header, char 1 is the command tag, char 2 the id, and chars 3 up to the
	 * second-to-last become data. A 6-char frame therefore yields 2 data values. Without the tail
	 * check the last char is still excluded.
	 */
	public ZMMessage(String receivedData, boolean checkTail, Debug debug) throws Exception {
		if (!receivedData.startsWith(HEADER.getTag())) {
			throw new Exception("no header");
		} else if (checkTail && !receivedData.endsWith(TAIL.getTag())) {
			throw new Exception("no tail");
		} else if ((receivedData.length() - 4) < 0) {
			throw new Exception("too short");
		}

		this.data = new int[receivedData.length() - 4];

		this.camID = receivedData.charAt(2);	//Camera ID or Camera Number for Group IDs
		this.cmd = ZMCommand.getEnum("" + receivedData.charAt(1));	//Command

		for (int i = 0; i < (receivedData.length() - 4); i++) {
			this.data[i] = receivedData.charAt(i + 3);
		}

		if (DebugItem.DATAPORT.accept(9)) {
			String frameDataStr = "";
			final int frameDataLength = receivedData.length();
			// The hex dump stops after 101 chars and appends "...".
			for (int i = 0; i < frameDataLength; i++) {
				frameDataStr += StringTool.getHexString(receivedData.charAt(i)) + " ";
				if (i >= 100) {
					frameDataStr += "...";
					break;
				}
			}
			debug.log(9, "Rx " + camID, frameDataStr);
		}
	}

	@Override
	public String toString() {
		if ((null == data) || (0 == data.length))
			return "";
		return StringTool.newString(data);
	}

	/**
	 * Only the low 8 bits are returned, so a stored 0x1FF reads as 255.
	 */
	public int getParameter(int index) {
		return (data[index] & 0xFF);
	}

	public int[] getParameters(int... indices) {
		final int[] newData = new int[indices.length];
		for (int i=0; i < indices.length; i++) {
			newData[i] = data[indices[i]] & 0xFF;
		}
		return newData;
	}

	/**
	 * LED commands use the LED header followed by the id and carry no command tag, except that
	 * LED_DIP_SETTING always sends its own tag and a 0 and ignores the parameters. All other
	 * commands send header, command tag, id, parameters and tail; for example, one parameter gives
	 * 5 ints.
	 */
	public int[] getData(Debug debug) {
		if (this.cmd == LED_DIP_SETTING) {
			final int[] frame = new int[5];
			frame[0] = LED_HEADER.getTag().charAt(0);
			frame[1] = camID;
			frame[2] = LED_DIP_SETTING.getTag().charAt(0);
			frame[3] = 0;
			frame[4] = TAIL.getTag().charAt(0);

			if (DebugItem.DATAPORT.accept(9)) {
				String frameDataStr = "";
				for (int i=0; i<frame.length; i++) {
					frameDataStr += StringTool.getHexString(frame[i]) + " ";
				}
				debug.log(9, "Tx " + camID, frameDataStr);
			}
			return frame;
		} else if (this.cmd == LED_COLOR) {
			final int[] frame = new int[this.data.length + 3];
			frame[0] = LED_HEADER.getTag().charAt(0);
			frame[1] = camID;
			for (int i = 0; i < this.data.length; i++) {
				frame[2 + i] = this.data[i];
			}
			frame[frame.length - 1] = TAIL.getTag().charAt(0);

			if (DebugItem.DATAPORT.accept(9)) {
				String frameDataStr = "";
				for (int i=0; i<frame.length; i++) {
					frameDataStr += StringTool.getHexString(frame[i]) + " ";
				}
				debug.log(9, "Tx " + camID, frameDataStr);
			}
			return frame;
		} else {
			final int[] frame = new int[this.data.length + 4];
			frame[0] = HEADER.getTag().charAt(0);
			frame[1] = this.cmd.getTag().charAt(0);
			frame[2] = camID;
			for (int i = 0; i < this.data.length; i++) {
				frame[3 + i] = this.data[i];
			}
			frame[frame.length - 1] = TAIL.getTag().charAt(0);

			if (DebugItem.DATAPORT.accept(9)) {
				String frameDataStr = "";
				for (int i=0; i<frame.length; i++) {
					frameDataStr += StringTool.getHexString(frame[i]) + " ";
				}
				debug.log(9, "Tx " + camID, frameDataStr);
			}
			return frame;
		}
	}

}
