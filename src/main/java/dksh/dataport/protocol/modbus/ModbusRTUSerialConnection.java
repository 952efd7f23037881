/*
 * Modbus RTU over a serial DataPort, with every send built the same way. The message is written
 * headless, the two CRC bytes from ModbusUtil are appended, stale input is cleared, and the bytes
 * are written and flushed. readResponse then polls for the reply. commLock allows only one
 * exchange at a time across the scan thread and direct callers. writeMessage, which the scan
 * thread uses, passes a parsed reply to fireValueChangedEvent under the message's transaction id;
 * getResponse returns the reply; sendRequest reads and discards it. The slave-side and
 * port-notification methods have empty bodies.
 */
package dksh.dataport.protocol.modbus;

import dksh.dataport.DataPortException;

import java.io.IOException;
import java.net.InetSocketAddress;

import net.wimpi.modbus.ModbusIOException;
import net.wimpi.modbus.io.BytesInputStream;
import net.wimpi.modbus.io.BytesOutputStream;
import net.wimpi.modbus.msg.ModbusMessage;
import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ModbusResponse;
import net.wimpi.modbus.util.ModbusUtil;

public class ModbusRTUSerialConnection extends ModbusConnection implements ModbusConnectionMaster, ModbusConnectionSlave {
    /**
     * Number of 10 ms waits readResponse allows for the first byte; static, so one value applies
     * to every instance.
     */
    public static int READ_RETRY = 10;
    /**
     * Held for the whole send-and-read sequence so replies cannot be mixed between concurrent
     * callers.
     */
    final Object commLock = new Object();

    public ModbusRTUSerialConnection(String dataportString) {
        super(dataportString);
    }

    /**
     * Taken under commLock so the scan thread cannot reopen the port in the middle of another
     * exchange. Auto-flush is off so the frame's bytes go out together on the explicit flush.
     */
    public void initPort() throws DataPortException {
        synchronized (commLock) {
            port.openPort(dataportString);
            port.setAutoFlush(false);
        }
    }

    /**
     * A null message is ignored. Unlike getResponse, a send failure here throws, which makes the
     * scan thread skip updateLastSuccessSend for that register.
     */
    public void writeMessage(ModbusMessage modbusMessage) throws ModbusIOException {
        if (null == modbusMessage)
            return;
        synchronized (commLock) {
            try {
                // Headless means no TCP-style header is written, as an RTU frame starts directly
                // with the unit id.
                modbusMessage.setHeadless();
                // 256 bytes is the largest RTU frame the standard allows.
                BytesOutputStream m_ByteOut = new BytesOutputStream(256);
                modbusMessage.writeTo(m_ByteOut);
                // Get the CRC
                int[] crc = ModbusUtil.calculateCRC(m_ByteOut.getBuffer(), 0, m_ByteOut.size());
                // CRC bytes follow the frame in the order ModbusUtil returns them.
                m_ByteOut.writeByte(crc[0]);
                m_ByteOut.writeByte(crc[1]);

                // make sure all previous data has read
                port.clearRx();
                // write data to port
                for (int i = 0; i < m_ByteOut.size(); i++)
                    port.txData(m_ByteOut.getBuffer()[i]);
                // After a failed flush the port is reopened before throwing, so the next pass
                // starts with a fresh port.
                if (!port.flush()) {
                    debug.log(8, "Tx Err", "error when sending data, reopening port");
                    try {
                        port.reOpenPort();
                    } catch (DataPortException e) {
						/* reopening error does not need check */
                    }
                    throw new ModbusIOException("send error");
                }
                debug.log(9, "Tx", "Unit=" + modbusMessage.getUnitID() + ",Func="
                        + modbusMessage.getFunctionCode() + ",Data=" + modbusMessage.getHexMessage().toUpperCase());

                // start reading
                ModbusResponse response = null;
                // A missing or unreadable reply is only logged, so writeMessage still returns
                // normally and the poll counts as sent.
                try {
                    response = readResponse();
                } catch (Exception e) {
                    debug.log(8, e);
                }
                // The transaction id set by the scan thread is the register's list index.
                if (null != response)
                    fireValueChangedEvent(modbusMessage.getTransactionID(), response);
            } catch (IOException ioe) {
                debug.log(8, "Tx Err", "error when writing to buffer");
                throw new ModbusIOException("buffer error");
            }
        } // end synchronized
    }

    /**
     * Called only by the three senders, which already hold commLock. It first waits for any input,
     * then waits until the buffered length stops changing between 20 ms checks. For example,
     * lengths 5, 9, 9 give len 9. Those bytes are parsed as one response.
     */
    public ModbusResponse readResponse() throws ModbusIOException {
        int timeout = 0;
        // Worked count with READ_RETRY = 10: the eleventh failed check throws, after ten 10 ms
        // sleeps, so about 100 ms.
        while (!port.ready()) {
            timeout++;
            if (timeout > READ_RETRY) {
                debug.log(8, "Rx Err", "read timeout");
                throw new ModbusIOException("waiting timeout");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException ie) {
                debug.log(8, "Rx Chk", "interrupted");
                throw new ModbusIOException("waiting interrupted");
            }
        }

        // wait until the received length stops growing
        int len = 0;
        try {
            len = port.length();
            Thread.sleep(20);
            while (len != port.length()) {
                len = port.length();
                Thread.sleep(20);
            }
            len = port.length();
            debug.log(9, "Rx Chk", "Len=" + len);
        } catch (Exception e) {
        }
        if (len == 0)
            throw new ModbusIOException("no response");

        try {
            byte[] data = new byte[len];
            for (int i = 0; i < len; i++)
                data[i] = port.rxByte();

            // read data
            byte[] m_InBuffer = new byte[256];
            BytesOutputStream m_ByteInOut = new BytesOutputStream(m_InBuffer);
            BytesInputStream m_ByteIn = new BytesInputStream(m_InBuffer);

            m_ByteInOut.write(data);
            // In an RTU frame byte 0 is the unit id and byte 1 the function code, which selects
            // the response class.
            ModbusResponse response = ModbusResponse.createModbusResponse(data[1]);
            response.setHeadless();
            // The readable length is the whole received frame, including its two trailing CRC
            // bytes.
            m_ByteIn.reset(m_InBuffer, data.length);
            response.readFrom(m_ByteIn);
            debug.log(9, "Rx", "Unit=" + response.getUnitID() + ",Func=" + response.getFunctionCode()
                    + ",Data=" + response.getHexMessage().toUpperCase());
            return response;
        } catch (IOException ioe) {
            debug.log(8, "Rx Chk", "read error : " + ioe);
            throw new ModbusIOException("read error");
        }
    }

    /**
     * Sends and returns the reply, or null on write, flush or read failure. commLock alone orders
     * the exchange: also locking the connection here would deadlock with the scan thread, which
     * holds commLock while fireValueChangedEvent locks the connection.
     */
    public ModbusResponse getResponse(ModbusMessage modbusMessage) {
        if (null == modbusMessage)
            return null;
        synchronized (commLock) {
            try {
                modbusMessage.setHeadless();
                BytesOutputStream m_ByteOut = new BytesOutputStream(256);
                modbusMessage.writeTo(m_ByteOut);
                // Get the CRC
                int[] crc = ModbusUtil.calculateCRC(m_ByteOut.getBuffer(), 0, m_ByteOut.size());
                m_ByteOut.writeByte(crc[0]);
                m_ByteOut.writeByte(crc[1]);

                // make sure all previous data has read
                port.clearRx();
                // write data to port
                for (int i = 0; i < m_ByteOut.size(); i++)
                    port.txData(m_ByteOut.getBuffer()[i]);
                // Unlike writeMessage, a failed flush here returns null and leaves the port as it
                // is.
                if (port.flush()) {
                    debug.log(9, "Tx", "Unit=" + modbusMessage.getUnitID() + ",Func="
                            + modbusMessage.getFunctionCode() + ",Data="
                            + modbusMessage.getHexMessage().toUpperCase());

                    // start reading
                    ModbusResponse response = null;
                    try {
                        response = readResponse();
                    } catch (Exception e) {
                        debug.log(8, e);
                    }
                    return response;
                } else {
                    debug.log(8, "Tx Err", "error when sending data");
                    return null;
                }
            } catch (IOException ioe) {
                debug.log(8, "Tx Err", "error when writing to buffer");
                return null;
            }
        } // end synchronized
    }

    /**
     * Every failure is only logged; the caller gets no result and no exception.
     */
    public void sendRequest(ModbusMessage modbusMessage) {
        if (null == modbusMessage)
            return;
        synchronized (commLock) {
            try {
                modbusMessage.setHeadless();
                BytesOutputStream m_ByteOut = new BytesOutputStream(256);
                modbusMessage.writeTo(m_ByteOut);
                // Get the CRC
                int[] crc = ModbusUtil.calculateCRC(m_ByteOut.getBuffer(), 0, m_ByteOut.size());
                m_ByteOut.writeByte(crc[0]);
                m_ByteOut.writeByte(crc[1]);

                // make sure all previous data has read
                port.clearRx();
                // write data to port
                for (int i = 0; i < m_ByteOut.size(); i++)
                    port.txData(m_ByteOut.getBuffer()[i]);
                if (port.flush()) {
                    debug.log(9, "Tx", "Unit=" + modbusMessage.getUnitID() + ",Func="
                            + modbusMessage.getFunctionCode() + ",Data="
                            + modbusMessage.getHexMessage().toUpperCase());

                    // start reading
                    try {
                        // The reply is read so the exchange completes before commLock is released,
                        // then ignored.
                        readResponse();
                    } catch (Exception e) {
                    }
                } else
                    debug.log(8, "Tx Err", "error when sending data");
            } catch (IOException ioe) {
                debug.log(8, "Tx Err", "error when writing to buffer");
            }
        } // end synchronized
    }

    public void notifyDataAvailable(InetSocketAddress addr) {
    }

    public void notifyCommunicationError() {
    }

    public void replyResponse(int transID, ModbusMessage modbusMessage) {
    }

    public synchronized ModbusRequest readRequest() throws ModbusIOException {
        return null;
    }

    /**
     * Builds four register definitions for unit 1 and obtains an RTU connection with a null port
     * string; the registers are not added to it.
     */
    public static void main(String[] args) {
        try {
            ModbusRegister instantVoltageA = new ModbusRegister(1, ModbusFunction.READ_MULTIPLE_REGISTERS, 1059,
                    ModbusDisplay.FLOAT_ABCD);
            instantVoltageA.setDecimalPlace(2);
            instantVoltageA.setUnit("V");
            ModbusRegister instantPowerA = new ModbusRegister(1, ModbusFunction.READ_MULTIPLE_REGISTERS, 1065,
                    ModbusDisplay.FLOAT_ABCD);
            instantPowerA.setDecimalPlace(2);
            instantPowerA.setUnit("kWh");
            ModbusRegister realEnergy = new ModbusRegister(1, ModbusFunction.READ_MULTIPLE_REGISTERS, 3999,
                    ModbusDisplay.LONG_ABCD);
            realEnergy.setUnit("kWh/Scale");
            ModbusRegister apparentEnergy = new ModbusRegister(1, ModbusFunction.READ_MULTIPLE_REGISTERS, 4001,
                    ModbusDisplay.LONG_ABCD);
            apparentEnergy.setUnit("kVAh/Scale");

            // getConnection returns a ModbusRTUSerialConnection for this type, which implements
            // ModbusConnectionMaster, so the cast holds.
            ModbusConnectionMaster modbus = (ModbusConnectionMaster) ModbusConnection.getConnection(ModbusConnectionType.MODBUS_RTU_SERIAL, null);
            while (true) {
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(0);
        }
    }
}
