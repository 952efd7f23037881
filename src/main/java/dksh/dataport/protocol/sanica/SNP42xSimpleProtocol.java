/*
 * Runs request/response exchanges with a lock-plate device over a DataPort. Each public call
 * builds an SNP42xFrame, sendFrame writes it, and waitResponse polls the receive buffer through
 * sleep() until a 4-byte '#' reply or an SOH...ETX frame with its trailer is complete. On a NAK or
 * timeout, sendFrame sends the DLE EOT force-end code, pauses and retries; on a write failure it
 * reopens the port instead. scanDevice shortens the shared responseWait field under the same lock
 * as sendFrame and restores it in finally. getStatus and sendControl turn replies into an
 * SNP42xStatus or a boolean, and they turn exceptions into null or false.
 */
package dksh.dataport.protocol.sanica;

import dksh.DeviceType;
import dksh.dataport.ASCII;
import dksh.dataport.DataPort;
import dksh.dataport.DataPortDriver;
import dksh.dataport.DataPortException;
import dksh.dataport.SerialPortDriver;
import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.util.StringTool;

import java.io.IOException;

/**
 * Sanica Parking Control Protocol Plate Ver
 */
public class SNP42xSimpleProtocol {

	/**
	 * Number of attempts sendFrame(txframe) makes; each attempt clears Rx, transmits and waits
	 * once.
	 */
	private static int MAX_SEND_RETRY = 3;
	/**
	 * Pause in ms after a good response, before it is returned to the caller.
	 */
	private static int EXECUTE_COMPLETED_DELAY = 50;
	/**
	 * Pause in ms after sending FORCE_END_TX, before the next attempt starts.
	 */
	private static int FORCE_END_DELAY = 500;
	/**
	 * Default wait budget in ms for one response, polled in 10 ms steps by sleep().
	 */
	private static int RESPONSE_RETRY_WAIT = 500;
	/** Wait budget of this instance; scanDevice lowers it to 50 for the length of one probe. */
	private int responseWait = RESPONSE_RETRY_WAIT;
	
	private DataPort port;
	private DataPortDriver driver;
	
	/**
	 * DLE followed by EOT, sent after a NAK or timeout to end the exchange before the frame is
	 * sent again.
	 */
	protected static final byte[] FORCE_END_TX =
		new byte[] {(byte)ASCII.DLE.getValue(), (byte)ASCII.EOT.getValue()};

	protected static final Debug debug = new Debug(DebugItem.DATAPORT, "SNP42x");
	
	public SNP42xSimpleProtocol(DataPort port) {
		setDataPort(port);
	}
	
	public void setDataPort(DataPort port) {
		this.port = port;
		
		// With no port or no driver, the port reference is stored, but driver keeps its previous
		// value (null on construction), and auto-flush and baud rate are left alone.
		if (null == port || null == port.getDriver()) return;
		// sendFrame calls flush() itself after each txData, so auto-flush is turned off here.
		this.port.setAutoFlush(false);
		driver = port.getDriver();
		// enforce set baud-rate to 9600
		if (driver instanceof SerialPortDriver) {
			// The message is logged only when changeBaudRate reports true; a false result is not
			// reported.
			if (((SerialPortDriver)driver).changeBaudRate(9600)) {
				debug.log(9, "Switched to 9600bps");
			}
		}
	}
	
	/*
	 * @return Response data
	 */
	public synchronized SNP42xFrame sendFrame(SNP42xFrame txframe) 
		throws InterruptedException, IOException, DataPortException
	{
		return sendFrame(txframe, MAX_SEND_RETRY);
	}
	
	/*
	 * @return Response data
	 */
	public synchronized SNP42xFrame sendFrame(SNP42xFrame txframe, int maxRetry) 
		throws InterruptedException, IOException, DataPortException
	{
	    // Each attempt clears Rx so stale bytes cannot be read as the reply, then writes, flushes
	    // and waits. For example, maxRetry 3 with three NAKs sends the frame three times and DLE
	    // EOT twice, then returns null.
	    for (int retry=0; retry<maxRetry; retry++) {
            // clearRx ( clear receive buffer )
	        port.clearRx();
	        // txRaw
	        if (port.txData(txframe.getFrameData()) && port.flush()) 
	        {
                // successful or not , shall assume send done
	            // rxRetry (wait for corresponding response until timeout)
	            SNP42xFrame frame = waitResponse();
	            // A null frame means a timeout or a malformed reply, and a NAK is handled the same
	            // way, so only a non-NAK frame ends the loop early.
	            if (null != frame && ! frame.isNak()) {
	                // ok , successful !
	                try {Thread.sleep(EXECUTE_COMPLETED_DELAY);} catch (Exception e){}
	                return frame;
	            }
	            else {
	                // nak or timeout
	                if (retry+1 < maxRetry) {
	                    // force terminate by send receive control code
	                    // then wait a delay before the next retry
                        debug.log(9, "Tx", StringTool.getHexString(FORCE_END_TX));
	                    // The force-end code is skipped after the last attempt, because no retry
	                    // follows it.
	                    port.txData(FORCE_END_TX);
	                    port.flush();
	                    try {Thread.sleep(FORCE_END_DELAY);} catch (Exception e){}
	                    // finally goto next retry
	                }
	            }
	        }
	        else {
	            debug.log(4, "Port Tx failed , re-open port now");
	            // The failed write still uses up an attempt, so with maxRetry 1 the port is
	            // reopened and null is returned.
	            port.reOpenPort();
	            // goto next retry without doing command
	        }
	    }
	    // Reached when every attempt failed, and also at once when maxRetry is zero or negative.
	    return null;
	}
	
	public SNP42xFrame waitResponse() 
	    throws InterruptedException, IOException
	{
	    // sleep returns 1 when '#' (0x23) heads the buffer and at least 4 bytes are present, 2
	    // when SOH (0x01) heads it and 4 bytes follow an ETX, and 0 on timeout.
	    switch (sleep(responseWait, true, 4)) {
	    case 1: // received , should be '#'
            // The header is checked again before reading; on a mismatch the whole buffer is read
            // out for the log, which discards it.
            if ("23".equals(port.previewHex(1))) {
                debug.log(9, "Rx", "# found");
                if (port.length() >= 4) {
                    // Exactly 4 bytes are taken; any extra bytes stay until the next clearRx.
                    int[] data = port.rxData(4);
                    return new SNP42xFrame(data);
                }
                else {
                    debug.log(9, "Rx Err", "length not match");
                }
            }
            else {
                debug.log(9, "Rx Err", "# not found , received = "
                        +StringTool.getHexString(port.rxData()));
            }
	        break;
	    case 2: // received , should be 01
    	    if ("01".equals(port.previewHex(1))) {
    	        debug.log(9, "Rx", "SOH found");
    	        int etxPos = port.etxPosition();
                if (etxPos > 0) {
                    debug.log(9, "Rx", "ETX found");
                    // etxPos+5 counts bytes 0..etxPos plus 4 after the ETX, matching the etx+1+4
                    // test in sleep(). For example, an ETX at index 10 needs 15 bytes.
                    if (port.length() >= etxPos+5) {
                        // ok , got it !
                        int[] data = port.rxData(etxPos+5);
                        return new SNP42xFrame(data);
                    }
                    else {
                        debug.log(9, "Rx Err", "No CRC");
                    }
                }
                else {
                    debug.log(9, "Rx Err", "incorrect ETX pos : "+etxPos);
                }
    	    }
    	    else {
    	        debug.log(9, "Rx Err", "SOH not found , received = "
    	                +StringTool.getHexString(port.rxData()));
    	    }
    	    break;
	    default: // 0 = sleep out of time
	        break;
	    }
	    return null;
	}
	
	/**
	 * Wait until received any one ready
	 * @return 0 = not any(no wait too) , 1= '#' , 2=SOH
	 */
	private int sleep(int ms, boolean waitETX, int etxShift) 
		throws InterruptedException, IOException
	{		
		// The budget becomes 10 ms steps, rounded down, with at least one step: 500 gives 50
		// polls, 55 gives 5, and 5 gives 1.
		if (ms < 10) ms = 10;
		ms = ms / 10;
		int etx = -1,
			len = 0;
		for (int retry=0; retry<ms; retry++) 
		{
			try {
				// An interruption is logged and swallowed, so polling continues until the budget
				// runs out.
				Thread.sleep(10);
			} catch (Exception e){debug.log(9, "Rx Chk", "interrupted");}
			if (port.ready()) {
				// A '#' with fewer than 4 bytes buffered just waits for the next step.
				if ("23".equals(port.previewHex(1))) {
					if (port.length() >= 4) {
						len = port.length();
						debug.log(9, "Rx Chk", "Telegram Len="+len);
						return 1;
					}
				}
				else if (! "01".equals(port.previewHex(1))) {
					// Bytes that start with neither '#' nor SOH are read out and logged, which
					// empties the buffer so a later reply can start clean.
					debug.log(9, "Rx Chk", "Header not found , received = "
							+StringTool.getHexString(port.rxData()));
				}
				else
				if (waitETX) {
					etx = port.etxPosition();
					len = port.length();
					debug.log(9, "Rx Chk", "Etx="+etx+" Len="+len);
					// -1 means not care etx end
					if (etxShift == -1 && etx != -1) {
						return 2;
					}
					else if (etxShift != -1 && etx != -1 && 
						(etx+1+etxShift <= len)) {
						return 2;
					}
				}
				else {
					// check message length
					len = port.length();
					// Without waitETX an SOH frame never completes here, so the loop runs to the
					// timeout.
					debug.log(9, "Rx Chk", "Len="+len);
				}
			}
		}
		debug.log(9, "Rx Chk", "timeout");
		return 0;
	}
	
	public synchronized SNP42xStatus scanDevice(int address) 
		throws InterruptedException, DataPortException
	{
	    // sendFrame holds the same instance lock, so no other thread's send runs with the lowered
	    // 50 ms wait; finally restores the value even if sendFrame throws.
	    int originalTimeout = responseWait;
	    responseWait = 50;
	    try {
	        debug.log(8, "Scan");
	        // Only one attempt is made, so an address that gives no reply costs one short wait
	        // with no force-end and no retry delay.
	        SNP42xFrame frame = sendFrame(new SNP42xFrame(
	                    SNP42xTelegram.POLL, address), 1);
            if (null != frame) {
                // SNP42xStatus throws when the data length is neither 4 nor 24; the catch below
                // turns that into a failed scan.
                return new SNP42xStatus(frame.getData());
            }
        }
        catch (Exception ioe) {
            debug.log(8, ioe);
        }
        finally {
            responseWait = originalTimeout;
        }
        debug.log(8, "Scan : failed");
        return null;
	}
	
	public SNP42xStatus getStatus(int address, boolean fast) 
		throws InterruptedException, DataPortException
	{
		try {
			debug.log(8, "Get plate status : "+(fast? "short" : "long"));
			// fast sends a POLL telegram, otherwise a PARKING_STATUS command; either reply is
			// parsed by the same SNP42xStatus constructor.
			if (fast) {
				SNP42xFrame frame = sendFrame(new SNP42xFrame(
								SNP42xTelegram.POLL, address));
				if (null != frame) {
					return new SNP42xStatus(frame.getData());
				}
			}
			else {
				SNP42xFrame frame = sendFrame(new SNP42xFrame(
					SNP42xCommand.PARKING_STATUS, address));
				if (null != frame) {
					return new SNP42xStatus(frame.getData());
				}
			}
		}
		catch (Exception ioe) {
			// Any exception, including a length mismatch in SNP42xStatus, ends as a null result
			// after this log.
			debug.log(8, ioe);
		}
		debug.log(8, "Get plate status : failed");
		return null;
	}
	
	public boolean sendControl(int address, SNP42xLoopSensorControl loopControl,
			SNP42xPlateControl plateControl) 
		throws InterruptedException, DataPortException
	{
		try {
			// A null control makes toString throw, and the catch below turns that into false.
			debug.log(8, "Send control : Loop="+loopControl.toString()
				+" , Plate="+plateControl.toString());
			// The loop-sensor and plate control data go as the two payload values of a
			// PARKING_CONTROL frame.
			SNP42xFrame frame = sendFrame(new SNP42xFrame(SNP42xCommand.PARKING_CONTROL,
				address, loopControl.data, plateControl.data));
			if (null != frame) {
				return ! frame.isNak();
			}
		}
		catch (Exception ioe) {
			debug.log(8, ioe);
		}
		debug.log(8, "Send control : failed");
		return false;
	}
	
	/**
	 * Manual test loop: it logs the data port at level 9, opens a serial port at 9600 8N1, then
	 * keeps alternating long status, plate UP, short status and plate DOWN at address 1, 20 s
	 * apart, until an exception ends it.
	 */
	public static void main(String[] args) {
		try {
		    Debug.setFile("sanica");
			DebugItem.DATAPORT.setLevel(9);
	        DebugItem.DATAPORT.setLogLevel(9);
			DataPort dp = new DataPort(DeviceType.SNP42X_LOCKPLATE);
			dp.openPort("serial-COM11,9600,8,N,1");
			SNP42xSimpleProtocol snp = new SNP42xSimpleProtocol(dp);
			Thread.sleep(500);
			while (true) {
			    System.out.println("Status : "+snp.getStatus(1, false));
                Thread.sleep(1000);
				System.out.println("UP Result : "+snp.sendControl(1, 
				        SNP42xLoopSensorControl.KEEP_CURRENT, SNP42xPlateControl.UP));
			    Thread.sleep(20000);
			    System.out.println("Status : "+snp.getStatus(1, true));
                Thread.sleep(1000);
				System.out.println("DOWN Result : "+snp.sendControl(1, 
				        SNP42xLoopSensorControl.KEEP_CURRENT, SNP42xPlateControl.DOWN));
				Thread.sleep(20000);
				Debug.flush();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
