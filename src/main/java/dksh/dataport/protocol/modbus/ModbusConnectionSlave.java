/*
 * Slave-side operations: reply to a request by transaction id, and add or remove listeners for
 * incoming requests.
 */
package dksh.dataport.protocol.modbus;

import net.wimpi.modbus.msg.ModbusMessage;

public interface ModbusConnectionSlave {
    public void replyResponse(int transID, ModbusMessage modbusMessage);

    public void addRequestListener(ModbusRequestListener listener);

    public void removeRequestListener(ModbusRequestListener listener);
}
