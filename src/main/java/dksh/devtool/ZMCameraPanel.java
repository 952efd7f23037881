/*
 * Swing panel that drives cameras and LEDs over one data port through a ZM protocol object: it
 * scans IDs, reassigns camera IDs, sets LED colour, and fetches, shows and optionally saves JPEG
 * snapshots. Each command is sent from the thread stored in the shared field thread, which then
 * sleeps for a fixed time. The listener callbacks interrupt that thread when a reply arrives, so
 * an InterruptedException means a reply came and a sleep that runs out means silence. Snapshot
 * data flows from imageSizeReported and imageDataReceived into a ZMImageBuffer; missing packets
 * are requested again before the bytes are decoded into a ZMImage. Loop mode re-runs capture from
 * a timer thread after each interval.
 */
package dksh.devtool;

import dksh.dataport.DataPort;
import dksh.dataport.DataPortException;
import dksh.dataport.SerialPortDriver;
import dksh.dataport.protocol.zm.ZMAdvancedListener;
import dksh.dataport.protocol.zm.ZMAdvancedProtocol;
import dksh.dataport.protocol.zm.ZMCommand;
import dksh.dataport.protocol.zm.ZMMessage;
import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.guitool.BorderTool;
import dksh.guitool.ChangeCursor;
import dksh.guitool.JIntegerChooser;
import dksh.image.ImageProcessor;
import dksh.util.StringTool;
import dksh.util.UtilConstants;
import dksh.util.Watches;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/** Configuration & Test Panel for ZM Camera */
public class ZMCameraPanel extends JPanel implements ActionListener, ZMAdvancedListener{

	/**
	 * Opened in the constructor from the string passed in; its name becomes part of the capture
	 * folder, and its driver supplies the baud rate shown in the log.
	 */
	final DataPort port;
	/**
	 * Thread waiting for a reply; callbacks interrupt it only when non-null. It is set before each
	 * send and cleared afterwards so later replies interrupt nothing.
	 */
	Thread thread;
	/**
	 * Loop-mode timer thread; unticking Loop interrupts it so it wakes early.
	 */
	Thread waitingThread;
	
	ZMAdvancedProtocol zm;
	/**
	 * Snapshot buffer, created anew for each capture and set to null by clearImage once built or
	 * on any error.
	 */
	ZMImageBuffer buffer;
	boolean bufferProcessed = false;
	
	/**
	 * Shown under the image; failCount grows each time a capture step gets no reply in time or
	 * runs out of retries.
	 */
	int successCount = 0;
	int failCount = 0;
	
	/**
	 * Time of the last decoded image, used for the caption and the saved file name and shown again
	 * after a failure.
	 */
	Date lastSuccess = new Date();
	final String captureFolder="capture/devtoolzm";
	
	final JIntegerChooser idSelect = new JIntegerChooser(1,0,33,1);
	final JButton scanID = new JButton("Scan IDs");
	/**
	 * Built by the scan into "Cam : ids<br>LED : ids" and shown as the Scan IDs tooltip.
	 */
	String idHints = "Press to check available IDs";
	final JButton capture = new JButton("Capture");
	final JButton setID = new JButton("Set ID");
	
	final JCheckBox loopCapture = new JCheckBox("Loop");
	final JIntegerChooser loopIntervalSeconds = new JIntegerChooser(1,0,60,10);
	final JCheckBox saveCapture = new JCheckBox("Save");
	final JIntegerChooser maxSaveFile = new JIntegerChooser(43200,1,99999,100);
	
	final JComboBox ledColor = new JComboBox(new String[]{"Red","Green","Blue","Yellow","Magenta","Cyan","Violet","Off"});
	final JComboBox ledState = new JComboBox(new String[]{"On","Flash"});
	
	final JTextArea history;
	final JLabel captureImage = new JLabel(" ");
	
	public ZMCameraPanel(String dpStr) throws DataPortException{
		super(new GridLayout(4,1,0,0));
		port = new DataPort("ZM Config & Test");
		port.openPort(dpStr);
		
		zm = new ZMAdvancedProtocol(0,port);
		zm.addZMListener(this);
		Watches.addWatch(zm);
		
		int height=23;
		
		capture.setPreferredSize(new Dimension(200, height));
		idSelect.setPreferredSize(new Dimension(200, height));
		JLabel colorLabel=new JLabel("Color"), stateLabel=new JLabel("State");
		colorLabel.setPreferredSize(new Dimension(50, height));
		stateLabel.setPreferredSize(new Dimension(50, height));
		ledColor.setPreferredSize(new Dimension(150, height));
		ledState.setPreferredSize(new Dimension(150, height));
		
		loopIntervalSeconds.setEnabled(false);
		
		maxSaveFile.setEnabled(false);
		
		JPanel loopPanel = new JPanel(new BorderLayout(3, 3));
		loopPanel.add(new JLabel("Interval : "),"West");
		loopPanel.add(loopIntervalSeconds,"Center");
		loopPanel.add(new JLabel("seconds"),"East");
		
		JPanel filePanel = new JPanel(new BorderLayout(3, 3));
		filePanel.add(new JLabel("Max : "),"West");
		filePanel.add(maxSaveFile,"Center");
		filePanel.add(new JLabel("files"),"East");
		
		JPanel loopControl = new JPanel(new BorderLayout(3, 3));
		loopControl.add(loopCapture,"West");
		loopControl.add(loopPanel,"Center");
		
		JPanel saveControl = new JPanel(new BorderLayout(3, 3));
		saveControl.add(saveCapture,"West");
		saveControl.add(filePanel,"Center");
		
		JPanel capturePanel = new JPanel(new GridLayout(4, 1, 3, 3));
		capturePanel.add(setID);
		capturePanel.add(capture);
		capturePanel.add(loopControl);
		capturePanel.add(saveControl);
		
		JPanel colorPanel = new JPanel(new BorderLayout(5, 3));
		colorPanel.add(colorLabel,"West");
		colorPanel.add(BorderTool.addComboBoxBorder(ledColor),"Center");
		JPanel statePanel = new JPanel(new BorderLayout(5, 3));
		statePanel.add(stateLabel,"West");
		statePanel.add(BorderTool.addComboBoxBorder(ledState),"Center");
		JPanel ledPanel = new JPanel(new GridLayout(2, 1, 3, 3));
		ledPanel.add(colorPanel);
		ledPanel.add(statePanel);
			
		scanID.setToolTipText(this.idHints);
		JPanel idPanel = new JPanel(new GridLayout(2,1,3,3));
		idPanel.add(idSelect);
		idPanel.add(scanID);
		
		Box selectPanel = Box.createVerticalBox();
		selectPanel.add(BorderTool.addTitledBorder(idPanel,"ID"));
		selectPanel.add(BorderTool.addTitledBorder(capturePanel,"Camera"));
		
		JPanel controlPanel = new JPanel(new BorderLayout(3,3));
		controlPanel.add(selectPanel,"North");
		controlPanel.add(BorderTool.addTitledBorder(ledPanel,"LED"),"South");	
		
		captureImage.setVerticalAlignment(JLabel.BOTTOM);
		captureImage.setHorizontalAlignment(JLabel.CENTER);
		captureImage.setVerticalTextPosition(JLabel.BOTTOM);
		captureImage.setHorizontalTextPosition(JLabel.CENTER);
		
		captureImage.setPreferredSize(new Dimension(320,240));
		
		// Moving the caret past the appended text keeps the view on the newest line; a failed
		// caret move is ignored.
		history = new JTextArea(){
			public void append(String txt){
				super.append(txt);
				try{setCaretPosition(getCaretPosition()+txt.length());}
				catch(Exception e){}
			}
		};
		history.setEditable(false);
		history.setFont(new Font(Font.DIALOG_INPUT,Font.PLAIN,11));
		final JScrollPane historyScroll = new JScrollPane(history);
		historyScroll.addMouseWheelListener(new MouseWheelListener(){
			public void mouseWheelMoved(MouseWheelEvent mwe){
				JScrollBar bar=historyScroll.getVerticalScrollBar();
				// Each wheel notch scrolls 30 units less one, so three notches down move the bar
				// by 89.
				bar.setValue(bar.getValue()+30*mwe.getWheelRotation()-1);
			}
		});
		historyScroll.setPreferredSize(new Dimension(640,100));
		
		setLayout(new BorderLayout(3,3));
		add(controlPanel,"East");
		add(BorderTool.addTitledBorder(captureImage,"Image"),"Center");
		add(BorderTool.addTitledBorder(historyScroll,"Echo Message"),"South");
		
		// The panel handles all its own controls in actionPerformed, told apart by event source.
		capture.addActionListener(this);
		loopCapture.addActionListener(this);
		setID.addActionListener(this);
		saveCapture.addActionListener(this);
		scanID.addActionListener(this);
		ledColor.addActionListener(this);
		ledState.addActionListener(this);
	}
	
	public void closePort(){
		zm.close();
	}
	
	/**
	 * Dropping the buffer makes getIncompleteImageSequence return Integer.MIN_VALUE and makes
	 * fillImageBuffer ignore late packets.
	 */
	void clearImage(){
		buffer=null;
		bufferProcessed=true;
	}
	
	/**
	 * Returns the lowest missing 1-based packet ID, Integer.MAX_VALUE when every packet has data,
	 * or Integer.MIN_VALUE when there is no buffer, no size report yet, or an error, in which case
	 * the buffer is dropped.
	 */
	int getIncompleteImageSequence(){
		try{
			if(null==buffer || !buffer.isReadyToRequestPackage())
				return Integer.MIN_VALUE;
			
			return buffer.getUnReceivedPackageID();
		}catch(Exception e){
			clearImage();
		}
		return Integer.MIN_VALUE;
	}
	
	/**
	 * Wait after each re-request: 500 ms plus size*10*1000*2/115200 in long arithmetic, with size
	 * capped at 4096. A 4096-byte or larger image gives 500+711 = 1211 ms and 1000 bytes gives
	 * 500+173 = 673 ms. With no buffer the 4096 cap is used; an unsized buffer reports 0 and so
	 * gives 500 ms.
	 */
	long getLowDenDataTimeout(){
		long maxPacketData=4096;
		if(null!=buffer && buffer.getImageFileSize()<maxPacketData)
			maxPacketData=buffer.getImageFileSize();
		return 500+maxPacketData*10*1000*2/115200;
	}
	
	/**
	 * Decodes the buffered bytes and drops the buffer in every case, so each buffer yields at most
	 * one image; any error returns null.
	 */
	ZMImage buildImage(boolean highDen){
		try{
			ZMImage image=buffer.getImage();			
			return image;
		}catch(Exception e){
		}finally{
			clearImage();
		}
		return null;
	}
	
	/**
	 * Sizes the buffer from the size report, but only when both counts are positive and a capture
	 * has created a buffer. A size that does not fit the packet count makes setBuffer throw, which
	 * drops the buffer.
	 */
	void prepareImageBuffer(int imageSize, int totalNumberOfPackage){
		try{
			if(imageSize>0 && totalNumberOfPackage>=1 && null!=buffer){
				buffer.setBuffer(imageSize, totalNumberOfPackage);
				bufferProcessed=false;
			}
		}catch(Exception e){
			clearImage();
		}
	}
	
	/**
	 * Stores one packet by its 1-based sequence. Sequence 0 or below, or no buffer, is ignored; a
	 * packet that does not fit its slot throws and drops the buffer.
	 */
	void fillImageBuffer(int imageSequence,byte[] imagePacket){
		try{
			if(imageSequence>0 && null!=buffer){
				buffer.appendImageData(imageSequence, imagePacket);
				bufferProcessed=false;
			}
		}catch(Exception e){
			clearImage();
		}
	}
	
	/**
	 * Command controls follow enable together. Only disable with full also locks Loop and Save, as
	 * during a scan. Otherwise both checkboxes stay usable so a running loop can be stopped; the
	 * max-file chooser follows Save, and the interval chooser follows Loop only while enable is
	 * true.
	 */
	void setControl(boolean enable, boolean full){
		this.idSelect.setEnabled(enable);
		this.setID.setEnabled(enable);
		this.scanID.setEnabled(enable);
		this.capture.setEnabled(enable);
		this.ledState.setEnabled(enable);
		this.ledColor.setEnabled(enable);
		
		if(!enable && full){
			loopCapture.setEnabled(enable);
			loopIntervalSeconds.setEnabled(enable);
			saveCapture.setEnabled(enable);
			maxSaveFile.setEnabled(enable);
		}else{
			loopCapture.setEnabled(true);
			saveCapture.setEnabled(true);
			if(enable)
				loopIntervalSeconds.setEnabled(loopCapture.isSelected());
			else
				loopIntervalSeconds.setEnabled(enable);
			maxSaveFile.setEnabled(saveCapture.isSelected());
		}
	}
	
	public void actionPerformed(final ActionEvent ae){
		if(ae.getSource().equals(ledColor) || ae.getSource().equals(ledState)){
			// Off cannot flash, so choosing Off with Flash resets state to On and returns; that
			// selection change fires this handler again, which then sends the command.
			if("Off".equals(((String)this.ledColor.getSelectedItem())) && this.ledState.getSelectedIndex()!=0){
				ledState.setSelectedIndex(0);
				return;
			}
			
			history.setText("");
			final int led = this.idSelect.getValue();
			thread = Thread.currentThread();
			zm.resetReceive();
			try{
				// Colour and state go as 1-based indexes, so Blue with Flash sends 3 and 2; the 50
				// ms sleep gives ledACK time to log the reply.
				zm.sendMessage(new ZMMessage(led,ZMCommand.LED_COLOR,new int[]{
						ledColor.getSelectedIndex()+1,
						ledState.getSelectedIndex()+1
				}));
				try{ Thread.sleep(50);}catch(InterruptedException ie){}
			}catch(Exception e){
			}finally{
				thread=null;
			}
		}else if(ae.getSource().equals(scanID)){
			final JComponent jcom = this;
			
			// Runs off the event thread so the UI keeps painting; all controls stay locked and the
			// cursor stays busy until both passes finish.
			Thread t=new Thread(){public void run(){
				setControl(false, true);
				ChangeCursor.busy(jcom);
				
				history.setText("");
				thread = Thread.currentThread();
				zm.resetBaudRate();
				zm.resetReceive();
				
				idHints="Cam : ";
				// IDs 0 to 33 are each asked twice with a 100 ms wait. A reply interrupts the
				// sleep, skips the second try and adds the ID, giving for example "Cam : 1 , 5".
				for(int i=0;i<34;i++){
					try{
						
						zm.sendMessage(new ZMMessage(i,ZMCommand.SET_COMPRESSION_RATE,new int[]{100}));
						Thread.sleep(100);
						zm.sendMessage(new ZMMessage(i,ZMCommand.SET_COMPRESSION_RATE,new int[]{100}));
						Thread.sleep(100);
					}catch(InterruptedException down){
						if(!idHints.endsWith("Cam : "))
							idHints+=" , ";
						idHints+=i;
					}
				}
								
				idHints+="<br>LED : ";
				zm.resetReceive();
				// The second pass asks each ID for its LED DIP setting; ledDIP interrupts the
				// sleep, so responding IDs are listed after "<br>LED : ".
				for(int i=0;i<34;i++){
					try{
						
						zm.sendMessage(new ZMMessage(i,ZMCommand.LED_DIP_SETTING));
						Thread.sleep(100);
						zm.sendMessage(new ZMMessage(i,ZMCommand.LED_DIP_SETTING));
						Thread.sleep(100);
					}catch(InterruptedException down){
						if(!idHints.endsWith("<br>LED : "))
							idHints+=" , ";
						idHints+=i;
					}
				}
				
				// Wrapping in html lets the "<br>" split cameras and LEDs onto two tooltip lines.
				scanID.setToolTipText("<html>"+idHints+"</html>");
				
				setControl(true, false);
				ChangeCursor.normal(jcom);
			}};
			t.start();
			
		}else if(ae.getSource().equals(capture)){
			// Runs on the calling thread, which is the event thread for a button click, so the
			// panel is blocked until capture ends; in loop mode it is the timer thread. Each
			// nested catch is the next step, reached only when a reply interrupts the previous
			// sleep.
			history.setText("");
			int cam=this.idSelect.getValue();
			int resolution=50; // 320x240
			int packageSize=4096;
			
			thread = Thread.currentThread();
			zm.resetReceive();
			try{
				try{
					// First check that the camera answers; a 100 ms sleep that completes means no
					// reply, so a failure is counted and nothing more is sent.
					zm.sendMessage(new ZMMessage(cam, ZMCommand.SET_COMPRESSION_RATE, new int[]{100}));
					Thread.sleep(100);
					failCount++;
				}catch(InterruptedException down){
					try{
						// Sent only after the compression-rate reply; silence for 100 ms again
						// counts a failure and stops here.
						zm.setBaudRate(cam);
						Thread.sleep(100);
						failCount++;
					}catch(InterruptedException up){
						// Any pending interrupt is absorbed by this sleep, and replies in these 50
						// ms interrupt nothing, so the waits that follow are not ended early.
						thread=null;
						try{ Thread.sleep(50);}catch(InterruptedException not){}
						thread = Thread.currentThread();
						
						// A new buffer with code 50 and 4096-byte packets; it stays unsized until
						// imageSizeReported sizes it.
						buffer = new ZMImageBuffer(resolution,packageSize);
						bufferProcessed=false;
						
						try{
							// Packet size goes low byte then high byte, so 4096 sends 0 and 16.
							// Acks for this command do not interrupt (see commandACK), so the
							// one-second wait ends early only on the size report or on data.
							zm.sendMessage(new ZMMessage(cam, ZMCommand.SET_IMAGE_SIZE,
									new int[]{resolution, packageSize%256, packageSize/256}));
							Thread.sleep(1000);
							failCount++;
						}catch(InterruptedException imageSize){
							int requestPacket=getIncompleteImageSequence();
							
							// retry mechanism, a retry is only counted when no data arrived before the timeout
							int retry=1;
							// The loop ends when every packet has data (MAX_VALUE), when the
							// buffer is gone (MIN_VALUE), or after two silent waits. Requested IDs
							// go low byte then high byte, so 300 sends 44 and 1.
							while(requestPacket!=Integer.MAX_VALUE && requestPacket!=Integer.MIN_VALUE && retry<3){
								zm.sendMessage(
										new ZMMessage(cam, ZMCommand.SET_PACKAGE_ID,
												new int[]{requestPacket%256, requestPacket/256}));
								try{
									Thread.sleep(getLowDenDataTimeout());
									retry++;
								}catch(InterruptedException lowDen){
									// Data arrived, so no retry is counted; the short pause lets a
									// following packet land, and an interrupt during it is
									// ignored.
									try{ Thread.sleep(10); }catch(InterruptedException notSure){}
								}
								
								requestPacket=getIncompleteImageSequence();
							}
							
							// Only a fully received buffer is decoded and shown, and the caption
							// gives the success time with both counts.
							if(requestPacket==Integer.MAX_VALUE){
								ZMImage image=buildImage(false);
								if(null!=image){
									bufferProcessed=false;
									captureImage.setIcon(image.getIcon());
									lastSuccess=new Date(); successCount++;
									captureImage.setText(UtilConstants.STANDARD_FORMAT.format(lastSuccess)
											+" [ S="+ successCount +" , F="+ failCount +" ]");
									
									if(saveCapture.isSelected()){
										// Saved under the capture folder name plus "_" and the
										// port name, and named by the success time with a .jpg
										// ending.
										File highImage = new File(captureFolder+"_"+port.getPortName(),
												UtilConstants.CARPARK_CONFIG_ZIP_DATE_FORMAT.format(lastSuccess)+".jpg");
										highImage.getParentFile().mkdirs();
										highImage.createNewFile();
										ImageProcessor.saveJPG(image.getImage(), highImage.getAbsolutePath());
										
										// remove old file
										File[] files = new File(captureFolder+"_"+port.getPortName()).listFiles();
										// The oldest file by modification time is deleted one at a
										// time, and the folder is listed again each pass until the
										// count is at most the chosen maximum or a delete fails.
										while(files.length>this.maxSaveFile.getValue()){
											Arrays.sort(files,new Comparator<File>(){
												public int compare(File f1, File f2) {
													return Long.valueOf(f1.lastModified()).compareTo(Long.valueOf(f2.lastModified()));
												}
											});
											if(!files[0].delete())
												break;
											files = new File(captureFolder+"_"+port.getPortName()).listFiles();
										}
									}
								}
							}else if(retry>=3){
								failCount++;
								captureImage.setText(UtilConstants.STANDARD_FORMAT.format(lastSuccess)
										+" [ S="+ successCount +" , F="+ failCount +" ]");
							}
							// The buffer is dropped on every path out of this step, so packets
							// that arrive late are ignored.
							clearImage();
						}
					}
				}
			}catch(Exception ex){
				// Any other exception, for example from saving the file, ends this capture without
				// changing the counts.
				try{ Thread.sleep(50);}catch(Exception nvm){}
			}finally{
				// Cleared so replies to later traffic do not interrupt this thread.
				thread=null;
			}
			zm.resetBaudRate();
			try{ Thread.sleep(50); }catch(Exception nvm){}
			
			// In loop mode only Loop and Save stay enabled while a timer thread waits the
			// interval. It then re-runs capture on itself if Loop is still ticked, or re-enables
			// the controls otherwise; an interval of 0 re-runs at once.
			if(loopCapture.isSelected()){
				setControl(false, false);
				waitingThread = new Thread(){
					public void run(){
						try{
							sleep(loopIntervalSeconds.getValue()*1000);
						}catch(Exception e){
						}
						waitingThread=null;
						if(ZMCameraPanel.this.loopCapture.isSelected())
							ZMCameraPanel.this.actionPerformed(
								new ActionEvent(ZMCameraPanel.this.capture, 0, null));
						else
							setControl(true, false);
					}
				};
				waitingThread.start();
			}else{
				setControl(true, false);
			}
		}else if(ae.getSource().equals(loopCapture)){
			// Interrupting the timer wakes it at once; with Loop unticked it re-enables the
			// controls instead of capturing.
			if(null!=waitingThread)
				waitingThread.interrupt();
			loopIntervalSeconds.setEnabled(loopCapture.isSelected());
		}else if(ae.getSource().equals(saveCapture)){
			this.maxSaveFile.setEnabled(saveCapture.isSelected());
		}else if(ae.getSource().equals(setID)){
			int cam = this.idSelect.getValue();
			// Without Shift, source ID 255 is used, which the confirmation describes as every
			// camera on the port; with Shift held, a dialog picks the single source ID to
			// renumber.
			int sourceId=255;
			if((ae.getModifiers() & ActionEvent.SHIFT_MASK) ==1){
				final JIntegerChooser targetCam = new JIntegerChooser(cam,0,33,1);
				JPanel panel = new JPanel(new BorderLayout());
				panel.add(new JLabel("Set Camera(s) ID to "+cam+" from this ID :"),"North");
				panel.add(targetCam,"South");
				int action = JOptionPane.showConfirmDialog(this,
						panel,"From ID",JOptionPane.OK_CANCEL_OPTION,JOptionPane.PLAIN_MESSAGE);
				if(action!=JOptionPane.OK_OPTION)
					return;
				sourceId = targetCam.getValue();
			}else{
				int action = JOptionPane.showConfirmDialog(this,
						"All Camera(s) on "+port.getPortName()+" will be set to ID "+cam+", continue?",
						"Set ID",JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE);
				if(action!=JOptionPane.YES_OPTION)
					return;
			}
			
			history.setText("");
			thread = Thread.currentThread();
			try{
				zm.resetBaudRate();
				try{ Thread.sleep(50); }catch(Exception nvm){}
				// Sent at most twice; a reply interrupts the 100 ms wait and stops further sends.
				for(int i=0;i<2;i++){
					try{
						zm.sendMessage(new ZMMessage(sourceId,ZMCommand.SET_CAMERA_ID,new int[]{cam}));
						Thread.sleep(100);
					}catch(InterruptedException regionReached){
						i=3;
						break;
					}
				}
			}catch(Exception ex){
				try{ Thread.sleep(50);}catch(Exception nvm){}
			}finally{
				thread=null;
			}
			zm.resetBaudRate();
			try{ Thread.sleep(50); }catch(Exception nvm){}
		}
	}

	/**
	 * Sizes the buffer before interrupting the capture thread, so when that thread wakes,
	 * getIncompleteImageSequence already sees the size. With a serial driver each log line is
	 * prefixed with the baud rate passed through StringTool.adjustLength.
	 */
	public void imageSizeReported(final int camid, final int imageFileSize, final int totalNumberOfPackage) {
		try{
			prepareImageBuffer(imageFileSize,totalNumberOfPackage);
			
			if(null!=thread)
				thread.interrupt();
			
			if(!"".equals(history.getText()))
				history.append("\r\n");
			if(port.getDriver() instanceof SerialPortDriver)
				history.append(StringTool.adjustLength(
						((SerialPortDriver)port.getDriver()).getBaudRate()+" ", 7, 0, " "));
			history.append("Cam "+camid+" : "+ZMCommand.REPORT_SNAPSHOT_SIZE
					+" , Size = "+imageFileSize+" , Package = "+totalNumberOfPackage);
		}catch(Exception e){}
	}

	/**
	 * Stores the packet before interrupting, so the retry loop's next scan sees it; this interrupt
	 * is what keeps a wait from counting as a retry.
	 */
	public void imageDataReceived(int camid, int packageSeq, byte[] imageData) {
		try{
			this.fillImageBuffer(packageSeq, imageData);
			if(null!=thread)
				thread.interrupt();
			if(!"".equals(history.getText()))
				history.append("\r\n");
			if(port.getDriver() instanceof SerialPortDriver)
				history.append(StringTool.adjustLength(
						((SerialPortDriver)port.getDriver()).getBaudRate()+" ", 7, 0, " "));
			history.append("Cam "+camid+" : "+ZMCommand.PACKAGE_DATA
					+" , Seq = "+packageSeq);
		}catch(Exception e){}
	}
	
	/**
	 * Acks for SET_IMAGE_SIZE and SET_PACKAGE_ID neither interrupt nor log. Capture waits for the
	 * size report or packet data after these commands, and an ack would wake it before the buffer
	 * is sized, giving MIN_VALUE and ending the capture with no image.
	 */
	public void commandACK(final int camID, final ZMCommand cmd) {
		try{
			boolean skipInterrupt=false;
			switch(cmd){
				case SET_IMAGE_SIZE:
				case SET_PACKAGE_ID:
					skipInterrupt=true;
					break;
				default:
			}
			if(skipInterrupt)
				return;
			
			if(null!=thread)
				thread.interrupt();
			if(!"".equals(history.getText()))
				history.append("\r\n");
			if(port.getDriver() instanceof SerialPortDriver)
				history.append(StringTool.adjustLength(
						((SerialPortDriver)port.getDriver()).getBaudRate()+" ", 7, 0, " "));
			history.append("Cam "+camID+" : "+cmd);
		}catch(Exception e){}
	}

	/**
	 * Any LED reply ends the pending wait, such as the 50 ms pause after a colour change; values
	 * are logged as received.
	 */
	public void ledACK(final int ledID, final int color, final int state) {
		try{
			if(null!=thread)
				thread.interrupt();
			if(!"".equals(history.getText()))
				history.append("\r\n");
			if(port.getDriver() instanceof SerialPortDriver)
				history.append(StringTool.adjustLength(
						((SerialPortDriver)port.getDriver()).getBaudRate()+" ", 7, 0, " "));
			history.append("Led "+ledID+" : Color = "+color+" , State = "+state);
		}catch(Exception e){}
	}
	
	/**
	 * These replies are what mark an LED ID as present during the scan.
	 */
	public void ledDIP(final int ledID, final int dipStatus) {
		try{
			if(null!=thread)
				thread.interrupt();
			if(!"".equals(history.getText()))
				history.append("\r\n");
			if(port.getDriver() instanceof SerialPortDriver)
				history.append(StringTool.adjustLength(
						((SerialPortDriver)port.getDriver()).getBaudRate()+" ", 7, 0, " "));
			history.append("Led "+ledID+" : DIP = "+dipStatus);
		}catch(Exception e){}
	}
	
	/**
	 * Decodes the buffer's joined bytes with ImageIO on construction, so a decode error surfaces
	 * as IOException from getImage; the icon is made once, on first use.
	 */
	public class ZMImage{
		final Image image;
		ImageIcon imageIcon;
		final int imagePixelSize;
		
		ZMImage(ZMImageBuffer buffer) throws IOException{
			this.imagePixelSize=buffer.imagePixelSize;
			ByteArrayInputStream bais = new ByteArrayInputStream(buffer.getImageDataArray());
			BufferedImage bi=ImageIO.read(bais);
			bais.close();
			this.image=bi;
		}
		
		public Image getImage(){
			return this.image;
		}
		
		public ImageIcon getIcon(){
			if(null==imageIcon)
				imageIcon=new ImageIcon(image);
			return imageIcon;
		}
		
		public int getImagePixelSize(){
			return this.imagePixelSize;
		}
		
		/**
		 * Maps the pixel size code to a resolution; any other code prints in hex.
		 */
		public String toString(){
			switch (imagePixelSize) {
				case 50:
					return "320x240";
				case 49:
					return "160x120";
				case 51:
					return "640x480";
				case 52:
					return "1280x1024";
				default:
					return "unknown:0x"+StringTool.getHexString(imagePixelSize);
			}
		}
	}
	
	/**
	 * Holds one snapshot as full packets 1 to n-1 in completePackage plus a shorter final packet
	 * in lastPackage; a null lastPackage means no size report has been stored yet.
	 */
	public class ZMImageBuffer{
		private final Debug debug = new Debug(DebugItem.CAMERA,"Image");
		final int imagePixelSize;
		final int eachPacketSize;
		byte[][] completePackage;
		byte[] lastPackage;
		
		public ZMImageBuffer(int imagePixelSize, int imagePacketSize){
			// only pixel size codes 49 to 52 are known, fall back to 49 (160x120)
			if(imagePixelSize<49 || imagePixelSize>52){
				imagePixelSize=49;
			}
			this.imagePixelSize=imagePixelSize;
			this.eachPacketSize=imagePacketSize;
		}
		
		public String toString(){
			return "Size:"+getImageFileSize()+" Packet:"+getNumberOfPacket();
		}
		
		/**
		 * With 4096-byte packets, 10000 bytes in 3 packets gives two full rows and a 1808-byte
		 * last packet. With 1 packet there are no full rows and the whole size must fit 4096. A
		 * remainder above the packet size throws, and a negative one fails on array creation; both
		 * are logged and rethrown.
		 */
		public void setBuffer(int imageFileSize, int numberOfPackage) throws Exception{
			try{
				// (totalNumberOfPackage-1) because the final packet will be the last package
				if(numberOfPackage-1>0){
					this.completePackage = new byte[numberOfPackage-1][eachPacketSize];
					imageFileSize-=(numberOfPackage-1)*eachPacketSize;
				}else
					this.completePackage = null;
				if(imageFileSize>eachPacketSize){
					throw new Exception("mismatch image file size");
				}else
					this.lastPackage = new byte[imageFileSize];
			}catch(Exception e){
				debug.log(e);
				throw e;
			}
		}
		
		public ZMImage getImage() throws IOException{
			return new ZMImage(this);
		}
		
		public boolean isReadyToRequestPackage(){
			return null!=this.lastPackage;
		}
		
		/**
		 * Recomputed from the array sizes, so it equals the reported size only after setBuffer
		 * succeeded; 0 before that.
		 */
		public long getImageFileSize(){
			if(null==this.lastPackage)
				return 0;
			
			long fileSize=this.lastPackage.length;
			if(null!=this.completePackage)
				fileSize+=this.completePackage.length*this.eachPacketSize;
			return fileSize;
		}
		
		int getNumberOfPacket(){
			if(null==this.lastPackage)
				return 0;
			
			int number=1;
			if(null!=this.completePackage)
				number+=this.completePackage.length;
			return number;
		}
		
		/**
		 * Sequence n goes to row n-1; any sequence past the full rows, or every sequence when
		 * there are none, is copied into lastPackage from its start.
		 */
		public void appendImageData(int packageSeq, byte[] data){
			packageSeq--; // since the array pointer start from 0
			if(null==completePackage || packageSeq>=completePackage.length)
				System.arraycopy(data, 0, lastPackage, 0, data.length);
			else{
				completePackage[packageSeq] = new byte[eachPacketSize];
				System.arraycopy(data, 0, completePackage[packageSeq], 0, eachPacketSize);
			}
		}
		
		/**
		 * Joins the full rows in order and then the last packet, so 2 rows plus 1808 bytes give a
		 * 10000-byte array.
		 */
		byte[] getImageDataArray(){
			int imageFileSize=lastPackage.length;
			if(null!=completePackage)
				imageFileSize+=completePackage.length*eachPacketSize;
			byte[] imageData=new byte[imageFileSize];
			int dataPointer=0;
			if(null!=completePackage)
				for(int i=0;i<completePackage.length;i++){
					System.arraycopy(completePackage[i], 0, imageData, dataPointer, eachPacketSize);
					dataPointer+=eachPacketSize;
				}
			System.arraycopy(lastPackage, 0, imageData, dataPointer, lastPackage.length);
			return imageData;
		}
		
		/**
		 * Get the ID of the package which is incomplete
		 * @return the ID , otherwise Integer.MAX_VALUE means such incomplete package cannot be found.
		 */
		public int getUnReceivedPackageID(){
			// lastId ends as the last packet's ID, for example 3 with two full rows, and is
			// returned when every full row has data but the last packet is still all zero.
			int lastId=1;
			if(null!=completePackage){
				lastId+=completePackage.length;
				// Rows are checked in order, so the lowest missing ID comes back first; a row
				// whose bytes are all 0x00 counts as missing and is requested again.
				for(int i=0;i<completePackage.length;i++){
					if(null==completePackage[i])
						return i+1; // the array start from ID 1
					else{
						boolean received=false;
						for(int j=0;j<completePackage[i].length;j++){
							if(completePackage[i][j]!=0x00){
								/* if any byte isn't equal to 0x00,
								   means at least one byte of the array has arrived and the packet has been received */
								received=true;
								break;
							}
						}
						if(!received) // all bytes are 0x00
							return i+1;
					}
				}
			}
			if(null!=lastPackage)
				/* if any byte isn't equal to 0x00,
				   means at least one byte of the array has arrived and the packet has been received */
				for(int i=0;i<lastPackage.length;i++)
					if(lastPackage[i]!=0x00)
						return Integer.MAX_VALUE;
			return lastId;
		}
	}
}
