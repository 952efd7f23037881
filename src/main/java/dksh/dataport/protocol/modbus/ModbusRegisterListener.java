/*
 * Called on the connection's event thread with a register's name and object after its value
 * changes.
 */
package dksh.dataport.protocol.modbus;

public interface ModbusRegisterListener {
    public void registerValueChanged(String name, ModbusRegister reg);
}
