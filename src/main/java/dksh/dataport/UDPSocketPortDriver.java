package dksh.dataport;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.PushbackReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

/**
 * Driver for UDP Communication Port
 * @see DataPort
 * @see DataPortDriver
 */
public class UDPSocketPortDriver implements DataPortDriver
{
	/** The maximum UDP packet size */
	public static final int MAX_PACKET_LENGTH = 65535;
	
	// Reference to DataPort objects
	private final DataPort dataport;

	// Structures for multi-threaded data and exception checking
	protected DataCheckingThread dinThread;
	// Flag for listener enabling/disabling
	protected boolean listenerEn = false;
	// Connection state
	protected boolean connected = false;
	// Connection event fire state
	protected boolean fireConnected = false;
	
	private DatagramSocket server = null;
	// Target Address
	private InetSocketAddress target;
	// Packet buffer communication optimizer
	private int[] lastPacket = null;
	// Packet pointer
	private int lastPointer = 0;

	/**
	 * Create UDP Port Driver for the related DataPort
	 * @param dataport a {@link DataPort} object
	 */
	UDPSocketPortDriver(DataPort dataport)
	{
		this.dataport = dataport;
	}

	@Override
	public void openPort() throws DataPortException
	{
		try
		{
			// Create new UDP socket
			this.server = new DatagramSocket(dataport.us);
			dataport.print(5, "Port Opened : " + dataport.us + " for " + dataport.process);
			// The send buffer is sized to hold one maximum-size datagram.
			server.setSendBufferSize(MAX_PACKET_LENGTH);
			dataport.print(7, "Output Buffer size : " + server.getSendBufferSize());
			// Create output stream; each packet starts with a 6-byte header (4-byte address, 2-byte port)
			dataport.comdataout = new BufferedOutputStream(new OutputStream()
			{
				/** The Byte Buffer */
				byte[] buffer = new byte[0];
				
				/** @see java.io.OutputStream#write(int) */
				@Override
				public synchronized void write(int b)
				{
					// The first byte after a flush or open starts a new packet, so the 6-byte
					// header is laid down before any payload; with no target yet the header stays
					// all zero.
					if(buffer.length==0)
					{
						buffer = new byte[6];
						if(null!=target)
						{
							buffer[0] = target.getAddress().getAddress()[0];
							buffer[1] = target.getAddress().getAddress()[1];
							buffer[2] = target.getAddress().getAddress()[2];
							buffer[3] = target.getAddress().getAddress()[3];
							// High byte of the port, big-endian; e.g. port 5000 (0x1388) gives
							// 0x13 here and 0x88 in the next byte. The port written is
							// dataport.us, not the sender's port.
							buffer[4] = (byte) ((dataport.us & 0xFF00) / 256);
							buffer[5] = (byte) (dataport.us & 0x00FF);
						}
					}
					// Growing by one byte per call copies the whole buffer each time, so building
					// an n-byte packet costs O(n²).
					byte[] newBuffer = new byte[buffer.length+1];
					for(int i=0;i<buffer.length;i++) newBuffer[i] = buffer[i];
					newBuffer[newBuffer.length-1] = (byte) (0xFF & b);
					buffer = newBuffer;
				}
				
				@Override
				public synchronized void flush() throws IOException
				{
					// After open, buffer is empty, so a flush then sends nothing and leaves no
					// header behind.
					if(buffer.length>0)
					{
						// write(byte[]) sees a non-empty buffer and calls flush again, which
						// re-enters this branch; it stops only because buffer is replaced before
						// the nested send returns.
						write(buffer);
						buffer = new byte[6];
						// Prepare packet header
						if(null!=target)
						{
							buffer[0] = target.getAddress().getAddress()[0];
							buffer[1] = target.getAddress().getAddress()[1];
							buffer[2] = target.getAddress().getAddress()[2];
							buffer[3] = target.getAddress().getAddress()[3];
							buffer[4] = (byte) ((dataport.us & 0xFF00) / 256);
							buffer[5] = (byte) (dataport.us & 0x00FF);
						}
					}
				}
				
				/** @see java.io.OutputStream#write(byte[]) */
				@Override
				public synchronized void write(byte[] b) throws IOException
				{
					if(buffer.length>0) flush();
					// Anything shorter than the header is dropped without sending.
					if(b.length<6)
					{
						// The packet is incomplete
						return;
					}
					byte[] addr = new byte[4];
					addr[0] = b[0];
					addr[1] = b[1];
					addr[2] = b[2];
					addr[3] = b[3];
					// Bytes 4 and 5 are read back as an unsigned big-endian port, 0 to 65535.
					int port = (0xFF & b[4]);
					port *= 256;
					port += (0xFF & b[5]);
					InetSocketAddress to = new InetSocketAddress(InetAddress.getByAddress(addr), port);
					// The datagram payload is everything after the 6-byte header.
					server.send(new DatagramPacket(b, 6, b.length-6, to));
				}
				
				/** @see java.io.OutputStream#write(byte[], int, int) */
				@Override
				public synchronized void write(byte[] b, int off, int len) throws IOException
				{
					if(buffer.length>0) flush();
					if(b.length<6)
					{
						// The packet is incomplete
						return;
					}
					byte[] addr = new byte[4];
					addr[0] = b[0];
					addr[1] = b[1];
					addr[2] = b[2];
					addr[3] = b[3];
					int port = (0xFF & b[4]);
					port *= 256;
					port += (0xFF & b[5]);
					InetSocketAddress to = new InetSocketAddress(InetAddress.getByAddress(addr), port);
					// The header is always read from b[0..5] regardless of off, while the payload
					// starts at 6+off.
					server.send(new DatagramPacket(b, 6+off, len-6, to));
				}
			});		
			
			// Create DataInputStream Object
			dataport.comdatain = new DataInputStream(new InputStream()
			{
				/** @see java.io.InputStream#read() */
				@Override
				public int read() throws IOException
				{
					if(null!=lastPacket)
					{
						// Bytes of the current datagram are handed out one at a time; lastPacket
						// goes null once the last one is taken so the next read receives a new
						// datagram.
						int data = lastPacket[lastPointer++];
						if(lastPointer>=lastPacket.length) lastPacket = null;
						return data;
					}
					else try
					{
						DatagramPacket packet = new DatagramPacket(new byte[MAX_PACKET_LENGTH], MAX_PACKET_LENGTH);
						lastPointer = 0;
						// With the 1 ms socket timeout, receive throws SocketTimeoutException when
						// nothing is waiting; it is not a SocketException, so it propagates to the
						// caller.
						server.receive(packet);
						// Assign target to the new Data Sender
						if(null!=target && target.getAddress().equals(packet.getAddress()))
						{
							target = new InetSocketAddress(packet.getAddress(), packet.getPort());
						}
						else
						{
							target = new InetSocketAddress(packet.getAddress(), packet.getPort());
							// Fire the connection event
							fireConnected();
							fireConnected = true;
						}
						int len = packet.getLength();
						// An empty datagram reads as end of stream.
						if(len<=0) return -1;
						lastPacket = new int[len];
						for(int j=0;j<len;j++) lastPacket[j] += (0xFF & packet.getData()[j]);
						int data = 0xFF & packet.getData()[lastPointer++];
						// A one-byte datagram is fully consumed here, so nothing is kept.
						if(len<=1) lastPacket = null;
						return data;
					}
					catch(SocketException se)
					{
						System.out.println(se.getMessage());
						return -1;
					}
				}
				
				/** @see java.io.InputStream#available() */
				@Override
				public int available() throws IOException
				{
					// Only bytes of the datagram already received are counted; datagrams still
					// waiting on the socket are not.
					if(null!=lastPacket) return lastPacket.length - lastPointer;
					else return super.available();
				}
			});
			server.setReceiveBufferSize(MAX_PACKET_LENGTH);
			dataport.print(7, "Input Buffer size : " + server.getReceiveBufferSize());
			// Create PushbackReader Object
			dataport.compush = new PushbackReader(new InputStreamReader(dataport.comdatain), server.getReceiveBufferSize() * 16);
			// Create PushbackInputStream Object
			dataport.compushis = new PushbackInputStream(dataport.comdatain, server.getReceiveBufferSize() * 16);
			
			dataport.print(7, "Set Socket Timeout");
			// The short timeout keeps read() from blocking the checking thread for long.
			server.setSoTimeout(1); // Set Timeout 1ms
			enableListener();
			connected = true;
		}
		catch(Exception e)
		{
			dataport.print(e);
			// Any failure during open releases whatever was already created before the error is
			// rethrown.
			closePort();
			throw new DataPortException(e);
		}
	}

	@Override
	public void closePort()
	{
		dataport.print(7, "Closing IO streams");
		// The output stream is closed first; closing the BufferedOutputStream flushes any pending
		// packet while the socket is still open.
		if(null!=dataport.comdataout)
		{
			try
			{
				// Output stream close instruction
				dataport.comdataout.close();
			}
			catch(Exception e)
			{
				dataport.print(e);
			}
			finally
			{
				dataport.comdataout = null;
			}
		}
		if(null!=dataport.compushis)
		{
			try
			{
				// PushbackInputStream Close Instruction
				dataport.compushis.close();
			}
			catch(Exception e)
			{
				dataport.print(e);
			}
			finally
			{
				dataport.compushis = null;
			}
		}
		if(null!=dataport.compush)
		{
			try
			{
				// PushbackReader Close Instruction
				dataport.compush.close();
			}
			catch(Exception e)
			{
				dataport.print(e);
			}
			finally
			{
				dataport.compush = null;
			}
		}
		if(null!=dataport.comdatain)
		{
			try
			{
				// DataInputStream Close Instruction
				dataport.comdatain.close();
			}
			catch(Exception e)
			{
				dataport.print(e);
			}
			finally
			{
				dataport.comdatain = null;
			}
		}
		if(null!=server)
		{
			dataport.print(5, "Closing Socket "+dataport.us);
			try
			{
				// Close the socket (if exists) -- Connection close
				server.close();
			}
			catch(Exception e)
			{
				dataport.print(e);
			}
			finally
			{
				// Nullify the socket
				server = null;
			}
		}
		// Clearing the flag and closing the socket both end the checking thread's loop; interrupt
		// only wakes it.
		listenerEn = false;
		fireConnected = false;
		target = null;
		if(null!=dinThread) dinThread.interrupt();
	}

	@Override
	public boolean isClosed()
	{
		// A socket that was never opened, or was closed, counts as closed.
		return (null==server || !server.isBound());
	}

	@Override
	public String getPortInfo()
	{
		return ""+dataport.us;
	}

	@Override
	public void enableListener()
	{
		// Check if the listener already enabled or not
		if(!listenerEn)
		{
			// Enable listener flag
			listenerEn = true;
			// Start data checking thread
			dinThread = new DataCheckingThread();
			dinThread.start();
		}
	}
	
	/** Fire data available event to all registered listeners */
	private void fireDataAvailable(InetSocketAddress dataFromThisAddress)
	{
		for(int i=0;i<dataport.listeners.size();i++)
		{
			dataport.listeners.get(i).notifyDataAvailable(dataFromThisAddress);
		}
	}

	/** Fire connected event */
	private void fireConnected()
	{
		dataport.print(8, "Host Connected");
		for(int i=0;i<dataport.listeners.size();i++)
			dataport.listeners.get(i).notifyTcpConnected(null==target ? null : target.getAddress());
	}
	
	/** Fire disconnected event */
	private void fireDisconnected()
	{
		dataport.print(8, "Host Disconnected");
		for(int i=0;i<dataport.listeners.size();i++)
			dataport.listeners.get(i).notifyTcpDisconnected(null==target ? null : target.getAddress());
	}
	
	/** Fire communication error event */
	private void fireCommunicationError()
	{
		dataport.print(8, "Communication Error");
		for(int i=0;i<dataport.listeners.size();i++)
			dataport.listeners.get(i).notifyCommunicationError();
	}
	
	/**
	 * Thread for data receipt and error checking
	 */
	private class DataCheckingThread extends Thread
	{
		/**
		 * Thread for UDP data receipt and error checking
		 */
		public DataCheckingThread()
		{
			super("Data Checking : UDP Port "+server.getLocalPort());
			setPriority(Thread.MIN_PRIORITY);
		}
		
		/** Loop until listener is disabled */
		@Override
		public void run()
		{
			int lastLength = 0;
			// The loop polls without sleeping, so it keeps running while the port is open.
			while(listenerEn && !isClosed())
			{
				try
				{
					if(dataport.testRead())
					{
						// Data available
						if(dataport.length()>lastLength) fireDataAvailable(target);
						lastLength = dataport.length();
					}
				}
				catch(Throwable e)
				{
					dataport.print(4, e.getMessage());
				}
			}
			// Fire the disconnected event
			if(connected)
			{
				connected = false;
				fireDisconnected();
			}
		}
	}
}
