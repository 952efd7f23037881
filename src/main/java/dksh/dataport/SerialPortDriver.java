/*
 * Drives a javax.comm serial port on behalf of a DataPort. openPort reads the settings in
 * dataport.sp, opens and configures the port, and installs the buffered and pushback streams that
 * DataPort reads and writes; closePort tears them down again. The open state follows the
 * javax.comm ownership callbacks rather than the return of open. After enableListener, serial
 * events fan out to dataport.listeners: data-available and parity errors at once, carrier detect
 * as timestamps, and DSR changes through a debounce thread that reports them as connect or
 * disconnect. Static helpers list the serial ports and run a loopback check dialog.
 */
package dksh.dataport;

import dksh.guitool.BorderTool;
import dksh.util.StringTool;
import dksh.util.VM;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.PushbackReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.TooManyListenersException;

import javax.comm.CommPortIdentifier;
import javax.comm.CommPortOwnershipListener;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

public class SerialPortDriver implements SerialPortEventListener,CommPortOwnershipListener,DataPortDriver{
	
	private final DataPort dataport ;
	/**
	 * True only while this driver is registered as the port's event listener, so closePort knows
	 * whether to unregister.
	 */
	private boolean listenerEn = false ;
	private CommPortIdentifier portID;
	private SerialPort port ;
	/**
	 * Set true only by ownershipChange on PORT_OWNED, so isClosed reflects the ownership
	 * notification, not whether open returned.
	 */
	private boolean portOpened = false ;
	
	/**
	 * Defaults until openPort parses dataport.sp; br is also updated by a successful
	 * changeBaudRate.
	 */
	private int br = 9600 ;
	private int db = port.DATABITS_8 ;
	private int sb = port.STOPBITS_1 ;
	private int pc = port.PARITY_NONE ;
	
	private DsrDebouncingThread dsrCountingThread ;
	/**
	 * Last DSR level reported to listeners by the debounce thread.
	 */
	private boolean lastDsr = false ;
	/**
	 * Latest raw DSR level seen in serialEvent; the debounce thread compares it with lastDsr.
	 */
	private boolean presentDSR = false ;
	
	SerialPortDriver(DataPort dataport){
		this.dataport = dataport ;
	}
	
	/**
	 * Uses sp[0] as the port name, sp[1] as the baud rate, sp[2] as data bits, sp[3] as parity,
	 * sp[4] as stop bits and any later entries as options. Any failure closes what was opened,
	 * drops the ownership listener and is rethrown wrapped in DataPortException.
	 */
	public void openPort() throws DataPortException{
		try {
			dataport.print(5, "Opening Port : " + dataport.sp[0] + " for " + dataport.process);
			portID = CommPortIdentifier.getPortIdentifier(dataport.sp[0]);
			portID.addPortOwnershipListener(this);
			// Waits up to 1000 ms for the port, registering the DataPort's process name as owner.
			port = portID.open(dataport.getProcess(), 1000);
			
			// Set Timeout
			dataport.print(7, "Disable Receive Timeout/Framing/Threshold");
			// Reads block for at most 10 ms before returning with what is available.
			port.enableReceiveTimeout(10);
			port.disableReceiveFraming();
			port.disableReceiveThreshold();
			
			//Flow Control
			try{
				dataport.print(7, "Setup Flow Control...");
				port.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
			}
			catch(Exception e){
			}
			
			//Stream
			dataport.print(7, "Connect IO Streams");
			dataport.print(7, "Output Buffer size : "+port.getOutputBufferSize());
			dataport.comdataout = new BufferedOutputStream(port.getOutputStream());
			dataport.comdatain = new DataInputStream(port.getInputStream());
			// Options start at index 5; for example "buffer:4096" sets a 4096-byte input buffer,
			// and a value that fails to parse is only logged.
			if(dataport.sp.length > 5){
				for(int i = 5;i<dataport.sp.length;i++){
					if(dataport.sp[i].startsWith("buffer:")){
						try{
							port.setInputBufferSize(Integer.parseInt(dataport.sp[i].substring(dataport.sp[i].indexOf("buffer:") + "buffer:".length())));
						}
						catch(Exception e){
							dataport.print(e);
						}
					}
				}
			}
			dataport.print(7, "Input Buffer size : "+port.getInputBufferSize());
			// The pushback capacity equals the input buffer size, so a full buffer's worth of data
			// can be unread.
			dataport.compush = new PushbackReader(new InputStreamReader(dataport.comdatain), port.getInputBufferSize());
			dataport.compushis = new PushbackInputStream(dataport.comdatain, port.getInputBufferSize());
			
			//Parameters
			br = Integer.parseInt(dataport.sp[1]);
			// An unrecognised data bits value falls back to 8, an unrecognised stop bits value to
			// 1 and an unrecognised parity letter to none.
			if("5".equals(dataport.sp[2])) db = port.DATABITS_5 ;
			else if("6".equals(dataport.sp[2])) db = port.DATABITS_6 ;
			else if("7".equals(dataport.sp[2])) db = port.DATABITS_7 ;
			else db = port.DATABITS_8 ;
			if("1.5".equals(dataport.sp[4])) sb = port.STOPBITS_1_5 ;
			else if("2".equals(dataport.sp[4])) sb = port.STOPBITS_2 ;
			else sb = port.STOPBITS_1 ;
			// Only the first letter of the parity field counts, case-insensitively, so "Even" and
			// "e" both select even parity; an empty field throws and ends up in the generic
			// handler below.
			if("e".equals(dataport.sp[3].toLowerCase().substring(0, 1))) pc = port.PARITY_EVEN ;
			else if("o".equals(dataport.sp[3].toLowerCase().substring(0, 1))) pc = port.PARITY_ODD ;
			else if("s".equals(dataport.sp[3].toLowerCase().substring(0, 1))) pc = port.PARITY_SPACE ;
			else if("m".equals(dataport.sp[3].toLowerCase().substring(0, 1))) pc = port.PARITY_MARK ;
			else pc = port.PARITY_NONE ;
			int retryCount = 0 ;
			// javax.comm may not apply the parameters at once, so this keeps setting and
			// re-reading them until all four match; failures are ignored until the count passes
			// 10000, and only then is the failure or a remaining mismatch thrown.
			while(port.getBaudRate() != br 
					|| port.getDataBits() != db
					|| port.getParity() != pc 
					|| port.getStopBits() != sb) {
				try{
					port.setSerialPortParams(br, db, sb, pc);
					if(retryCount>10000) throw new UnsupportedCommOperationException("Serial parameters not applied");
				}
				catch(Exception e){
					if(retryCount>10000) throw e ;
				}
				retryCount++;
				Thread.yield();
			}
			dataport.print(7, "Serial Parameter : "+port.getBaudRate()+"bps,"+port.getDataBits()+","+port.getParity()+","+port.getStopBits());
			dataport.print(7, "Parameter Retry : "+retryCount);
			
		} 
		catch (NoSuchPortException nspe) {
			dataport.print(nspe);
			closePort();
			try{portID.removePortOwnershipListener(this);}
			catch(Exception e){}
			throw new DataPortException(nspe);
		} 
		catch (PortInUseException piue) {
			dataport.print(piue);
			closePort();
			try{portID.removePortOwnershipListener(this);}
			catch(Exception e){}
			throw new DataPortException(piue);
		} 
		catch (UnsupportedCommOperationException ucoe) {
			dataport.print(ucoe);
			closePort();
			try{portID.removePortOwnershipListener(this);}
			catch(Exception e){}
			throw new DataPortException(ucoe);
		} 
		catch (IOException ioe) {
			dataport.print(ioe);
			closePort();
			try{portID.removePortOwnershipListener(this);}
			catch(Exception e){}
			throw new DataPortException(ioe);
		} 
		catch(Exception e) {
			dataport.print(e);
			closePort();
			try{portID.removePortOwnershipListener(this);}
			catch(Exception e1){}
			throw new DataPortException(e);
		}
	}
	
	/**
	 * Keeps data bits, stop bits and parity as they are. Returns true when the port was already at
	 * the requested rate or a set succeeded; for example, calling it with 9600 on a port already
	 * at 9600 skips the loop and returns true.
	 */
	public boolean changeBaudRate(int newBaudRate) {
		int retryCount = 0 ;
		boolean switched = port.getBaudRate() == newBaudRate ;
		while(port.getBaudRate() != newBaudRate) {
			try{
				port.setSerialPortParams(newBaudRate, port.getDataBits(), port.getStopBits(), port.getParity());
				switched = true ;
			}
			catch(Exception e){
				// Gives up after more than 10000 attempts and leaves the port at its old
				// rate; br is only updated on success.
				if(retryCount>10000) return false ;
			}
			retryCount++;
			if(retryCount>10000) return false ;
			Thread.yield();
		}
		br = newBaudRate ;
		return switched;
	}
	
	public int getBaudRate() {
		return port.getBaudRate();
	}
	
	/**
	 * Does nothing unless ownershipChange has marked the port owned.
	 */
	public void closePort(){
		if(isClosed()) return ;
		dataport.print(5, "Closing Port : " + portID.getName());
		// Events are switched off before close so no callback arrives during teardown.
		if(listenerEn){
			port.removeEventListener();
			port.notifyOnDataAvailable(false);
			port.notifyOnParityError(false);
			port.notifyOnDSR(false);
			port.notifyOnCarrierDetect(false);
			listenerEn = false ;
		}
		port.close();
		// The listener may already have been removed by ownershipChange on PORT_UNOWNED, so a
		// failure here is ignored.
		try{portID.removePortOwnershipListener(this);}
		catch(Exception e){}
		dataport.print(7, "Closing IO Streams");
		// Each stream is closed and its DataPort field nulled, so later use cannot reach a closed
		// stream and the next openPort installs fresh ones.
		if(null != dataport.comdataout){try{dataport.comdataout.close();}catch(Exception  e){} dataport.comdataout=null;}
		if(null != dataport.compushis){try{dataport.compushis.close();}catch(Exception  e){} dataport.compushis=null;}
		if(null != dataport.compush){try{dataport.compush.close();}catch(Exception  e){} dataport.compush=null;}
		if(null != dataport.comdatain){try{dataport.comdatain.close();}catch(Exception  e){} dataport.comdatain=null;}
		portOpened = false ;
	}
	
	public String getPortInfo(){
		return portID.getName();
	}
	
	public boolean isClosed(){
		return !portOpened ;
	}
	
	/**
	 * These line-state accessors report false, or do nothing, instead of throwing when the port is
	 * not open.
	 */
	public boolean isDSR(){
		try{return (port.isDSR());}
		catch(Exception e){return false;}
	}
	
	public boolean isDTR(){
		try{return (port.isDTR());}
		catch(Exception e){return false;}
	}
	
	public void setDTR(boolean dtr){
		try{port.setDTR(dtr);}
		catch(Exception e){}
	}
	
	public boolean isRTS(){
		try{return (port.isRTS());}
		catch(Exception e){return false;}
	}
	
	public boolean isCD(){
		try{return (port.isCD());}
		catch(Exception e){return false;}
	}
	
	public void setRTS(boolean rts){
		try{port.setRTS(rts);}
		catch(Exception e){}
	}
	
	/**
	 * Returns the names of serial-type ports only, sorted; the array is empty when none are found.
	 */
	static String[] getSerialPortList(){
		ArrayList<String> serialList = new ArrayList<String>();
		CommPortIdentifier checkElement ;
		int portType ;
		Enumeration en = CommPortIdentifier.getPortIdentifiers() ;
		while(en.hasMoreElements()){
			checkElement = (CommPortIdentifier) en.nextElement();		  
		  	portType = checkElement.getPortType() ;
		  	if(portType == CommPortIdentifier.PORT_SERIAL){
		  		serialList.add(checkElement.getName()) ;
		  	}
		}
		Collections.sort(serialList);
		String[] serialListArray = new String[serialList.size()] ;
		serialList.toArray(serialListArray);
		return serialListArray ;
	}
	
	/**
	 * The dialog is not modal and starts its check at once through the panel's SwingWorker.
	 */
	static void loopCheckSerialPort(JFrame frame,String port){
		JDialog dialog = new JDialog(frame,"Serial Port Loop Check") ;
		JPanel lcPanel = new LoopCheckPanel(dialog, frame, port) ;
		dialog.add(lcPanel);
		((JPanel)dialog.getContentPane()).setBorder(new EmptyBorder(10,20,10,20));
		// Closing is blocked while the check runs; LoopCheckTask.done switches to
		// DISPOSE_ON_CLOSE.
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.setResizable(false);
		dialog.pack();
		dialog.setLocationRelativeTo(frame);
		dialog.setVisible(true);
	}
	
	static class LoopCheckPanel extends JPanel implements PropertyChangeListener{
		
		final JProgressBar checkByte ;
		final JProgressBar checkBaud ;
		final JTextArea text ;
		final LoopCheckTask task ;
		final DataPort port = new DataPort("LoopBackCheck");
		final JDialog dialog ;
		final JFrame frame ;
		final String portString ;
		/**
		 * One check per entry; checkBaud's maximum is this length, so it advances one step per
		 * rate.
		 */
		final int[] baudRate = new int[]{75,150,300,600,1200,2400,4800,9600,19200,38400,57600,115200,128000} ;
		int baudPointer = 0 ;
		boolean failed = false ;
		
		public LoopCheckPanel(JDialog dialog,JFrame frame,String portString){
			super(new BorderLayout(5,5));
			this.dialog = dialog ;
			this.frame = frame ;
			this.portString = portString ;
			checkByte = new JProgressBar(0, 100);
			checkByte.setValue(0);
			checkByte.setStringPainted(true);
			checkByte.setBorder(new EmptyBorder(0,0,0,0));
			checkBaud = new JProgressBar(0, baudRate.length);
			checkBaud.setValue(0);
			checkBaud.setStringPainted(true);
			// Moves the caret after each append so the scroll pane follows the newest line.
			text = new JTextArea(){
				public void append(String str){
					super.append(str);
					try{setCaretPosition(getCaretPosition()+str.length());}
					catch(Exception e){}
				}
			};
			text.setEditable(false);
			JPanel barPanel = new JPanel(new GridLayout(2,1,5,5));
			barPanel.add(checkByte);
			barPanel.add(checkBaud);
			add(barPanel,BorderLayout.NORTH);
			add(BorderTool.addTitledBorderFixed(new JScrollPane(text,JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,JScrollPane.HORIZONTAL_SCROLLBAR_NEVER),"Progress",400,200),BorderLayout.CENTER);
			task = new LoopCheckTask();
			task.addPropertyChangeListener(this);
			task.execute();
		}
		
		/**
		 * Mirrors the worker's progress, 0 to 100, onto the per-rate byte bar.
		 */
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			if ("progress" == evt.getPropertyName()) {
                int progress = (Integer) evt.getNewValue();
                checkByte.setValue(progress);
            } 
			
		}
		
		/**
		 * Expects the port's TX wired back to RX: each rate sends bytes 0 to 255 and compares what
		 * comes back.
		 */
		class LoopCheckTask extends SwingWorker<Void, Void>{

			@Override
			public Void doInBackground() {
				try{
					for(int b=0;b<baudRate.length;b++){
						setProgress(0);
						text.append("Baud Rate : "+baudRate[b]+"... ");
						// Opens at 8 data bits, no parity and 1 stop bit, and clears leftovers
						// from the previous rate.
						port.openPort("serial-"+portString+","+baudRate[b]+",8,N,1");
						port.clearRx();
						String sent = "" ;
						for(int i=0;i<256;i++){
							// Clamped so 100 is only shown after the result is judged; for i = 255
							// it is 25500/256 = 99.
							int progress = i*100/256;
							if(progress>99) progress=99;
							setProgress(progress);
							port.txData(i) ;
							// Builds the expected hex text, two digits per byte, "00" to "FF", 512
							// characters in all.
							sent += StringTool.adjustLength(Integer.toHexString(i).toUpperCase(), 2, 0, "0");
							Thread.sleep(1);
						}
						// Polls until 256 bytes arrive, giving up after 10 polls in a row with no
						// growth.
						int retry = 0 ;
						while(port.length()<256){
							int lastLength = port.length();
							// At 9600 baud the poll interval is 1 ms and at 75 baud 160 ms; at
							// 19200 and above the division gives 0, raised to 1.
							long sleep = 12000/baudRate[b];
							if(sleep<=0) sleep = 1 ;
							Thread.sleep(sleep);
							if(lastLength<port.length()){
								retry = 0 ;
							}
							else{
								retry++ ;
								if(retry>=10) break ;
							}
						}
						// A 512-character preview means 256 bytes came back, which must match sent
						// exactly; otherwise the length decides between trash, nothing and missing
						// data.
						String rece = port.previewHex(0);
						if(rece.length() == 512){
							if(!sent.equals(rece)){
								failed = true ;
								text.append(" Invalid data received\r\n");
							}
							else{
								text.append(" OK!\r\n");
							}
						}
						else if(port.length()>512){
							failed = true ;
							text.append(" Trash data received\r\n");
						}
						else if(port.length() ==0){
							failed = true ;
							text.append(" No data received\r\n");
						}
						else{
							failed = true ;
							text.append(" Data missed\r\n");
						}
						checkBaud.setValue(b+1);
						setProgress(100);
						port.closePort();
					}
					// Waits until the ownership callback has marked the port closed before the
					// worker ends.
					port.closePort();
					if(failed)
						text.append("Loop Check finished with error !!");
					else
						text.append("Loop Check finished without error :]");
					while(!port.isClosed()){
						Thread.sleep(50);
					}
				}
				catch(Exception e){
					failed=true ;
					JOptionPane.showMessageDialog(frame, e.getMessage(), "Loop Check", JOptionPane.ERROR_MESSAGE);
					dialog.setVisible(false);
					dialog.dispose(); ;
				}
				port.closePort();
				return null ;
			}
			
			@Override
	        public void done() {
				dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	        }
		}
	}
	
	/**
	 * Registers for data, parity error, DSR and carrier detect events. On
	 * TooManyListenersException only a log line is written and listenerEn stays false.
	 */
	public void enableListener(){
		if(listenerEn==false){
			try {
				dataport.print(7, "Enable Listener");
				port.addEventListener(this) ;
				port.notifyOnDataAvailable(true);
		        port.notifyOnParityError(true);
		        port.notifyOnDSR(true);
		        port.notifyOnCarrierDetect(true);
		        listenerEn = true ;
		        // The debounce thread is started once and reused after the port is reopened.
		        if(null==dsrCountingThread){
					dsrCountingThread = new DsrDebouncingThread();
					dsrCountingThread.start();
				}
			} 
			catch (TooManyListenersException tmle) {
				dataport.print(7, "Too many listener on the serial port : "+tmle.getMessage());
			}
		}
	}
	
	/**
	 * PORT_OWNED and PORT_UNOWNED drive portOpened; a request from another process is only logged
	 * and the port is kept.
	 */
	public void ownershipChange(int type) {
		if(CommPortOwnershipListener.PORT_OWNED==type){
			portOpened = true ;
			dataport.print(7, portID.getName()+" Owned");
		}
		else if(CommPortOwnershipListener.PORT_UNOWNED==type){
			portOpened = false ;
			dataport.print(7, portID.getName()+" Losted");
			portID.removePortOwnershipListener(this);
		}
		else if(CommPortOwnershipListener.PORT_OWNERSHIP_REQUESTED==type){
			dataport.print(7, portID.getName()+" Requested by other process");
		}
	}
	
	/**
	 * Listener exceptions are caught outside the loops, so one failing listener stops notification
	 * of those after it.
	 */
	public void serialEvent(SerialPortEvent spe) {
		if(SerialPortEvent.DATA_AVAILABLE == spe.getEventType()){
			try{
				for(DataPortListener listener:dataport.listeners){
					listener.notifyDataAvailable(null);
				}
			}
			catch(Exception e){
			}
		}
		else if(SerialPortEvent.PE==spe.getEventType()){
			try{
				for(int i=0;i<dataport.listeners.size();i++){
					dataport.listeners.get(i).notifyCommunicationError();
				}
			}
			catch(Exception e){
			}
		}
		else if(SerialPortEvent.CD==spe.getEventType()){
			// lastCDTime records every carrier change, the other field only the direction.
			dataport.lastCDTime = VM.upMillis();
			if(port.isCD()){
				dataport.lastCDUpTime = VM.upMillis();
			}
			else{
				dataport.lastCDDownTime = VM.upMillis() ;
			}

		}
		else if(SerialPortEvent.DSR==spe.getEventType()){
			presentDSR = port.isDSR() ;
			// Only a real level change against dataport.lastDsrStatus goes on to the debounce
			// thread.
			if(presentDSR == dataport.lastDsrStatus) return ;
			dataport.lastDsrStatus = presentDSR ;
			// Wakes the debounce thread from its sleep so it re-checks presentDSR at once.
			dsrCountingThread.interrupt();
		}
		
	}
	
	/**
	 * Reports a DSR level only once it has held for dataport.getDsrDebouncing() ms. For example,
	 * DSR rises and the thread sleeps; DSR drops back within the window, the interrupt ends the
	 * sleep, and the next pass finds lastDsr equal to presentDSR, so nothing is reported.
	 */
	class DsrDebouncingThread extends Thread{
		
		DsrDebouncingThread(){
			super("DSR Debounce");
			setPriority(Thread.MIN_PRIORITY);
		}
		
		public void run(){
			while(true){
				try{
					if(lastDsr != presentDSR){
						setName("DSR Debouncing : "+lastDsr+"->"+presentDSR);
						// With a debounce of 0 or less the change is reported immediately.
						if(dataport.getDsrDebouncing()>0) sleep(dataport.getDsrDebouncing());
						// presentDSR is read after the sleep, so the level reported is the one
						// current once the window ends.
						if(presentDSR){
							lastDsr = presentDSR ;
							dataport.lastDsrUpTime = VM.upMillis();
							setName("DSR Debounced : "+lastDsr);
							try{
								for(int i=0;i<dataport.listeners.size();i++){
									dataport.listeners.get(i).notifyTcpConnected(null);
								}
							}
							catch(Exception e){
							}
						}
						else{
							lastDsr = presentDSR ;
							dataport.lastDsrDownTime = VM.upMillis() ;
							setName("DSR Debounced : "+lastDsr);
							try{
								for(int i=0;i<dataport.listeners.size();i++){
									dataport.listeners.get(i).notifyTcpDisconnected(null);
								}
							}
							catch(Exception e){
							}
						}
					}
					else{
						// Idle until a DSR change interrupts the sleep
						sleep(10000);
					}
				}
				catch(Exception e){
				}
				// The name carries the in-progress transition and is reset after every pass,
				// including one cut short by an interrupt.
				setName("DSR Debounce");
			}
		}
	}

}
