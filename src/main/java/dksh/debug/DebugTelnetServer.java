/*
 * Streams debug messages as plain text to every TCP client connected to a server socket. The
 * constructor opens the socket and starts a monitor thread that accepts clients, greets each with
 * a banner and adds it to the shared client list; it then starts this thread. write queues jobs
 * and wakes the sender once 10 are pending. run waits up to two seconds at a time, formats queued
 * jobs as time-and-message lines and writes them to each client, dropping any client whose write
 * fails. Both loops stop once the server socket is closed.
 */
package dksh.debug;

import dksh.ServicesPortRegister;
import dksh.util.UtilConstants;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;

public class DebugTelnetServer extends Thread implements DebugMessageWriter, DebugFlushableWriter
{

	private final ServerSocket server;
	private static final int WAIT_TIMEOUT = 2000;
	/**
	 * Encoded with the platform default charset, as are the message lines sent in run.
	 */
	private static final byte[] welcome = "                       ======= DKSH Debug Telnet =======                        \r\n".getBytes();

	private final ArrayList<DebugLogJob> logBuffer = new ArrayList<DebugLogJob>();
	private final ArrayList<Socket> clients = new ArrayList<Socket>();
	private File logFile;
	final StringBuffer sbuf = new StringBuffer("");
	Thread monitorThread;


	public DebugTelnetServer() throws Exception
	{
		this(Debug.THREAD_GROUP, "Debug Telnet Server");
	}

	public DebugTelnetServer(final ThreadGroup group, final String threadName) throws Exception
	{
		this(group, threadName, ServicesPortRegister.TELNET.getPort());
	}

	public DebugTelnetServer(final ThreadGroup group, final String threadName, final int telnetPort) throws Exception
	{
		super(group, threadName);

		this.setPriority(Thread.MIN_PRIORITY);

		// The socket is bound before either thread starts, so a port already in use makes the
		// constructor throw and no thread is started.
		this.server = new ServerSocket(telnetPort);
		this.monitorThread = new Thread(Debug.THREAD_GROUP, "Debug Telnet Socket Monitor")
		{
			@Override
			public void run()
			{
				this.setPriority(Thread.MIN_PRIORITY);
				while(!DebugTelnetServer.this.server.isClosed())
				{
					try
					{
						this.yield();
						final Socket client = DebugTelnetServer.this.server.accept();
						synchronized(DebugTelnetServer.this.clients)
						{
							DebugTelnetServer.this.clients.add(client);
							client.getOutputStream().write(welcome);
							// Wakes the sender if messages are already pending, so the new client
							// gets them without waiting for the timeout.
							flush();
						}
					}
					catch(final Exception e)
					{
					}
				}
			}
		};
		this.monitorThread.start();
		this.start();
	}




	@Override
	public void flush()
	{
		synchronized(this.logBuffer)
		{
			if(this.logBuffer.size() > 0)
			{
				this.logBuffer.notifyAll();
			}
		}
	}



	@Override
	public void write(final DebugLogJob job)
	{
		// if message empty, just ignore it
		if("".equals(job.logMessage))
		{
			return;
		}

		// No level or log-name filter applies here, so every non-empty job that reaches this
		// writer is queued.
		try
		{
			synchronized(this.logBuffer)
			{
				this.logBuffer.add(job);
				if(this.logBuffer.size() >= 10)
				{
					this.logBuffer.notifyAll();
				}
				else
				{
					this.setName("Debug Telnet Server - " + Integer.toString(this.logBuffer.size()));
					return;
				}
			}
		}
		catch(final Exception e)
		{
			Debug.writeException(new Date(), e);
		}
	}




	@Override
	public void run()
	{
		while(!this.server.isClosed())
		{
			try
			{
				DebugLogJob job;
				byte[] buf;
				/** get messages */
				synchronized(this.logBuffer)
				{
					// if no messages, wait..
					if(this.logBuffer.size() == 0)
					{
						this.setName("Debug Telnet Server - " + Integer.toString(this.logBuffer.size()));
						this.monitorThread.setName("Debug Telnet Socket Monitor - " + Integer.toString(this.clients.size()));
						try
						{
							this.logBuffer.wait(WAIT_TIMEOUT);
						}
						catch(final InterruptedException e)
						{
						}
					}
					this.setName("Debug Telnet Server - " + Integer.toString(this.logBuffer.size()));
					this.monitorThread.setName("Debug Telnet Socket Monitor - " + Integer.toString(this.clients.size()));

					// With no client connected, the queued jobs are discarded rather than kept for
					// later connections.
					if(this.clients.size() > 0)
					{
						/** collect messages for the clients */
						while(this.logBuffer.size() > 0)
						{
							job = this.logBuffer.remove(0);
							this.sbuf.append(UtilConstants.LOG_DATE_FORMAT.format(job.logTime) + " - " + job.logMessage + "\r\n");
						}
					}
					else
					{
						/** no clients to receive them, drop pending messages */
						this.logBuffer.clear();
					}
				}

				/** send messages to the clients */
				// clear reference
				job = null;

				if(this.sbuf.length() > 0)
				{
					// The text is copied out and the buffer cleared before sending, so a client
					// whose write fails misses this batch and is then removed.
					buf = this.sbuf.toString().getBytes();

					// clear memory
					this.sbuf.delete(0, this.sbuf.length());

					synchronized(this.clients)
					{
						// Walks the list backwards, so removing a failed client does not shift the
						// index of clients still to be visited.
						for(int i = this.clients.size() - 1; i >= 0; i--)
						{
							try
							{
								this.clients.get(i).getOutputStream().write(buf);
								this.yield();
							}
							catch(final Exception e)
							{
								try
								{
									this.clients.get(i).close();
								}
								catch(final Exception e1)
								{
								}
								this.clients.remove(i);
							}
						}
					}
				}
			}
			catch(final Throwable t)
			{
				try
				{
					sleep(WAIT_TIMEOUT);
				}
				catch(final InterruptedException e)
				{
				}
			}

			this.yield();
		}
	}





}
