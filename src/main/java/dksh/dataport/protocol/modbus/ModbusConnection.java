/*
 * Base class for Modbus links over a DataPort, which names registers in insertion order and polls
 * them. The first register listener starts a scan thread; on each pass it reopens a closed port,
 * then calls the subclass's writeMessage for every register that asks to be polled. Each request
 * carries the register's list index as its transaction id. Subclasses report replies through
 * fireValueChangedEvent, which looks the register up by that index, asks it whether the reply
 * changes it, and if so queues an event. A lazily started event thread delivers queued events to
 * every register listener. close sets the shared isClosing flag, stops the threads it holds and
 * drops the collections.
 */
package dksh.dataport.protocol.modbus;

import dksh.dataport.DataPort;
import dksh.dataport.DataPortException;
import dksh.dataport.DataPortListener;
import dksh.debug.Debug;
import dksh.debug.DebugItem;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

import net.wimpi.modbus.io.ModbusTransport;
import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ModbusResponse;

public abstract class ModbusConnection implements DataPortListener, ModbusTransport {
    /**
     * One logger for all connections; the numbers passed to its log calls are levels.
     */
    final protected static Debug debug = new Debug(DebugItem.DATAPORT, "Modbus");
    /**
     * Created in the constructor but opened only by initPort, which the scan thread also calls
     * whenever the port reports closed.
     */
    protected DataPort port;
    final protected String dataportString;
    /**
     * Insertion order matters: a name's index is the transaction id sent with its poll and read
     * back by fireValueChangedEvent. The list is also the monitor that keeps additions out of a
     * running scan pass.
     */
    protected ArrayList<String> registerNames;
    protected HashMap<String, ModbusRegister> registers;
    protected ArrayList<ModbusRegisterListener> registerListeners;
    protected Thread scanningThread;
    /**
     * Events waiting for the event thread; the list is also the monitor used for its wait and
     * notifyAll.
     */
    protected ArrayList<ModbusEvent> registerEvents;
    protected Thread eventThread;
    protected ArrayList<ModbusRequestListener> requestListeners;
    protected Thread listenerThread;
    /**
     * Loop condition of both worker threads; close sets it and nothing clears it.
     */
    protected boolean isClosing = false;

    /**
     * Registers itself as listener on the new port but does not open it.
     */
    public ModbusConnection(String dataportString) {
        this.port = new DataPort("Modbus");
        this.dataportString = dataportString;
        port.addDataPortListener(this);
    }

    public void initPort() throws DataPortException {
        port.openPort(dataportString);
    }

    /**
     * Sets isClosing before the interrupt, so a scan thread woken from its sleep leaves its loop
     * instead of starting another pass.
     */
    public void close() {
        isClosing = true;
        if (null != scanningThread) {
            try {
                scanningThread.interrupt();
                // Joining before clearing the collections means they are emptied only after the
                // scan loop has stopped reading them.
                scanningThread.join();
            } catch (Exception e) {
            }
        }
        if (null != registers) {
            registers.clear();
            registers = null;
        }
        if (null != registerNames) {
            registerNames.clear();
            registerNames = null;
        }
        if (null != registerListeners) {
            registerListeners.clear();
            registerListeners = null;
        }

        if (null != listenerThread) {
            try {
                listenerThread.interrupt();
                listenerThread.join();
            } catch (Exception e) {
            }
        }
        if (null != requestListeners) {
            requestListeners.clear();
            requestListeners = null;
        }
    }

    public DataPort getPort() {
        return port;
    }

    @Override
    public void notifyTcpDisconnected(InetAddress addr) {
    }

    @Override
    public void notifyTcpConnected(InetAddress addr) {
    }

    /**
     * Both collections are created together on first use. Once either holds 32767 entries the
     * register is dropped without notice, which keeps every index used as a transaction id within
     * 0..32766. A repeated name is listed twice but mapped once, and indexOf gives both entries
     * the first index.
     */
    public synchronized void addRegister(String registerName, ModbusRegister register) {
        if (null == registers || null == registerNames) {
            registerNames = new ArrayList<String>();
            registers = new HashMap<String, ModbusRegister>();
        }
        if (registers.size() >= Short.MAX_VALUE || registerNames.size() >= Short.MAX_VALUE)
            return;
        // Taking the list's monitor blocks this until the scan thread finishes its pass, instead
        // of changing the list under its loop.
        synchronized (registerNames) {
            registerNames.add(registerName);
            registers.put(registerName, register);
        }
    }

    /**
     * Adding an already present listener does nothing. Only the first call ever creates the scan
     * thread; the field is never reset, so later calls, even after close, start no new one.
     */
    public synchronized void addRegisterListener(ModbusRegisterListener listener) {
        if (null == registerListeners)
            registerListeners = new ArrayList<ModbusRegisterListener>();
        if (registerListeners.contains(listener))
            return;
        registerListeners.add(listener);
        // create a scanning thread if not done yet
        if (null == scanningThread) {
            // The loop sends through the subclass's writeMessage, so framing and reply handling
            // belong to the concrete connection.
            final ModbusTransport transport = this;
            scanningThread = new Thread("Modbus Scan Thread") {
                @Override
                public void run() {
                    while (!isClosing) {
                        // reopen port if necessary
                        if (port.isClosed()) {
                            try {
                                initPort();
                            } catch (Exception e) {
                                debug.log(7, e);
                            }
                        }
                        setName("Modbus Scan Thread - " + port.getPortName());
                        try {
                            if (null != registerNames) {
                                synchronized (registerNames) {
                                    // The whole pass, including each blocking exchange, runs under
                                    // this monitor, so addRegister waits for the pass to end.
                                    for (String name : registerNames) {
                                        ModbusRegister reg = registers.get(name);
                                        // updateLastSuccessSend is reached only when writeMessage
                                        // returns without throwing; a write error skips it and
                                        // moves to the next register.
                                        if (null != reg && reg.requirePoll()) {
                                            try {
                                                ModbusRequest req = reg.getReadRequest();
                                                // the transaction id is the register's index, used to match the response
                                                req.setTransactionID(registerNames.indexOf(name));
                                                transport.writeMessage(req);
                                                reg.updateLastSuccessSend();
                                            } catch (Exception e) {
                                                // just continue when exception
                                                debug.log(8, e);
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Throwable t) {
                            debug.log(8, t);
                        }
                        // sleep
                        try {
                            // About 10 ms pause between passes; an interrupt from close ends it
                            // early and the loop re-checks isClosing.
                            sleep(10L);
                        } catch (InterruptedException e) {
                        }
                    } // end while !isClosing
                }
            };
            scanningThread.start();
        }// end new scan thread
    }

    public HashMap<String, ModbusRegister> getRegisters() {
        return registers;
    }

    /**
     * index is the transaction id echoed from the request. An index outside the list makes
     * registerNames.get throw, which the outer catch logs. No event is queued unless
     * responseArrived returns true.
     */
    synchronized void fireValueChangedEvent(int index, ModbusResponse response) {
        try {
            ModbusEvent event = new ModbusEvent(registerNames.get(index));
            if (event.reg.responseArrived(response)) {
                // fire event
                if (null == registerEvents)
                    registerEvents = new ArrayList<ModbusEvent>();
                if (null == eventThread) {
                    eventThread = new Thread("Modbus Event Thread") {
                        // Kept as a field so the current event is visible to the whole run body;
                        // cleared after each drain.
                        ModbusEvent queueEvent;

                        @Override
                        public void run() {
                            while (!isClosing) {
                                try {
                                    synchronized (registerEvents) {
                                        // The 10-second bound lets the thread wake to re-check
                                        // isClosing even when no event arrives to notify it.
                                        if (registerEvents.size() == 0) {
                                            setName("Modbus Event Thread");
                                            try {
                                                registerEvents.wait(10000L);
                                            } catch (InterruptedException e) {
                                            }
                                        }
                                        // The queue is drained while holding its monitor, so a
                                        // producer adding an event waits until all listeners for
                                        // earlier events have returned.
                                        while (registerEvents.size() > 0) {
                                            queueEvent = registerEvents.remove(0);
                                            setName("Modbus Event Register [" + queueEvent.name + "] Value Changed");
                                            // A listener that throws is logged and skipped; the
                                            // rest still get the event.
                                            for (ModbusRegisterListener registerListener : registerListeners) {
                                                try {
                                                    registerListener
                                                            .registerValueChanged(queueEvent.name, queueEvent.reg);
                                                } catch (Exception e) {
                                                    // just continue when exception
                                                    debug.log(e);
                                                }
                                            }
                                        }
                                    }
                                    queueEvent = null;
                                    Thread.yield();
                                } catch (Throwable t) {
                                    debug.log(t);
                                }
                            }
                            // Clearing the field lets a later changed value start a fresh event
                            // thread.
                            eventThread = null;
                        }
                    };
                    eventThread.start();
                }
                // Queued after the thread is started; notifyAll wakes it from its timed wait.
                synchronized (registerEvents) {
                    registerEvents.add(event);
                    registerEvents.notifyAll();
                }
            }
        } catch (Exception e) {
            debug.log(e);
        }
    }

    /**
     * Resolves the register from the name once, when the event is created, so listeners get that
     * register object.
     */
    private class ModbusEvent {
        final ModbusRegister reg;
        final String name;

        ModbusEvent(String name) {
            this.name = name;
            reg = registers.get(name);
        }
    }

    /**
     * Duplicate listeners are ignored.
     */
    public synchronized void addRequestListener(ModbusRequestListener listener) {
        if (null == requestListeners)
            requestListeners = new ArrayList<ModbusRequestListener>();
        if (requestListeners.contains(listener))
            return;
        requestListeners.add(listener);
        if (null == listenerThread) {
        }
    }

    /**
     * Removing a listener that is not present, or calling before any was added, returns without
     * change.
     */
    public void removeRequestListener(ModbusRequestListener listener) {
        if (null == requestListeners)
            return;
        if (!requestListeners.contains(listener))
            return;
        requestListeners.remove(listener);
        requestListeners.trimToSize();
    }

    /**
     * Returns null for a null type and for any type this switch has no case for.
     */
    public static ModbusConnection getConnection(ModbusConnectionType type, String dataportString) {
        if (null != type)
            switch (type) {
                case MODBUS_RTU_SERIAL:
                    return new ModbusRTUSerialConnection(dataportString);
                case MODBUS_TCP:
                    return new ModbusTCPConnection(dataportString);
            }
        return null;
    }
}
