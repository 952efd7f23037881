/*
 * Callback for an incoming request, given the slave connection to reply on, its transaction id and
 * the message.
 */
package dksh.dataport.protocol.modbus;

import net.wimpi.modbus.msg.ModbusMessage;

public interface ModbusRequestListener {
    public void requestReceived(final ModbusConnectionSlave master, 
                                final int transID,
                                final ModbusMessage req);
}
