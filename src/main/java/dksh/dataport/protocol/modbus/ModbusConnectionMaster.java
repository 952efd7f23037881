/*
 * Master-side operations: send a message and get its reply, or send it without returning one.
 */
package dksh.dataport.protocol.modbus;

import net.wimpi.modbus.msg.ModbusMessage;
import net.wimpi.modbus.msg.ModbusResponse;

public interface ModbusConnectionMaster {
    public ModbusResponse getResponse(ModbusMessage modbusMessage);

    public void sendRequest(ModbusMessage modbusMessage);
}
