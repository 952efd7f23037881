/*
 * Acts as a Modbus TCP master over a byte-oriented data port. Requests go out with a hand-built
 * header, and replies are parsed from a receive buffer as the port reports data. getResponse tags
 * each request with a fresh transaction ID, records it in activeSendRequest and polls
 * activeSendResponse. Meanwhile notifyDataAvailable, called back by the port, reassembles frames,
 * calls readResponse, and either hands a matching reply to the waiting caller or reports it as a
 * register value change. Both maps are guarded by locking activeSendRequest, and transLock keeps
 * whole frames from interleaving on the port.
 */
package dksh.dataport.protocol.modbus;

import dksh.dataport.DataPortException;
import dksh.debug.DebugItem;
import dksh.util.StringTool;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.util.HashMap;

import net.wimpi.modbus.ModbusIOException;
import net.wimpi.modbus.io.BytesInputStream;
import net.wimpi.modbus.io.BytesOutputStream;
import net.wimpi.modbus.msg.ModbusMessage;
import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ModbusResponse;

public class ModbusTCPConnection extends ModbusConnection implements ModbusConnectionMaster{

    /**
     * Number of send attempts getResponse makes, and the wait in milliseconds after each before it
     * checks for a reply. With the 20 ms pause in writeMessage, a request that never gets an
     * answer blocks for about 3 × 120 = 360 ms.
     */
    int max_retry = 3;
    int timeout = 100;



    /**
     * Set while notifyDataAvailable drains the port, so a second notification returns at once
     * instead of working on the shared buffer at the same time. Bytes it leaves on the port are
     * picked up by the running loop's port.length() check.
     */
    boolean processingRx = false;

    /**
     * Last counter value handed out by getActivePollId; it starts at -1 so the first ID is 32768.
     */
    int activePollyId = -1;

    final Object idLock = new Object();
    final Object transLock = new Object();

    /**
     * Requests awaiting a reply and replies not yet collected, both keyed by transaction ID; every
     * access locks activeSendRequest.
     */
    final HashMap<Integer, ModbusRequest> activeSendRequest = new HashMap<Integer, ModbusRequest>();
    final HashMap<Integer, ModbusResponse> activeSendResponse = new HashMap<Integer, ModbusResponse>();

    /**
     * Receive buffer that collects port data until a whole frame can be cut from its head; only
     * notifyDataAvailable and readResponse change it.
     */
    private final StringBuffer buffer = new StringBuffer("");

    public ModbusTCPConnection(String dataportString) {
        super(dataportString);
    }

    @Override
    public void initPort() throws DataPortException{
        // Auto-flush is off so writeMessage can queue header and body and push them out in one
        // flush; registering as listener is what makes notifyDataAvailable run.
        port.openPort(dataportString);
        port.addDataPortListener(this);
        port.setAutoFlush(false);
    }

    /**
     * Hands out IDs 32768..65535 in turn: the counter runs 0..32767 and wraps, then is offset, so
     * after ID 65535 the next is 32768. Keeping them high separates them from the low transaction
     * IDs that notifyDataAvailable treats as register indices.
     */
    int getActivePollId() {
        synchronized (idLock) {
            if(++activePollyId > 32767) {
                activePollyId = 0;
            }
            return activePollyId + 32768;
        }
    }

    /**
     * Write Modbus Message
     * @param modbusMessage
     * @throws ModbusIOException if the data could not be sent or written to the buffer
     */
    @Override
    public void writeMessage(ModbusMessage modbusMessage) throws ModbusIOException {
        // Holding transLock for the whole frame, including the trailing 20 ms pause, stops two
        // senders from interleaving bytes and spaces consecutive frames apart.
        synchronized (transLock) {
            try {
                // Headless output leaves only unit ID, function code and data in m_ByteOut; the
                // TCP header is written by hand below.
                modbusMessage.setHeadless();
                BytesOutputStream m_ByteOut = new BytesOutputStream(256);
                modbusMessage.writeTo(m_ByteOut);
                // Header: transaction ID high and low byte (32770 gives 32770/256 = 128 and
                // 32770%256 = 2), two zero protocol bytes, then two length bytes. A failed header
                // byte reopens the port, ignoring any reopen failure, and the send fails.
                if((!port.txData(modbusMessage.getTransactionID()/256)) ||
                   (!port.txData(modbusMessage.getTransactionID()%256)) ||
                   (!port.txData(0)) ||
                   (!port.txData(0)) ||
                   (!port.txData((byte)m_ByteOut.size()&0xff00)) ||
                   (!port.txData((byte)m_ByteOut.size()&0xff))) {
                    debug.log(8, "Tx Err", "error when sending data, reopening port");
                    try {
                        port.reOpenPort();
                    }
                    catch (DataPortException firstExcept_itDoNotThing) {
                    }
                    throw new ModbusIOException("send error");
                }
                // Body bytes are only queued here; whether they went out is judged by the flush
                // below.
                for(int i=0;i<m_ByteOut.size();i++) {
                    port.txData(m_ByteOut.getBuffer()[i]);
                }

                if(!port.flush()) {
                    debug.log(8, "Tx Err", "error when sending data, reopening port");
                    try {
                        port.reOpenPort();
                    }
                    catch (DataPortException firstExcept_itDoNotThing) {
                    }
                    throw new ModbusIOException("send error");
                }
                debug.log(9, "Tx", "Trans=" + modbusMessage.getTransactionID() + "(" + StringTool.getHexString(modbusMessage.getTransactionID(), 4) +
                        "),Unit=" + modbusMessage.getUnitID() + ",Func=" + modbusMessage.getFunctionCode() + ",Data=" + modbusMessage.getHexMessage().toUpperCase());
            }
            catch (IOException ioe) {
                debug.log(8, "Tx Err", "error when writing to buffer");
                throw new ModbusIOException("buffer error");
            }
            finally {
                try {
                    Thread.sleep(20);
                }
                catch(Exception sleepExcept_itdonothing) {

                }
            }
        }

    }



    /**
     * Expects notifyDataAvailable to have checked that the buffer holds the six-byte header plus
     * the whole body. Characters 0-1 give the transaction ID and 4-5 the body length; e.g. header
     * 80 02 00 00 00 05 yields ID 32770 and consumes 11 characters, five of them body.
     */
    public ModbusResponse readResponse() throws ModbusIOException {
        try {
            int transId = (this.buffer.charAt(0) * 256) + this.buffer.charAt(1);
            int modbusLength = (this.buffer.charAt(4) * 256) +
                                this.buffer.charAt(5);
            // A length below 2 cannot hold unit and function code, and one above 256 would not fit
            // the 256-byte parse buffer; the frame is dropped as far as the buffer reaches and the
            // read fails.
            if(modbusLength < 2 || modbusLength > 256) {
                this.buffer.delete(0, Math.min(this.buffer.length(), 6+modbusLength));
                debug.log(8, "Rx Chk", "invalid frame length " + modbusLength);
                throw new ModbusIOException("read error");
            }
            byte[] data = new byte[modbusLength];
            for(int i=0; i < modbusLength; i++)
            {
                data[i] = (byte)this.buffer.charAt(6+i);
            }
            this.buffer.delete(0, 6+modbusLength);

        byte[] m_InBuffer = new byte[256];
        BytesOutputStream m_ByteInOut = new BytesOutputStream(m_InBuffer);
        BytesInputStream m_ByteIn = new BytesInputStream(m_InBuffer);
        // copy the received frame into the shared input buffer
        m_ByteInOut.write(data);

        // data[0] is the unit ID and data[1] the function code, which selects the response type;
        // the transaction ID comes from the hand-parsed header because the message is read
        // headless.
        ModbusResponse response = ModbusResponse.createModbusResponse((int)data[1]);
        response.setTransactionID(transId);
        response.setHeadless();
        // Limits the stream to the frame's own length so readFrom sees only this frame's bytes of
        // the 256-byte array.
        m_ByteIn.reset(m_InBuffer, data.length);
        response.readFrom(m_ByteIn);

            debug.log(9, "Rx", "Trans=" + response.getTransactionID() + "(" + StringTool.getHexString(response.getTransactionID(), 4) +
                    "),Unit=" + response.getUnitID() + ",Func=" + response.getFunctionCode() + ",Data=" + response.getHexMessage().toUpperCase());
            return response;
        }
        catch (IOException ioe) {
            debug.log(8, "Rx Chk", "read error");
            throw new ModbusIOException("read error");
        }

    }


    public ModbusRequest readRequest() throws ModbusIOException {
        return null;
    }


    @Override
    public ModbusResponse getResponse(ModbusMessage modbusMessage) {
        if(null == modbusMessage || !(modbusMessage instanceof ModbusRequest)) return null;
        int useId = getActivePollId();
        try {
            ((ModbusRequest)modbusMessage).setTransactionID(useId);
            synchronized (activeSendRequest) {
                activeSendRequest.put(useId, (ModbusRequest)modbusMessage);
                // A leftover reply under a reused ID is cleared so it cannot be returned for this
                // request.
                activeSendResponse.remove(useId);
            }
            for(int i=0; i < max_retry; i++) {
                writeMessage(modbusMessage);

                try {
                    Thread.sleep(timeout);
                }
                catch(Exception sleepExcept_itDontNoting) {

                }

                synchronized (activeSendRequest) {
                    if(activeSendResponse.containsKey(useId)) {
                        ModbusResponse response = activeSendResponse.remove(useId);
                        return response;
                    }
                }
            }
        }
        catch(Exception e) {
            debug.log(e);
        }
        finally {
            // Both entries are removed on every exit, so a reply arriving later is no longer
            // pending and notifyDataAvailable drops it one character at a time unless its ID is
            // below registerNames.size().
            synchronized (activeSendRequest) {
                activeSendRequest.remove(useId);
                activeSendResponse.remove(useId);
            }
        }
        return null;
    }


    @Override
    public void sendRequest(ModbusMessage modbusMessage) {
        // Same send-and-wait as getResponse; the reply is discarded.
        getResponse(modbusMessage);
    }



    /**
     * MODBUS Frame Structure
     * id[2] proNo[2] len[2] unit[1] func dataLen[1] data[0+]
    */
    @Override
    public void notifyDataAvailable(InetSocketAddress addr) {
        //we don't care about addr in TCP connection, we always know who is sending to us
        if(processingRx) return;
        // Cuts frames from the buffer head while at least a six-byte header is present. A partial
        // frame stays buffered for the next notification, and the loop exits when a frame is
        // incomplete and the port has nothing more. An exception, such as readResponse rejecting a
        // length, ends this pass with the rest left buffered.
        try {
            processingRx = true;
        this.buffer.append(port.rxString());
        while(this.buffer.length()>=6) {
            // Nonzero protocol bytes mean the head is not a frame start, so one character is
            // dropped and the header is tried again one position later; this resynchronizes after
            // garbage.
            if((this.buffer.charAt(2) != 0x00) || (this.buffer.charAt(3) != 0x00)) {
                debug.log(8, "Rx Chk", "delete trash data " + this.buffer.charAt(0));
                this.buffer.deleteCharAt(0);
            }
            else {
                int transid = (this.buffer.charAt(0)*256) + this.buffer.charAt(1);
                boolean pending;
                synchronized (activeSendRequest) {
                    pending = activeSendRequest.containsKey(transid);
                }
                // A frame is kept only if its ID is awaiting a reply or is a register index below
                // registerNames.size(); otherwise one character is dropped as garbage.
                if((!pending) && (transid >= registerNames.size())) {
                    debug.log(8, "Rx Chk", "delete trash data " + this.buffer.charAt(0));
                    this.buffer.deleteCharAt(0);
                }
                else {
                    int length = (this.buffer.charAt(4) * 256) + this.buffer.charAt(5);

                    if(this.buffer.length() >= 6 + length) {

                        ModbusResponse response = readResponse();
                        if(null != response) {
                            boolean matched = false;
                            synchronized (activeSendRequest) {
                                // A pending ID hands the reply to getResponse through
                                // activeSendResponse; an unmatched ID that is a register index is
                                // reported as that register's value change.
                                if(activeSendRequest.containsKey(transid)) {
                                    activeSendRequest.remove(transid);
                                    activeSendResponse.put(transid, response);
                                    matched = true;
                                }
                            }
                            if(!matched && transid < registerNames.size()) fireValueChangedEvent(transid, response);
                        }
                    }
                    else if(port.length() == 0) {
                        break;
                    }
                }
            }
            //check the port, what's new...?
            if(port.length() > 0) this.buffer.append(port.rxString());
        }
        }
        catch(Exception e) {
            debug.log(9, "Rx", e);
        }
        finally {
            // Cleared on every exit so the next notification can process again.
            processingRx = false;
        }
    }



    @Override
    public void notifyCommunicationError() {

    }

    /**
     * Demo: connects as a TCP client, polls two READ_MULTIPLE_REGISTERS registers (1 as LONG_ABCD
     * with interval 10000, 75 with interval 1000) and on each GreenLED change writes the opposite
     * value, 1 becoming 0 and anything else becoming 1.
     */
    public static void main(String[] args) {

        try {
            DebugItem.DATAPORT.setLevel(9);
            ModbusRegister upTime = new ModbusRegister(ModbusFunction.READ_MULTIPLE_REGISTERS, 1, ModbusDisplay.LONG_ABCD);
            ModbusRegister greenLed = new ModbusRegister(ModbusFunction.READ_MULTIPLE_REGISTERS, 75);

            upTime.setPollInterval(10000);
            greenLed.setPollInterval(1000);
            final ModbusConnection modbus =ModbusConnection.getConnection(ModbusConnectionType.MODBUS_TCP, "tcpclient-192.168.1.51:502");
            modbus.addRegister("Uptime",upTime);
            modbus.addRegister("GreenLED", greenLed);
            modbus.addRegisterListener(new ModbusRegisterListener(){
                @Override
                public void registerValueChanged(String registerName, ModbusRegister register) {
                    System.out.println(registerName + " : " + register.readString());
                    try {
                        if(registerName.equals("GreenLED")) {
                            if(register.getValue().intValue()==1) {
                                 System.out.println(registerName + " : 1 -> 0");
                                 register.write((ModbusConnectionMaster)modbus,BigDecimal.ZERO,true);
                            }
                            else {
                                System.out.println(registerName + " : 0 -> 1");
                                register.write((ModbusConnectionMaster)modbus,BigDecimal.ONE,true);
                            }
                        }
                    }
                    catch(Exception e) {e.printStackTrace();}
                }
            });
        }
        catch(Exception e) {
            e.printStackTrace();
        }

    }

}
