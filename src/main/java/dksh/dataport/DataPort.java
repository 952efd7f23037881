package dksh.dataport;

import dksh.DeviceType;
import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.util.StringTool;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.io.PushbackReader;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import javax.swing.JFrame;

public class DataPort {

	protected static final boolean BYTE_TO_BYTE_LOGGING = false;
	/** Serial handshake signal debouncing time (mSec)*/
	private long dsrDebouncing=100, cdDebouncing=100;

	private DataPortDriver driver;

	private DataPortType type = DataPortType.NULL;

	protected String[] sp;
	protected InetSocketAddress tc;
	protected int ts, us;
	protected final String process;

	protected BufferedOutputStream comdataout;
	protected DataInputStream comdatain;
	protected PushbackInputStream compushis;
	protected PushbackReader compush;

	protected final ArrayList<DataPortListener> listeners = new ArrayList<DataPortListener>();

	private boolean autoFlush = false, reopening = false;

	protected long lastDsrUpTime = -1, lastDsrDownTime = -1;
	protected boolean lastDsrStatus = false;
	protected long lastCDTime = -1, lastCDUpTime = -1, lastCDDownTime = -1;

	/**
	 * Constructor 
	 * 
	 * @param	processName	name of the process attached this DataPort, for debugging log.
	 */
	public DataPort(String processName){
		this.process = processName;
	}

	/**
	 * Constructor 
	 * 
	 * @param	type	type of device attached this DataPort, for debugging log.
	 */
	public DataPort(DeviceType type){
		this.process = type.getTag();
	}

	/**
	 * Open the port.
	 * 
	 * @param	port	information of the port. E.g. <code>SERIAL-3,9600,8,N,1</code>
	 * @throws DataPortException If open port fails or port info syntax error.
	 */
	public void openPort(String port) throws DataPortException{
		// Closes any previous driver first, so reopening the same resource does not conflict with
		// a still-open handle.
		closePort();
		// Everything before the first '-' selects the driver type and is case-insensitive. A
		// string without '-' makes substring throw StringIndexOutOfBoundsException, not
		// DataPortException.
		type = DataPortType.getEnum(port.toLowerCase().substring(0, port.indexOf("-")));
		if(null == this.type){
			this.type = DataPortType.NULL;
			throw new DataPortException(new Exception("data port type not match."));
		}
		switch(this.type){
		case SERIAL:
			try{
				// The fields are port name, baud, data bits, parity and stop bits, as in
				// COM1,9600,8,N,1. Extra fields are accepted and ignored.
				sp = (port.substring(port.indexOf("-")+1)).split(",");
				if(sp.length<5) throw new Exception("Not enough parameters");
				this.type = DataPortType.SERIAL;
			} catch(Exception e){
				this.type = DataPortType.NULL;
				throw new DataPortException(e);
			}
			driver = new SerialPortDriver(this);
			driver.openPort();
			// Serial and UDP flush after every tx call. TCP buffers until flush() is called or
			// autoFlush is turned on.
			autoFlush = true;
			break;
		case TCPCLIENT:
			try{
				port=port.substring(port.indexOf("-")+1);
				if(!port.contains(":")) throw new Exception("syntax error, \":\" not found.");
				// Splitting on ':' means an IPv6 literal is not accepted. An out-of-range port or
				// a bad number throws and becomes DataPortException.
				tc = new InetSocketAddress(port.split(":")[0], Integer.parseInt(port.split(":")[1]));
				this.type = DataPortType.TCPCLIENT;
			} catch (Exception e){
				this.type = DataPortType.NULL;
				throw new DataPortException(e);
			}
			driver = new TcpClientPortDriver(this);
			driver.openPort();
			autoFlush = false;
			break;
		case TCPSERVER:
			try{
				ts=Integer.parseInt(port.substring(port.indexOf("-")+1));
				this.type = DataPortType.TCPSERVER;
			} catch(Exception e){
				this.type = DataPortType.NULL;
				throw new DataPortException(e);
			}
			driver = new TcpServerPortDriver(this);
			driver.openPort();
			autoFlush = false;
			break;
		case UDPSOCKET:
			try{
				us=Integer.parseInt(port.substring(port.indexOf("-")+1));
				this.type = DataPortType.UDPSOCKET;
			} catch(Exception e){
				this.type = DataPortType.NULL;
				throw new DataPortException(e);
			}
			driver = new UDPSocketPortDriver(this);
			driver.openPort();
			autoFlush = true;
			break;
		default:
			break;
		}
		// Listeners registered before open are attached to the new driver here, since the driver
		// is recreated on each open.
		if(listeners.size()>0) driver.enableListener();
	}

	/**
	 * Re-open the port.
	 * 
	 * @throws DataPortException If open port fails or port info syntax error.
	 */
	public void reOpenPort() throws DataPortException{
		try{
			// While reopening, print(Exception) stays silent, so errors from tearing down the old
			// stream are not logged. The flag is cleared on both the success and the failure path.
			reopening=true;
			openPort(getConnectionString());
			reopening=false;
			// Drops bytes received before the reopen so stale data is not taken as a reply.
			clearRx();
			if(listeners.size()>0) driver.enableListener();
		} catch(DataPortException dpe){
			reopening=false;
			throw dpe;
		}
	}

	/**
	 * Close the port.
	 */
	public void closePort(){
		if(null!=driver) driver.closePort();
	}

	/**
	 * @return <code>true</code> if port is closed or not opened.
	 */
	public boolean isClosed(){
		// Treated as closed whenever no valid type or driver exists, including after a failed
		// openPort.
		return (DataPortType.NULL!=type && null!=driver? driver.isClosed():true);
	}

	/**
	 * @return The port information of this DataPort. Ex. Serial <code>9600,8,N,1</code> 
	 */
	public String getPortInfo(){
		switch(type){
		case SERIAL:
			return sp[1]+","+sp[2]+","+sp[3].toUpperCase()+","+sp[4];
		case TCPCLIENT:
		case TCPSOCKET:
			// The stored type becomes TCPSOCKET only if set elsewhere. It is reported like
			// TCPCLIENT, and getConnectionString tags it TCPCLIENT so the result can be passed
			// back to openPort.
			return StringTool.replaceAll(tc.getAddress().getHostName(), "/", "")+":"+tc.getPort();
		case TCPSERVER:
			return driver.getPortInfo();
		case UDPSOCKET:
			return driver.getPortInfo();
		default:
			return null;
		}
	}

	/**
	 * @return The get Port Name of this DataPort. Ex. Serial <code>COM1</code> 
	 */
	public String getPortName(){
		switch(type){
		case SERIAL:
			return sp[0];
		case TCPCLIENT:
		case TCPSOCKET:
			return tc.getHostName();
		case TCPSERVER:
			return ""+ts;
		case UDPSOCKET:
			return ""+us;

		default:
			return null;
		}
	}

	/**
	 * @return Current type of this DataPort.
	 */
	public DataPortType getType(){
		return type;
	}

	/**
	 * @return DataPortDriver
	 */
	public DataPortDriver getDriver(){
		return driver;
	}

	/**
	 * @return Name of the process attached this DataPort.
	 */
	public String getProcess(){
		return this.process;
	}

	/**
	 * @return DataPort information string. e.g.<code>SERIAL-COM1,9600,8,N,1</code>
	 */
	public String getConnectionString(){
		switch(type){
		case SERIAL:
			// This must produce a string that openPort can parse again, because reOpenPort relies
			// on this round trip.
			return type.getTag()+"-"+sp[0]+","+getPortInfo();
		case TCPCLIENT:
			return type.getTag()+"-"+getPortInfo();
		case TCPSERVER:
			return type.getTag()+"-"+driver.getPortInfo();
		case UDPSOCKET:
			return type.getTag()+"-"+driver.getPortInfo();
		case TCPSOCKET:
			return DataPortType.TCPCLIENT.getTag()+"-"+getPortInfo();
		default:
			return "";
		}
	}

	/**
	 * @return Process name followed by {@link #getConnectionString()} 
	 */
	@Override
	public String toString(){
		return process+" : "+getConnectionString();
	}

	/**
	 * Set handshake signal debouncing time.
	 * @param time Debouncing time (mSec).
	 */
	public void setHandShakeDebouncing(long time){
		dsrDebouncing=time;
		cdDebouncing=time;
	}

	/**
	 * Set DSR debouncing time.
	 * @param time Debouncing time (mSec).
	 */
	public void setDsrDebouncing(long time){
		dsrDebouncing=time;
	}
	/**
	 * Set CD debouncing time.
	 * @param time Debouncing time (mSec).
	 */
	public void setCdDebouncing(long time){
		cdDebouncing=time;
	}

	/**
	 * @return DSR debouncing time (mSec).
	 */
	public long getDsrDebouncing(){
		return dsrDebouncing;
	}
	/**
	 * @return CD debouncing time (mSec).
	 */
	public long getCdDebouncing(){
		return cdDebouncing;
	}

	/**
	 * Clear incoming buffer. 
	 */
	public void clearRx(){
		try{
			// Before a port is opened there is no stream, so clearing is a no-op.
			if(null==compushis) return;
			synchronized(compushis){
				// Clears only what has already arrived. Bytes arriving afterwards remain.
				rxData(compushis.available());
			}
		} catch (Exception e){
			print(5, e);
		}
	}

	/**
	 * Clear incoming buffer with given length.
	 * @param	lengthToClear	Length of data been read.
	 */
	public void clearRx(int lengthToClear){
		try{
			if(null==compushis) return;
			synchronized(compushis){
				rxData(lengthToClear);
			}
		} catch (Exception e){
			print(e);
		}
	}

	/**
	 * Read one byte from buffer, as byte type.
	 *  
	 * @return One byte from buffer.
	 */
	public byte rxByte(){
		try{
			synchronized(compushis){
				byte[] data = new byte[1];
				compushis.read(data, 0, 1);
				return data[0];
			}
		} catch (Exception e){
			print(e);
			try{
				for (int i=0; i<listeners.size(); i++) listeners.get(i).notifyCommunicationError();
			} catch(Exception eed){
			}
			// -1 here collides with a received 0xFF byte. Callers should check ready() first.
			return -1;
		}
	}

	/**
	 * Read one byte from buffer, as integer type.
	 *  
	 * @return One byte in integer type from buffer.
	 */
	public int rxData(){
		try{
			synchronized(compushis){
				// The &0xff maps a -1 end-of-stream result to 255, so callers cannot tell end of
				// stream from a received 0xFF byte.
				int rxData = ((compushis.read())&0xff);
				return rxData;
			}
		} catch (Exception e){
			print(e);
			try{
				for (int i=0; i<listeners.size(); i++) listeners.get(i).notifyCommunicationError();
			} catch(Exception eed){
			}
			return -1;
		}
	}

	/**
	 * Read bytes from buffer.
	 * @param	length	Length of the data been received.
	 * @return	byte data from buffer in integer type.
	 */
	public int[] rxData(int length){
		try{
			synchronized(compushis){
				byte[] buffer = new byte[length];
				// The actual count read may be smaller than requested, and the result is sized to
				// it. On end of stream read returns -1, the new int[-1] throws, and the method
				// returns null after notifying listeners.
				length = compushis.read(buffer, 0, length);
				int[] data = new int[length];
				for (int i = 0; i < length; i++) data[i] = (buffer[i]&0xff);
				return data;
			}
		} catch (Exception e){
			print(e);
			try{
				for (int i=0; i<listeners.size(); i++) listeners.get(i).notifyCommunicationError();
			} catch(Exception eed){
			}
			return null;
		}
	}

	/**
	 * Read one byte from buffer as a character.
	 * @return a string.
	 * @see #ready()
	 */
	public String rxChar(){
		return new Character((char)rxData()).toString();

	}

	/**
	 * Read byte from buffer as hex string.
	 * @return a two characters long HEX string of byte data. Return empty
	 * string if any exception.
	 */
	public String rxHexString(){
		try{
			// rxByte is signed, so 0xAB gives "FFFFFFAB" and is cut to "AB". A read failure yields
			// -1, which shows as "FF", the same as a real 0xFF byte.
			String hex = Integer.toHexString(rxByte()).toUpperCase();
			if(hex.length()>2) hex=hex.substring(hex.length()-2);
			while(hex.length()<2) hex="0"+hex;
			return hex;
		} catch (Exception e){
			print(e);
			try{
				for (int i=0; i<listeners.size(); i++) listeners.get(i).notifyCommunicationError();
			} catch(Exception eed){
			}
			return "";
		}
	}

	/**
	 * Read byte from buffer as binary string.
	 * @return a 8 bit long binary string of byte data. Return empty
	 * string if any exception.
	 */
	public String rxBinaryString(){
		try{
			String binary = Integer.toBinaryString(rxByte()&0xff).toUpperCase();
			// The byte is masked to eight bits, so toBinaryString gives at most eight digits. For
			// example 0x80 gives "10000000".
			if(binary.length()>8) binary=binary.substring(0,8);
			while(binary.length()<8) binary="0"+binary;
			return binary;
		} catch (Exception e){
			print(e);
			try{
				for (int i=0; i<listeners.size(); i++) listeners.get(i).notifyCommunicationError();
			} catch(Exception eed){
			}
			return "";
		}
	}

	/**
	 * Read bytes from buffer into a String object. The string will terminated when buffer is blank.
	 * @return a string.
	 * @see #rxHexString()
	 */
	public String rxString(){
		return rxString(false);
	}

	/**
	 * Read bytes from buffer into a String object. The string will terminated as 0x0d 0x0a be received
	 * @return a string.
	 */
	public String rxStringCRLF(){
		return rxString(true);
	}

	public String rxString(boolean lineBreak){
		try{
			ArrayList<Integer> al = new ArrayList<Integer>();
			do{
				int data = rxData();
				// A line ends only when LF directly follows CR. A lone LF is kept as ordinary
				// data.
				if(lineBreak && 0x0a==data && !al.isEmpty() && 0x0d==al.get(al.size()-1)){
					al.add(data);
					break;
				}
				al.add(data);
			} while(length()>0);

			String temp = "";
			for(int i=0; i < al.size(); i++) {
				temp += new Character((char)al.get(i).intValue()).toString();
			}
			// With lineBreak, the last two chars are stripped even when the loop ended only
			// because the buffer emptied before CRLF arrived, so real data can be lost. A result
			// shorter than two chars throws, and the method returns "".
			return (lineBreak? temp.substring(0,temp.length()-2) : temp);
		} catch (Exception e){
			print(e);
			try{
				for (int i=0; i<listeners.size(); i++) listeners.get(i).notifyCommunicationError();
			} catch(Exception eed){
			}
			return "";
		}
	}

	/**
	 * Read string started from the begin of buffer
	 * until carriage return byte (0x0D) encountered.
	 * @return the string until carriage return.
	 */
	public String rxStringCR(){
		return rxString(0x0D);
	}

	/**
	 * Read string started from the begin of buffer
	 * until the given break byte encountered.
	 * @return the string until the break byte.
	 */
	public String rxString(int breakData){
		try{
			ArrayList<Integer> al = new ArrayList<Integer>();
			do{
				int data = rxData();
				// The break byte is consumed but not included in the result.
				if(data==breakData) break;
				al.add(data);
			} while(length()>0);

			String temp = "";
			for(int i=0; i < al.size(); i++) {
				temp += new Character((char)al.get(i).intValue()).toString();
			}
			return temp;
		} catch (Exception e){
			print(e);
			try{
				for (int i=0; i<listeners.size(); i++) listeners.get(i).notifyCommunicationError();
			} catch(Exception eed){
			}
			return "";
		}
	}

	/**
	 * Transmit String object
	 * 
	 * @param	string	String data to be transmitted.
	 * @return	<code>true</code> if transmit succeed.
	 */
	public boolean txString(String string){
		try{
			if(null==comdataout) return false;
			StringReader srt = new StringReader(string);
			// Writes each char's low 8 bits only, so characters above 0xFF are truncated.
			for(int i=0; i<string.length(); i++){
				int data=srt.read();
				comdataout.write(data);
			}
			if(autoFlush)comdataout.flush();
			return true;
		} catch (Exception e){
			print(e);
			return false;
		}
	}

	/**
	 * Transmit a byte of hex number.
	 * 
	 * @param	hexstring	hex string data to be transmitted.
	 * @return	<code>true</code> if transmit succeed.
	 */
	public boolean txHexString(String hexstring){
		// Accepts any hex the Integer parser takes. Only the low 8 bits are written. A malformed
		// string throws NumberFormatException to the caller.
		return txData(Integer.valueOf(hexstring, 16).intValue());
	}

	/**
	 * Transmit a byte of data.
	 * 
	 * @param	data	byte data to be transmitted.
	 * @return	<code>true</code> if transmit succeed.
	 */
	public boolean txData(int data){
		try{
			if(null==comdataout) return false;
			comdataout.write(data);
			if(autoFlush)comdataout.flush();
			return true;

		} catch (Exception e){
			print(e);
			return false;
		}
	}

	/**
	 * Transmit a byte array.
	 * 
	 * @param	data	byte data array to be transmitted.
	 * @return	<code>true</code> if transmit succeed.
	 */
	public boolean txData(byte[] data){
		try{
			if(null==comdataout) return false;
			comdataout.write(data);
			if(autoFlush)comdataout.flush();
			return true;
		} catch (Exception e){
			print(e);
			return false;
		}
	}

	/**
	 * Transmit a integer array.
	 * 
	 * @param	data	integer data array to be transmitted.
	 * @return	<code>true</code> if transmit succeed.
	 */
	public boolean txData(int[] data){
		try{
			if(null==comdataout) return false;
			for (int i=0; i < data.length; i++){
				comdataout.write(data[i]);
			}
			if(autoFlush)comdataout.flush();
			return true;
		} catch (Exception e){
			print(e);
			return false;
		}
	}

	/**
	 * Transmit a integer array, preceded by the 4 address bytes and 2 port bytes of the target.
	 * 
	 * @param	address	target address.
	 * @param	data	integer data array to be transmitted.
	 * @return	<code>true</code> if transmit succeed.
	 */
	public boolean txData(InetSocketAddress address, int[] data){
		try{
			if(null==comdataout) return false;
			// Only four address bytes are written, so an IPv6 address sends a truncated address.
			// Port 502 becomes 0x01 0xF6, high byte first.
			comdataout.write(address.getAddress().getAddress()[0]);
			comdataout.write(address.getAddress().getAddress()[1]);
			comdataout.write(address.getAddress().getAddress()[2]);
			comdataout.write(address.getAddress().getAddress()[3]);
			comdataout.write((address.getPort()&0xff00)/256);
			comdataout.write(address.getPort()&0xff);
			for (int i=0; i < data.length; i++){
				comdataout.write(data[i]);
			}
			if(autoFlush)comdataout.flush();
			return true;
		} catch (Exception e){
			print(e);
			return false;
		}
	}

	/**
	 * Transmit a Enum of ASCII code.
	 * @param	ascii	Enum of ASCII to be transmitted.
	 * @return	<code>true</code> if transmit succeed.
	 * @see ASCII
	 */
	public boolean txData(ASCII ascii){
		return txData(ascii.getValue());
	}

	/**
	 * Calculate XOR of bytes.
	 * @param	data Data to be calculate.
	 * @return	Result of XOR.
	 */
	public static int calcXOR(byte[] data){
		// An empty array gives 0, the same as data whose XOR is 0.
		if(0!=data.length){
			int checksum=data[0];
			for(int i=1;i<data.length;i++) checksum ^= data[i];
			return (checksum & 0xff);
		} else return 0;
	}

	/**
	 * Calculate XOR of bytes.
	 * @param	data Data to be calculate.
	 * @param 	start start position of calculation
	 * @param 	end end position of calculation
	 * @return	Result of XOR.
	 */
	public static int calcXOR(byte[] data, int start, int end){
		if(0!=data.length){
			// end is inclusive. start must lie within the array even when start > end, in which
			// case only data[start] is used. Example: {0x02,0x31,0x03} from 0 to 2 gives 0x30.
			int checksum=data[start];
			for(int i=start+1;i<=end;i++) checksum ^= data[i];
			return (checksum & 0xff);
		} else return 0;
	}

	/**
	 * Calculate XOR of bytes.
	 * @param	data Data to be calculate.
	 * @param 	start start position of calculation
	 * @param 	end end position of calculation
	 * @return	Result of XOR.
	 */
	public static int calcXOR(int[] data, int start, int end){
		if(0!=data.length){
			int checksum=data[start];
			// Each value is masked to a byte before xor, so int entries above 0xFF affect only
			// their low byte.
			checksum&=0xff;
			for(int i=start+1;i<=end;i++){
				int toXor=data[i];
				xor:{
					toXor&=0xff;
					checksum^=toXor;
				}
			}
			return (checksum & 0xff);
		} else return 0;
	}

	/**
	 * Calculate XOR of byte array.
	 * 
	 * @param	data Data to be calculate.
	 * @return	Result of XOR.
	 */
	public static int calcXOR(int[] data){
		if(0!=data.length){
			int checksum=data[0];
			for(int i=1;i<data.length;i++) checksum ^= data[i];
			return (checksum & 0xff);
		} else return 0;
	}

	/**
	 * Convenient method to transmit 0x02.
	 * @return	<code>true</code> if transmit succeed.
	 * @see #txHexString(String)
	 */
	public boolean txSTX(){
		return txHexString("02");
	}

	/**
	 * Convenient method to transmit 0x03.
	 * @return	<code>true</code> if transmit succeed.
	 * @see #txHexString(String)
	 */
	public boolean txETX(){
		return txHexString("03");
	}

	/**
	 * Convenient method to transmit 0x0D.
	 * @return	<code>true</code> if transmit succeed.
	 * @see #txHexString(String)
	 */
	public boolean txCR(){
		return txHexString("0D");
	}

	/**
	 * Convenient method to transmit 0x0A.
	 * @return	<code>true</code> if transmit succeed.
	 * @see #txHexString(String)
	 */
	public boolean txLF(){
		return txHexString("0A");
	}

	/**
	 * @param enable If <code>true</code> flush will be executed after each transmission.
	 */
	public void setAutoFlush(boolean enable){
		autoFlush=enable;
	}

	/**
	 * @return If <code>true</code> flush will be executed after each transmission.
	 */
	public boolean isAutoFlush(){
		return autoFlush;
	}

	/**
	 * Flush transmit buffer. If all data transfer with setAutoFlush(), use after each transmit.
	 * @return	<code>true</code> if operation succeed.
	 */
	public boolean flush(){
		try{
			if(null==comdataout) return false;
			comdataout.flush();
			return true;
		} catch(Exception e){
			print(e);
			return false;
		}
	}

	/**
	 * Set DTR signal.
	 * 
	 * @param	enable	<code>true</code> will pull DTR.
	 * @return  <code>boolean</code> of handshake signal response.
	 */
	public boolean setDTR(boolean enable){
		if (DataPortType.SERIAL == type && null!=driver && driver instanceof SerialPortDriver){
			((SerialPortDriver) driver).setDTR(enable);
			// Yields once so the driver can apply the line before it is read back. The result
			// reflects the driver's stored state, not the remote side.
			Thread.yield();
			return ((SerialPortDriver) driver).isDTR()==enable;
		} else return false;
	}

	/**
	 * @return Status of the DTR signal be set by this application.
	 * @see #setDTR(boolean)
	 */
	public boolean isDTR(){
		if (DataPortType.SERIAL == type && null!=driver && driver instanceof SerialPortDriver)
			return ((SerialPortDriver) driver).isDTR(); else
				return false;
	}

	/**
	 * @return Status of the DSR signal read from outside.
	 */
	public boolean isDSR(){
		if (DataPortType.SERIAL == type && null!=driver && driver instanceof SerialPortDriver)
			return ((SerialPortDriver) driver).isDSR(); else
				return false;
	}

	/**
	 * @return Time of the DSR change to ON.
	 */
	public long lastDSRUpTime(){
		return lastDsrUpTime;
	}

	/**
	 * @return Time of the DSR change to OFF.
	 */
	public long lastDSRDownTime(){
		return lastDsrDownTime;
	}

	/**
	 * Set RTS signal.
	 * 
	 * @param	enable	<code>true</code> will pull RTS.
	 * @return  <code>true</code> if operation succeed.
	 */
	public boolean setRTS(boolean enable){
		if (DataPortType.SERIAL == type && null!=driver && driver instanceof SerialPortDriver){
			((SerialPortDriver) driver).setRTS(enable);
			Thread.yield();
			return ((SerialPortDriver) driver).isRTS()==enable;
		} else return false;
	}

	/**
	 * @return Status of the RTS signal be set by this application.
	 */
	public boolean isRTS(){
		if (DataPortType.SERIAL == type && null!=driver && driver instanceof SerialPortDriver)
			return ((SerialPortDriver) driver).isRTS(); else
				return false;
	}

	/**
	 * @return Status of the CD signal read from outside.
	 */
	public boolean isCD(){
		if (DataPortType.SERIAL == type && null!=driver && driver instanceof SerialPortDriver)
			return ((SerialPortDriver) driver).isCD(); else
				return false;
	}

	/**
	 * @return Time of the CD be changed.
	 */
	public long lastCDTime(){
		return lastCDTime;
	}

	/**
	 * @return Time of the CD change to ON.
	 */
	public long lastCDUpTime(){
		return lastCDUpTime;
	}

	/**
	 * @return Time of the CD change to OFF.
	 */
	public long lastCDDwonTime(){
		return lastCDDownTime;
	}

	/**
	 * Check whether there are any data at the begin of buffer.
	 * This method is called before any <code>rx</code> method
	 * like <code>rxString</code> to <b>guarantee immediate return</b> of those methods.
	 * 
	 * @return <code>boolean</code> of buffer status.
	 */
	public boolean ready(){
		try{
			if(null==compushis) return false;
			synchronized(compushis){
				return compushis.available()>0;
			}
		} catch (Exception e){
			return false;
		}
	}

	/**
	 * Check if contain 0x0D 0x0A in buffer. Will <b>NOT</b> remove data from buffer.
	 * 
	 * @return <code>boolean</code> of buffer status.
	 * @throws IOException 
	 * @see #ready()
	 */
	public boolean lineready() throws IOException{
		// Peeks by draining everything available and pushing it back, so the pushback buffer must
		// be at least as large as the bytes available or unread throws. Holding the compushis lock
		// keeps rx calls from seeing the gap.
		synchronized(compushis){
			if(2<=compushis.available()){
				boolean lineReady=false;
				byte[] chkLine = new byte[compushis.available()];
				compushis.read(chkLine);
				compushis.unread(chkLine);
				for(int i=1; i<chkLine.length; i++){
					if(chkLine[i]==0x0a && chkLine[i-1]==0x0d ){
						lineReady = true; break;
					}
				}
				return lineReady;
			} else return false;
		}
	}

	/**
	 * Check if contain any 0x0D in buffer. Will <b>NOT</b> remove data from buffer.
	 * 
	 * @return <code>boolean</code> of buffer status.
	 * @throws IOException 
	 * @see #ready()
	 */
	public boolean crready() throws IOException{
		synchronized(compushis){
			if(1<=compushis.available()){
				byte[] chkLine = new byte[compushis.available()];
				compushis.read(chkLine);
				compushis.unread(chkLine);
				for(int i=0; i<chkLine.length; i++) if(chkLine[i]==0x0d ) return true;
				return false;
			} else return false;
		}
	}

	/**
	 * Check if contain any 0xff in buffer. Will <b>NOT</b> remove data from buffer.
	 * 
	 * @return <code>boolean</code> of buffer status.
	 * @throws IOException 
	 * @see #ready()
	 */
	public boolean ffready() throws IOException{
		synchronized(compushis){
			if(1<=compushis.available()){
				byte[] chkLine = new byte[compushis.available()];
				compushis.read(chkLine);
				compushis.unread(chkLine);
				for(int i=0; i<chkLine.length; i++) if(chkLine[i]==(byte) 0xff ) return true;
				return false;
			} else return false;
		}
	}

	/**
	 * Check if contain any 0x03 in buffer. Will <b>NOT</b> remove data from buffer.
	 * 
	 * @return <code>boolean</code> of buffer status.
	 * @throws IOException 
	 * @see #ready()
	 */
	public boolean etxready() throws IOException{
		synchronized(compushis){
			if(1<=compushis.available()){
				byte[] chkLine = new byte[compushis.available()];
				compushis.read(chkLine);
				compushis.unread(chkLine);
				for(int i=0; i<chkLine.length; i++) if(chkLine[i]==0x03 ) return true;
				return false;
			} else return false;
		}
	}

	/**
	 * Check if contain any 0x03 in buffer. Will <b>NOT</b> remove data from buffer.
	 * 
	 * @return position of 0x03, -1 if no 0x03 found.
	 * @throws IOException 
	 * @see #etxready()
	 */
	public int etxPosition() throws IOException{
		synchronized(compushis){
			if(1<=compushis.available()){
				byte[] chkLine = new byte[compushis.available()];
				compushis.read(chkLine);
				compushis.unread(chkLine);
				for(int i=0; i<chkLine.length; i++) if(chkLine[i]==0x03 ) return i;
				return -1;
			} else return -1;
		}
	}

	/**
	 * Check if contain any 0xff in buffer. Will <b>NOT</b> remove data from buffer.
	 * 
	 * @return position of 0xff, -1 if no 0xff found.
	 * @throws IOException 
	 * @see #ready()
	 */
	public int ffPosition() throws IOException{
		synchronized(compushis){
			if(1<=compushis.available()){
				byte[] chkLine = new byte[compushis.available()];
				compushis.read(chkLine);
				compushis.unread(chkLine);
				for(int i=0; i<chkLine.length; i++) if(chkLine[i]==(byte) 0xff ) return i;
				return -1;
			} else return -1;
		}
	}

	/**
	 * Check if contain any 0x06 in buffer. Will <b>NOT</b> remove data from buffer.
	 * 
	 * @return position of 0x06, -1 if no 0x06 found.
	 * @throws IOException 
	 * @see #ready()
	 */
	public int ackPosition() throws IOException{
		synchronized(compushis){
			if(1<=compushis.available()){
				byte[] chkLine = new byte[compushis.available()];
				compushis.read(chkLine);
				compushis.unread(chkLine);
				for(int i=0; i<chkLine.length; i++) if(chkLine[i]==0x06 ) return i;
				return -1;
			} else return-1;
		}
	}

	/**
	 * Check if contain any 0x15 in buffer. Will <b>NOT</b> remove data from buffer.
	 * 
	 * @return position of 0x15, -1 if no 0x15 found.
	 * @throws IOException 
	 * @see #ready()
	 */
	public int nakPosition() throws IOException{
		synchronized(compushis){
			if(1<=compushis.available()){
				byte[] chkLine = new byte[compushis.available()];
				compushis.read(chkLine);
				compushis.unread(chkLine);
				for(int i=0; i<chkLine.length; i++) if(chkLine[i]==0x15 ) return i;
				return -1;
			} else return -1;
		}
	}

	/**
	 * @return Length of data ready to read.
	 * @throws IOException 
	 * @see #ready()
	 */
	public int length() throws IOException{
		synchronized(compushis){
			return compushis.available();
		}
	}

	/**
	 * @return <code>false</code> if SocketException during read()
	 */
	boolean testRead(){
		synchronized(compushis){
			try {
				// This blocks until a byte arrives, the stream ends, or a socket timeout occurs. A
				// timeout counts as alive, while end of stream or a socket error counts as dead.
				int data = compushis.read();
				if(-1 == data) return false;
				// The byte is pushed back so the probe consumes no data.
				compushis.unread(data);
				return true;
			} catch (SocketException se) {
				return false;
			} catch (SocketTimeoutException ste) {
				return true;
			} catch (Exception e) {
				return false;
			}
		}
	}

	/**
	 * Preview buffer content in length of given.
	 * Will <b>NOT</b> remove data from buffer.   
	 * 
	 * @param	length	Data length to be preview.
	 * @return	Buffer data 
	 * @throws IOException 
	 */
	public String preview(int length) throws IOException {
		int chkSize = length;
		byte[] chkLine;
		String temp = "";
		synchronized(compushis){
			// A length of 0 means everything currently available. Any other value is the exact
			// array size, and the read may block until data arrives.
			if(0 == length) chkSize = compushis.available();
			chkLine = new byte[chkSize];
			// A single read may return fewer bytes than chkSize. Only the bytes actually read are
			// unread, so the unfilled tail of the array stays zero in the result only.
			int got = compushis.read(chkLine);
			if(got>0) compushis.unread(chkLine, 0, got);
			for(int i=0; i < chkLine.length; i++) {
				temp += new Character((char)chkLine[i]).toString();
			}
		}
		return temp;
	}

	/**
	 * Preview buffer content in length of given. Will <b>NOT</b> remove data from buffer.  
	 * 
	 * @param	length	Data length to be preview.
	 * @return	Buffer data
	 * @throws IOException 
	 */
	public byte[] previewByte(int length) throws IOException {
		int chkSize = length;
		byte[] chkLine;
		synchronized(compushis){
			if(0 == length) chkSize = compushis.available();
			chkLine = new byte[chkSize];
			int got = compushis.read(chkLine);
			if(got>0) compushis.unread(chkLine, 0, got);
		}
		return chkLine;
	}

	/**
	 * Preview buffer content in HEX string in length of given. Will <b>NOT</b> remove data from buffer. 
	 * 
	 * @param	length	Data length to be preview.
	 * @return	Buffer data
	 * @throws IOException 
	 */
	public String previewHex(int length) throws IOException{
		return previewHex(length, false);
	}

	/**
	 * Preview buffer content in HEX string in length of given. Will <b>NOT</b> remove data from buffer. 
	 * 
	 * @param	length	Data length to be preview.
	 * @param	withSpaceSeparate
	 * @return	HEX string.
	 * @throws IOException 
	 */
	public String previewHex(int length, boolean withSpaceSeparate) throws IOException {
		int chkSize = length;
		byte[] chkLine;
		String temp = "";
		synchronized(compushis){
			if(0 == length) chkSize = compushis.available();
			chkLine = new byte[chkSize];
			int got = compushis.read(chkLine);
			if(got>0) compushis.unread(chkLine, 0, got);
			for(int i=0; i < chkLine.length; i++) {
				// toHexString of a negative byte gives eight digits, so only the last two are
				// kept. For example (byte)0xF0 becomes "fffffff0", which is cut to "f0".
				String hexString = Integer.toHexString((chkLine[i]));
				if(hexString.length()>2) hexString = hexString.substring(hexString.length()-2);
				while(hexString.length()<2) hexString="0"+hexString;
				temp += hexString;
				// The i<chkLine.length test is always true, so a space also follows the last byte.
				// For bytes 0x0D 0x0A the result is "0D 0A ".
				if( withSpaceSeparate && i<chkLine.length ) temp += " ";
			}
		}
		return temp.toUpperCase();
	}

	/**
	 * Add a DataPortListner to this DataPort.
	 * @param listener DataPortListner to be added.
	 */
	public void addDataPortListener(DataPortListener listener){
		// Duplicate listeners are ignored. The driver listener is enabled on every add, even if
		// already active.
		if(!listeners.contains(listener)) listeners.add(listener);
		if( null!=driver){
			driver.enableListener();
		}
	}

	/**
	 * Remove a DataPortListner from this DataPort.
	 * @param listener DataPortListner to be removed.
	 */
	public void removeDataPortListener(DataPortListener listener){
		if(listeners.contains(listener)){
			listeners.remove(listener);
			listeners.trimToSize();
		}
	}

	protected void print(int debugLevel, Object message){
		Debug.setLog(DebugItem.DATAPORT, debugLevel, "DataPort", process, message);
	}

	protected void print(Exception e){
		// Exceptions are not logged during reOpenPort. Level-based messages still are.
		if(!reopening) Debug.setLog(DebugItem.DATAPORT, "DataPort", process, e);
	}

	protected void printB2BTx(int data){
		Debug.setLog(DebugItem.DATAPORT, 9, "B2B", "Tx", StringTool.getHexString(data));
	}

	protected void printB2BTx(byte[] data){
		String dataStr = "";
		for(int i=0; i<data.length; i++) dataStr += StringTool.getHexString(data[i])+" ";
		Debug.setLog(DebugItem.DATAPORT, 9, "B2B", "Tx", dataStr);
	}

	protected void printB2BRx(String data){
		Debug.setLog(DebugItem.DATAPORT, 9, "B2B", "Rx Buf", data);
	}

	protected void printB2BClr(String msg){
		Debug.setLog(DebugItem.DATAPORT, 9, "B2B", "Rx Buf", msg);
	}

	/**
	 * Extract serial number from port name.
	 * 
	 * @param portString Serial Port name.
	 * @return Serial Port number.
	 */
	public static int getSerialNumber(String portString){
		try{
			// Any name containing "COM" is parsed after removing every "COM" occurrence. Names
			// that cannot be parsed, or are unrecognised, give 0, which cannot be told apart from
			// port 0.
			if (portString.toUpperCase().contains("COM"))		// WIN
				return Integer.parseInt(portString.toUpperCase().replaceAll("COM", ""));
			if (portString.toUpperCase().contains("/DEV/TTYS"))
				return Integer.parseInt(portString.toUpperCase().replaceAll("/DEV/TTYS", ""));
			if (portString.toUpperCase().contains("/DEV/TTYUSB"))	// Linux
				return Integer.parseInt(portString.toUpperCase().replaceAll("/DEV/TTYUSB", ""));
			return 0;
		} catch( Exception e){
			return 0;
		}
	}

	/**
	 * Get a list of all serial port detected by PC.
	 * 
	 * @return String array of all serial port detected.
	 */
	public static String[] getSerialPortList(){
		return SerialPortDriver.getSerialPortList();
	}

	/**
	 * Serial plug and play check, delegated to the serial port driver.
	 * 
	 * @param frame JFrame used by this tool.
	 * @param askedPortName Serial port name.
	 */
	public static void loopCheckSerialPort(JFrame frame, String askedPortName){
		SerialPortDriver.loopCheckSerialPort(frame, askedPortName);
	}

	/**
	 * @return IP of local address.
	 * @throws SocketException
	 */
	public static String getLocalIP() throws SocketException{
		return TcpServerPortDriver.getLocalIP();
	}

	/**
	 * @return IP List of local address.
	 * @throws SocketException
	 */
	public static String[] getLocalIPList() throws SocketException{
		return TcpServerPortDriver.getLocalIPList();
	}

	/**
	 * Get local address resolved from {@link #getLocalIP()}.
	 * @return local address.
	 * @throws SocketException
	 * @throws UnknownHostException
	 */
	public static InetAddress getLocalHost() throws SocketException, UnknownHostException{
		return InetAddress.getByName(getLocalIP());
	}

	/**
	 * @param withColon
	 * @return List of local LAN interface.
	 * @throws SocketException
	 */
	public static String[] getInterfaceList(boolean withColon) throws SocketException{
		return TcpServerPortDriver.getInterfaceList(withColon);
	}

	/**
	 * @param hardwareAddress
	 * @return MAC address string.
	 */
	public static String getMacAddress(byte[] hardwareAddress){
		return TcpServerPortDriver.getMacAddress(hardwareAddress);
	}

	/**
	 * @param port
	 * @return <code>true</code> if the port useable for access from other device.
	 */
	public static boolean isNetworkPortUseable(int port){
		return TcpServerPortDriver.isNetworkPortUseable(port);
	}

}
