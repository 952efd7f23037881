/*
 * Drives a card reader through request/response exchanges over an McpProtocol link: smart card
 * power and APDU exchange, card location, consume and eject, presence notifications, tone, LED,
 * track data, reset and identity queries. Four private helpers build a REQUEST AppMsg (GET, SET or
 * SAVE of a Property, or a plain Command), send it with sendInfo and parse mcp.getReceivedData()
 * into an AppMsg when the send reports success. Each public operation runs the same retry loop and
 * accepts a reply only when it is a RESPONSE echoing the request's command (and property, for
 * property calls) with a SUCCESS result code. main shows the call order: open the port, wrap it in
 * McpProtocol, baudSync and reSync, then issue operations.
 */
package dksh.dataport.protocol.intellistripe320;

import dksh.dataport.DataPort;
import dksh.dataport.DataPortException;
import dksh.dataport.protocol.mcp.McpListener;
import dksh.dataport.protocol.mcp.McpProtocol;
import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.util.StringTool;

public class IntelliStripe320Protocol {
    protected static final Debug debug = new Debug(DebugItem.DATAPORT, "IntelliStripe320");
    /**
     * Number of attempts per operation, shared by every method and mutable at run time. With 2
     * there is one plain attempt and one attempt after reSync; a value of 0 or less skips the
     * loop, so each operation returns its failure value without sending anything.
     */
    public static int MAX_RETRY = 2;

	/**
	 * Sends a GET request for prop with optional data values. Returns null when sendInfo reports
	 * failure; otherwise it wraps whatever getReceivedData holds, so callers must still check
	 * type, command and property of the reply.
	 */
	private static AppMsg getProperty(McpProtocol mcp, Property prop, int... data) throws InterruptedException, DataPortException
	{
		AppMsg appMsg = new AppMsg(MessageType.REQUEST, Command.GET, prop, data);
		if (mcp.sendInfo(appMsg.getMessageData()))
		{
			return new AppMsg(mcp.getReceivedData());
		}
		return null;
	}
	
	/**
	 * Same exchange as getProperty but with Command.SET, so the data values carry the new property
	 * setting.
	 */
	private static AppMsg setProperty(McpProtocol mcp, Property prop, int... data) throws InterruptedException, DataPortException
	{
		AppMsg appMsg = new AppMsg(MessageType.REQUEST, Command.SET, prop, data);
		if (mcp.sendInfo(appMsg.getMessageData()))
		{
			return new AppMsg(mcp.getReceivedData());
		}
		return null;
	}
	
	/**
	 * Same exchange as getProperty but with Command.SAVE for prop.
	 */
	private static AppMsg saveProperty(McpProtocol mcp, Property prop, int... data) throws InterruptedException, DataPortException
	{
		AppMsg appMsg = new AppMsg(MessageType.REQUEST, Command.SAVE, prop, data);
		if (mcp.sendInfo(appMsg.getMessageData()))
		{
			return new AppMsg(mcp.getReceivedData());
		}
		return null;
	}

	/**
	 * Sends a plain command with no property, using the AppMsg constructor that takes only a
	 * command and data values.
	 */
	private static AppMsg exeCommand(McpProtocol mcp, Command cmd, int... data) throws InterruptedException, DataPortException
	{
		AppMsg appMsg = new AppMsg(MessageType.REQUEST, cmd, data);
		if (mcp.sendInfo(appMsg.getMessageData()))
		{
			return new AppMsg(mcp.getReceivedData());
		}
		return null;
	}

	/*----------------------------------------------------------------------------
		Smart Card
	  ----------------------------------------------------------------------------*/

    public static boolean smartCardPowerUp(McpProtocol mcp) throws InterruptedException, DataPortException {
        // The attempt loop runs at most MAX_RETRY times; a null reply, a mismatched reply or a
        // non-SUCCESS result all fall through to the next attempt.
        for (int retry=0 ; retry < MAX_RETRY ; retry++) {
            if (retry != 0)
            {
                // reSync runs only before the second and later attempts, so the first exchange
                // goes straight out and each retry starts from a resynchronised link.
                mcp.reSync();
            }

            try {
                AppMsg receMsg = exeCommand(mcp, Command.POWER_UP);
                if (null != receMsg
                        && MessageType.RESPONSE == receMsg.msgType
                        && Command.POWER_UP == receMsg.cmd) {

                    // Only SUCCESS is handled; any other result code leaves the switch and the
                    // loop tries again, so a refusal from the device is retried just like a lost
                    // reply.
                    switch (receMsg.resultCode) {
                        case SUCCESS:
                            debug.log(8,"Power up Smart Card - success");
                            return true;
                    }
                }
            } catch (NullPointerException npe) {
                debug.log(8,npe);
            }
        }
        debug.log(8,"Power up Smart Card - fail");
        return false;
    }

    /**
     * Same attempt loop as smartCardPowerUp, sending POWER_DOWN and expecting the reply to echo
     * POWER_DOWN.
     */
    public static boolean smartCardPowerDown(McpProtocol mcp) throws InterruptedException, DataPortException {
        for (int retry=0 ; retry < MAX_RETRY ; retry++) {
            if (retry != 0)
            {
                mcp.reSync();
            }

            try {
                AppMsg receMsg = exeCommand(mcp, Command.POWER_DOWN);
                if (null != receMsg
                        && MessageType.RESPONSE == receMsg.msgType
                        && Command.POWER_DOWN == receMsg.cmd) {

                    switch (receMsg.resultCode) {
                        case SUCCESS:
                            debug.log(8,"Power down Smart Card - success");
                            return true;
                    }
                }
            } catch (NullPointerException npe) {
                debug.log(8,npe);
            }
        }
        debug.log(8,"Power down Smart Card - fail");
        return false;
    }

    /**
     * Same attempt loop, sending WARM_RESET; true only for a matching RESPONSE with SUCCESS.
     */
    public static boolean smartCardWarmReset(McpProtocol mcp) throws InterruptedException, DataPortException {
        for (int retry=0 ; retry < MAX_RETRY ; retry++) {
            if (retry != 0)
            {
                mcp.reSync();
            }

            try {
                AppMsg receMsg = exeCommand(mcp, Command.WARM_RESET);
                if (null != receMsg
                        && MessageType.RESPONSE == receMsg.msgType
                        && Command.WARM_RESET == receMsg.cmd) {

                    switch (receMsg.resultCode) {
                        case SUCCESS:
                            debug.log(8,"Warm reset Smart Card - success");
                            return true;
                    }
                }
            } catch (NullPointerException npe) {
                debug.log(8,npe);
            }
        }
        debug.log(8,"Warm reset Smart Card - fail");
        return false;
    }

	/**
	 * Sends the connector number as the single data value of SELECT_CONNECTOR; the number is
	 * passed through unchecked and appears in both log lines.
	 */
	public static boolean smartCardSelectConnector(McpProtocol mcp, int connector) throws InterruptedException, DataPortException {
        for (int retry=0 ; retry < MAX_RETRY ; retry++) {
            if (retry != 0)
            {
                mcp.reSync();
            }

            try {
                AppMsg receMsg = exeCommand(mcp, Command.SELECT_CONNECTOR, connector);
                if (null != receMsg
                        && MessageType.RESPONSE == receMsg.msgType
                        && Command.SELECT_CONNECTOR == receMsg.cmd) {

                    switch (receMsg.resultCode) {
                        case SUCCESS:
                            debug.log(8,"Select connector : " + connector + " - success");
                            return true;
                    }
                }
            } catch (NullPointerException npe) {
                debug.log(8,npe);
            }
        }
        debug.log(8,"Select connector : " + connector + " - fail");
        return false;
	}
	
	/**
	 * Sends APDU_EXCHANGE carrying a fixed byte sequence in place of caller data.
	 */
	public static boolean smartCardExchangeAPDU(McpProtocol mcp) throws InterruptedException, DataPortException {
        for (int retry=0 ; retry < MAX_RETRY ; retry++) {
            if (retry != 0)
            {
                mcp.reSync();
            }

            try {
                // The data values are the APDU bytes sent as given; the reply data is not
                // inspected, so true means only that the device answered with SUCCESS.
                AppMsg receMsg = exeCommand(mcp, Command.APDU_EXCHANGE, 0x00, 0xA4, 0x02, 0x0C, 0x02, 0x00, 0x01);
                if (null != receMsg
                        && MessageType.RESPONSE == receMsg.msgType
                        && Command.APDU_EXCHANGE == receMsg.cmd) {

                    switch (receMsg.resultCode) {
                        case SUCCESS:
                            debug.log(8,"Exchange APDU - success");
                            return true;
                    }
                }
            } catch (NullPointerException npe) {
                debug.log(8,npe);
            }
        }
        debug.log(8,"Exchange APDU - fail");
        return false;
	}
	
	/*----------------------------------------------------------------------------
		Card Handling
	  ----------------------------------------------------------------------------*/
	
	public static CardLocation getCardLocation(McpProtocol mcp) throws InterruptedException, DataPortException
	{
        // Reads the INDICATORS property; returns a CardLocation on success and null when every
        // attempt fails.
        for (int retry=0 ; retry < MAX_RETRY ; retry++) {
            if (retry != 0) {
                mcp.reSync();
            }

            try {
                AppMsg receMsg = getProperty(mcp, Property.INDICATORS);
                if (null != receMsg
						&& MessageType.RESPONSE == receMsg.msgType
						&& Command.GET == receMsg.cmd
						&& Property.INDICATORS.app == receMsg.app) {

                    switch (receMsg.resultCode) {
                        case SUCCESS:
                            debug.log(8,"Get Card Location - success");
                            // CardLocation is decoded from the first reply data value only; a
                            // successful reply with no data values throws
                            // ArrayIndexOutOfBoundsException out of this method.
                            CardLocation cl = new CardLocation(receMsg.data[0]);
                            return cl;
                    }
                }
            } catch (NullPointerException npe) {
                debug.log(8,npe);
            }
        }
        debug.log(8,"Get Card Location - fail");
        return null;
	}
	
	/**
	 * Returns a three-way code: 1 for SUCCESS, 0 when the device answered with any other result
	 * code, and -1 when no matching RESPONSE arrived in any attempt.
	 */
	public static int consumeCard(McpProtocol mcp) throws InterruptedException, DataPortException {
        for (int retry=0 ; retry < MAX_RETRY ; retry++) {
            if (retry != 0)
            {
                mcp.reSync();
            }
			
			try {
				AppMsg receMsg = exeCommand(mcp, Command.CONSUME_CARD);
				if (null != receMsg
				&& MessageType.RESPONSE == receMsg.msgType
				&& Command.CONSUME_CARD == receMsg.cmd) {

					switch (receMsg.resultCode) {
						case SUCCESS:
							debug.log(8,"Consume Card - success");
							return 1;
						// Unlike the boolean operations, a non-SUCCESS result returns at once
						// without retrying, since the device did answer.
						default:
							debug.log(8,"Consume Card - " + receMsg.resultCode.toString());
							return 0;
					}
				}
			} catch (NullPointerException npe) {
				debug.log(8,npe);
			}
		}
		debug.log(8,"Consume Card - timeout");
		return -1;
	}
	
	/**
	 * Eject counts both SUCCESS and CUSTOM result codes as success; every other code is retried.
	 */
	public static boolean ejectCard(McpProtocol mcp) throws InterruptedException, DataPortException {
        for (int retry=0 ; retry < MAX_RETRY ; retry++) {
            if (retry != 0)
            {
                mcp.reSync();
            }

			try {
				AppMsg receMsg = exeCommand(mcp, Command.EJECT_CARD);
				if (null != receMsg
				&& MessageType.RESPONSE == receMsg.msgType
				&& Command.EJECT_CARD == receMsg.cmd) {

					switch (receMsg.resultCode) {
						case SUCCESS:
						case CUSTOM:
							debug.log(8,"Eject Card - success");
							return true;
					}
				}
			} catch (NullPointerException npe) {
				debug.log(8,npe);
			}
		}
		debug.log(8,"Eject Card - fail");
		return false;
	}

	/**
	 * Writes AUTO_CONSUME with a single data value, 1 for enable and 0 for disable.
	 */
	public static boolean setAutoConsume(McpProtocol mcp, boolean enable) throws InterruptedException, DataPortException
	{
        for (int retry=0 ; retry < MAX_RETRY ; retry++) {
            if (retry != 0)
            {
                mcp.reSync();
            }

            try {
                // For example, enable = true sends data 1; false sends 0.
                int data = 0;
                if (enable)
                    data  = 1;
                AppMsg receMsg = setProperty(mcp, Property.AUTO_CONSUME, data);
                if (null != receMsg
                        && MessageType.RESPONSE == receMsg.msgType
                        && Command.SET == receMsg.cmd
                        && Property.AUTO_CONSUME.app == receMsg.app) {

                    switch (receMsg.resultCode) {
                        case SUCCESS:
                            debug.log(8,"Auto Consume : " + enable + " - success");
                            return true;
                    }
                }
            } catch (NullPointerException npe) {
                debug.log(8,npe);
            }
        }
		debug.log(8,"Auto Consume : " + enable + " - fail");
		return false;
	}
	
	/**
	 * Sets the notification for the 1-to-0 indicator change with the flag as the first of four
	 * data values.
	 */
	public static boolean setNotifyFrontCardAbsent(McpProtocol mcp, boolean enable) throws InterruptedException, DataPortException
	{
        for (int retry=0 ; retry < MAX_RETRY ; retry++) {
            if (retry != 0)
            {
                mcp.reSync();
            }

            try {
                int data = 0;
                if (enable)
                    data  = 1;

                // The flag is followed by three zero values, giving a four-value payload such as
                // 1,0,0,0 when enable is true.
                AppMsg receMsg = setProperty(mcp, Property.NOTIFY_INDICATOR_CHG_1_TO_0, data, 0x00, 0x00, 0x00);
                if (null != receMsg
                        && MessageType.RESPONSE == receMsg.msgType
                        && Command.SET == receMsg.cmd
                        && Property.NOTIFY_INDICATOR_CHG_1_TO_0.app == receMsg.app) {

                    switch (receMsg.resultCode) {
                        case SUCCESS:
                            debug.log(8,"Card Absent Notify : " + enable + " - success");
                            return true;
                    }
                }
            } catch (NullPointerException npe) {
                debug.log(8,npe);
            }
        }
		debug.log(8,"Card Absent Notify : " + enable + " - fail");
		return false;
	}
	
	/**
	 * Mirror of setNotifyFrontCardAbsent for the 0-to-1 indicator change, with the same four-value
	 * payload.
	 */
	public static boolean setNotifyFrontCardPresent(McpProtocol mcp, boolean enable) throws InterruptedException, DataPortException
	{
        for (int retry=0 ; retry < MAX_RETRY ; retry++) {
            if (retry != 0)
            {
                mcp.reSync();
            }

            try {
                int data = 0;
                if (enable)
                    data  = 1;
                AppMsg receMsg = setProperty(mcp, Property.NOTIFY_INDICATOR_CHG_0_TO_1, data, 0x00, 0x00, 0x00);
                if (null != receMsg
                        && MessageType.RESPONSE == receMsg.msgType
                        && Command.SET == receMsg.cmd
                        && Property.NOTIFY_INDICATOR_CHG_0_TO_1.app == receMsg.app) {

                    switch (receMsg.resultCode) {
                        case SUCCESS:
                            debug.log(8,"Card Present Notify : " + enable + " - success");
                            return true;
                    }
                }
            } catch (NullPointerException npe) {
                debug.log(8,npe);
            }
        }
		debug.log(8, "Card Present Notify : " + enable + " - fail");
		return false;
	}
	
	/*----------------------------------------------------------------------------
		Miscellaneous
	  ----------------------------------------------------------------------------*/
	
	public static boolean playTone(McpProtocol mcp, int tone)  throws InterruptedException, DataPortException
	{
        // Sends the tone number as the only data value of PLAY_TONE; true on a matching SUCCESS
        // reply.
        for (int retry=0 ; retry < MAX_RETRY ; retry++) {
            if (retry != 0) {
                mcp.reSync();
            }

            try {
                AppMsg receMsg = exeCommand(mcp, Command.PLAY_TONE, tone);
                if (null != receMsg
                        && MessageType.RESPONSE == receMsg.msgType
                        && Command.PLAY_TONE == receMsg.cmd) {

                    switch (receMsg.resultCode) {
                        case SUCCESS:
                            debug.log(8,"Generate Tone : " + tone + " - success");
                            return true;
                    }
                }
            } catch (NullPointerException npe) {
                debug.log(8,npe);
            }
        }
		debug.log(8,"Generate Tone : " + tone + " - fail");
		return false;
	}
	
	/**
	 * Writes LED_STATE as four data values: state, time, then two zeros; both numbers are passed
	 * through unchecked.
	 */
	public static boolean setLed(McpProtocol mcp, int state, int time) throws InterruptedException, DataPortException
	{
        for (int retry=0 ; retry < MAX_RETRY; retry++) {
            if (retry != 0) {
                mcp.reSync();
            }

            try {
                AppMsg receMsg = setProperty(mcp, Property.LED_STATE, state, time, 0, 0);
                if (null != receMsg
                        && MessageType.RESPONSE == receMsg.msgType
                        && Command.SET == receMsg.cmd
                        && Property.LED_STATE.app == receMsg.app) {

                    switch (receMsg.resultCode) {
                        case SUCCESS:
                            debug.log(8,"Set LED : " + state + " , " + time + " - success");
                            return true;
                    }
                }
            } catch (NullPointerException npe) {
                debug.log(8,npe);
            }
        }
		debug.log(8,"Set LED : " + state + " , " + time + " - fail");
		return false;
	}
	
	/**
	 * Requests decoded data for tracks 1 to 3 and returns it as a TrackInfo, or null after all
	 * attempts fail.
	 */
	public static TrackInfo getAllTrackData(McpProtocol mcp) throws InterruptedException, DataPortException
	{
        for (int retry=0 ; retry < MAX_RETRY ; retry++) {
            if (retry != 0) {
                mcp.reSync();
            }

            try {
                AppMsg receMsg = exeCommand(mcp, Command.GET_TRACK_123_DECODE_DATA);
                if (null != receMsg
                        && MessageType.RESPONSE == receMsg.msgType
                        && Command.GET_TRACK_123_DECODE_DATA == receMsg.cmd) {

                    switch (receMsg.resultCode) {
                        case SUCCESS:
                            // A SUCCESS reply with fewer than five data values is not parsed;
                            // control falls out of the switch and the next attempt is made.
                            if (receMsg.data.length >= 5) {
								TrackInfo track = new TrackInfo(receMsg.data);
								debug.log(8, "Get All Track Data - success");
								return track;
							}
                    }
                }
            } catch (NullPointerException npe) {
                debug.log(8,npe);
            }
        }
        debug.log(8,"Get All Track Data - fail");
        return null;
	}
	
	/**
	 * Sends CLEAR_DATA with no data values; true on a matching SUCCESS reply.
	 */
	public static boolean clearData(McpProtocol mcp) throws InterruptedException, DataPortException
	{
        for (int retry=0 ; retry < MAX_RETRY ; retry++) {
            if (retry != 0) {
                mcp.reSync();
            }

            try {
                AppMsg receMsg = exeCommand(mcp, Command.CLEAR_DATA);
                if (null != receMsg
                        && MessageType.RESPONSE == receMsg.msgType
                        && Command.CLEAR_DATA == receMsg.cmd) {

                    switch (receMsg.resultCode) {
                        case SUCCESS :
                            debug.log(8,"Clear Data - success");
                            return true;
                    }
                }
            } catch (NullPointerException npe) {
                debug.log(8,npe);
            }
        }
		debug.log(8,"Clear Data - fail");
		return false;
	}

	/**
	 * Sends state as the data of a GET request on NOTIFY_READ_TRACK and requires the reply to echo
	 * GET and that exact Property.
	 */
	public static boolean setReadTrack(McpProtocol mcp, int state) throws InterruptedException, DataPortException
	{
        for (int retry=0 ; retry < MAX_RETRY ; retry++) {
            if (retry != 0) {
                mcp.reSync();
            }

			try {
				// Unlike getCardLocation, the property check compares Property values directly
				// through receMsg.prop.
				AppMsg receMsg = getProperty(mcp, Property.NOTIFY_READ_TRACK, state);
				if (null != receMsg
				&& MessageType.RESPONSE == receMsg.msgType
				&& Command.GET == receMsg.cmd
				&& Property.NOTIFY_READ_TRACK == receMsg.prop) {

					switch (receMsg.resultCode) {
						case SUCCESS:
							debug.log(8, "Set Read Track : " + state + " - success");
							return true;
					}
				}
			} catch (NullPointerException npe) {
				debug.log(8,npe);
			}
		}
        debug.log(8,"Set Read Track : " + state + " - fail");
		return false;
	}
	
	/**
	 * Same exchange shape as setReadTrack, using NOTIFY_READ_STATE.
	 */
	public static boolean setReadState(McpProtocol mcp, int state) throws InterruptedException, DataPortException
	{
        for (int retry=0 ; retry < MAX_RETRY ; retry++) {
            if (retry != 0) {
                mcp.reSync();
            }

			try {
				AppMsg receMsg = getProperty(mcp, Property.NOTIFY_READ_STATE, state);
				if (null != receMsg
				&& MessageType.RESPONSE == receMsg.msgType
				&& Command.GET == receMsg.cmd
				&& Property.NOTIFY_READ_STATE == receMsg.prop) {

					switch (receMsg.resultCode) {
						case SUCCESS:
							debug.log(8,"Set Read State : " + state + " - success");
							return true;
					}
				}
			} catch (NullPointerException npe) {
				debug.log(8,npe);
			}
		}
        debug.log(8,"Set Read State : " + state + " - fail");
        return false;
	}
	
	/*----------------------------------------------------------------------------
		Miscellaneous
	  ----------------------------------------------------------------------------*/
	
	public static boolean softReset(McpProtocol mcp) throws InterruptedException, DataPortException
	{
        // Sends SOFTWARE_RESET; main follows a reset with baudSync and reSync before any further
        // exchange.
        for (int retry=0 ; retry < MAX_RETRY ; retry++) {
            if (retry != 0) {
                mcp.reSync();
            }

            try {
                AppMsg receMsg = exeCommand(mcp, Command.SOFTWARE_RESET);
                if (null != receMsg
                        && MessageType.RESPONSE == receMsg.msgType
                        && Command.SOFTWARE_RESET == receMsg.cmd) {

                    switch (receMsg.resultCode) {
                        case SUCCESS:
                            debug.log(8,"Soft Reset - success");
                            return true;
                    }
                }
            } catch (NullPointerException npe) {
                debug.log(8,npe);
            }
        }
        debug.log(8,"Soft Reset - fail");
        return false;
	}
	
	/**
	 * Reads SOFTWARE_ID and returns the reply data as a String, or null after all attempts fail.
	 */
	public static String getSoftwareID(McpProtocol mcp) throws InterruptedException, DataPortException
	{
        for (int retry=0 ; retry < MAX_RETRY ; retry++) {
            if (retry != 0) {
                mcp.reSync();
            }

            try {
                // The bare null is taken as the int array itself, not as a single element, so the
                // data argument is a null array.
                AppMsg receMsg = getProperty(mcp, Property.SOFTWARE_ID, null);
                if (null != receMsg
                        && MessageType.RESPONSE == receMsg.msgType
                        && Command.GET == receMsg.cmd
                        && Property.SOFTWARE_ID == receMsg.prop) {

                    switch (receMsg.resultCode) {
                        case SUCCESS:
                            debug.log(8,"Get Software ID - success");
                            // StringTool.newString turns the reply data values into the returned
                            // text.
                            return StringTool.newString(receMsg.data);
                    }
                }
            } catch (NullPointerException npe) {
                debug.log(8,npe);
            }
        }
        debug.log(8,"Get Software ID - fail");
        return null;
	}
	
	/**
	 * Same exchange as getSoftwareID, reading MODEL_NUMBER instead.
	 */
	public static String getModel(McpProtocol mcp) throws InterruptedException, DataPortException
	{
        for (int retry=0 ; retry < MAX_RETRY ; retry++) {
            if (retry != 0) {
                mcp.reSync();
            }

            try {
                AppMsg receMsg = getProperty(mcp, Property.MODEL_NUMBER, null);
                if (null != receMsg
                        && MessageType.RESPONSE == receMsg.msgType
                        && Command.GET == receMsg.cmd
                        && Property.MODEL_NUMBER == receMsg.prop) {

                    switch (receMsg.resultCode) {
                        case SUCCESS:
                            debug.log(8,"Get Model - success");
                            return StringTool.newString(receMsg.data);
                    }
                }
            } catch (NullPointerException npe) {
                debug.log(8,npe);
            }
        }
        debug.log(8,"Get Model - fail");
        return null;
	}
	
	/**
	 * Manual test run against a reader on a serial port, with logging for DATAPORT raised to level
	 * 9 so every log(8, ...) call above is recorded.
	 */
	public static void main(String[] args) {
		try {
			Debug.setLogFile("mcp test");
			DebugItem.DATAPORT.setLevel(9);
			DataPort port = new DataPort("ItelliStripe320 Test");
			// The port spec names the serial device, baud rate, data bits, parity and stop bits in
			// that order.
			port.openPort("serial-COM9,9600,8,E,1");
			McpProtocol mcp = new McpProtocol(port);
			// Data the link delivers outside a request, passed to mcpDataArrived, is printed as
			// text.
			mcp.addMcpListener(new McpListener() {
				@Override
				public void mcpDataArrived(int[] data) {
					System.out.println(StringTool.newString(data));
				}
			});
			
			// The link is synchronised before the first exchange and again after the soft reset,
			// so later calls start from a synchronised link.
			mcp.baudSync();
			mcp.reSync();
			System.out.println("Software Reset : " + IntelliStripe320Protocol.softReset(mcp));
			mcp.baudSync();
			mcp.reSync();
			System.out.println("Model : " + IntelliStripe320Protocol.getModel(mcp));
			System.out.println("Soft ID : " + IntelliStripe320Protocol.getSoftwareID(mcp));
			System.out.println("Auto Consume : " + IntelliStripe320Protocol.setAutoConsume(mcp, true));
			System.out.println("Tone 1 : " + IntelliStripe320Protocol.playTone(mcp, 1));
			
			// Polls the card location every two seconds until the rear indicator is set; a null
			// location just waits for the next poll.
			while (true) {
				CardLocation loc;
				Thread.sleep(2000);
				loc = IntelliStripe320Protocol.getCardLocation(mcp);
				if (null != loc )
				{
					System.out.println("Front : " + loc.front);
					System.out.println("Middle : " + loc.middle);
					System.out.println("Rear : " + loc.rear);
					// With a card at the rear, the smart card is powered up, one APDU is
					// exchanged, the card is powered down and ejected, and the loop ends.
					if (loc.rear)
					{
						System.out.println("Power Up : " + IntelliStripe320Protocol.smartCardPowerUp(mcp));
						System.out.println("APDU : " + IntelliStripe320Protocol.smartCardExchangeAPDU(mcp));
						Thread.sleep(3000);
						System.out.println("Power Down : " + IntelliStripe320Protocol.smartCardPowerDown(mcp));
						Thread.sleep(3000);
						System.out.println("Eject Card : " + IntelliStripe320Protocol.ejectCard(mcp));
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Exit is reached after both the normal path and the exception path.
		System.exit(0);
	}
}
