/*
 * Variant of the client driver for a socket that is already set: openPort does not connect but
 * only wires the inherited socket's streams into the port and starts the inherited listener, with
 * a 1000 ms read timeout instead of 10 ms.
 */
package dksh.dataport;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.PushbackReader;
import java.net.ConnectException;
import java.net.UnknownHostException;

public class TcpSocketDriver extends TcpClientPortDriver implements DataPortDriver {

    public TcpSocketDriver(final DataPort dataport) {
        super(dataport);
    }

    @Override
    public void openPort() throws DataPortException {
        // Expects socket to be already connected; with a null socket the first buffer-size call
        // throws and the generic branch closes the port.
        try {
            dataport.print(5, "Port Opened : " + dataport.tc.getAddress().getHostAddress() + ":" + dataport.tc.getPort() + " for " + dataport.process);
            dataport.print(7, "Connect IO Streams");
            dataport.print(7, "Output Buffer size : " + socket.getSendBufferSize());
            dataport.comdataout = new BufferedOutputStream(socket.getOutputStream());
            dataport.comdatain = new DataInputStream(socket.getInputStream());
            dataport.print(7, "Input Buffer size : " + socket.getReceiveBufferSize());
            dataport.compush = new PushbackReader(new InputStreamReader(dataport.comdatain), socket.getReceiveBufferSize() * 16);
            dataport.compushis = new PushbackInputStream(dataport.comdatain, socket.getReceiveBufferSize() * 16);
            dataport.print(7, "Set Socket Timeout");
            socket.setSoTimeout(1000);
            // connected is never set here, so the inherited checking thread ends without a
            // disconnect notification.
            this.enableListener();
        } catch (UnknownHostException uhe) {
            dataport.print(uhe);
            closePort();
            throw new DataPortException(uhe);
        } catch (ConnectException ce) {
            // A refused connection is not printed
            closePort();
            throw new DataPortException(ce);
        } catch (Exception e) {
            dataport.print(e);
            closePort();
            throw new DataPortException(e);
        }
    }

}
