package dksh.dataport;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Callbacks from a port to its owner; TCP events carry the client address, while serial read
 * failures carry none.
 */
public interface DataPortListener
{
    /**
     * the dataport is connected to a client
     *
     * @param inetAddress the client address
     */
    void notifyTcpConnected(final InetAddress inetAddress);

    /**
     * the dataport is disconnected from the client
     *
     * @param inetAddress the ip address of the client
     */
    void notifyTcpDisconnected(final InetAddress inetAddress);

    /**
     * a TCP connection has some data to send
     *
     * @param address contains the address and the port
     */
    void notifyDataAvailable(final InetSocketAddress address);

    /**
     * a communication error occurred while reading the
     * .. serial dataport
     */
    void notifyCommunicationError();
}
