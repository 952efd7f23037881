/*
 * Drives request and reply traffic with UD sensors over a DataPort. sendMessage clears receive
 * state, writes the frame from UDMessage.getData and, once flushed, records it in lastMessage; the
 * port then calls notifyDataAvailable, which appends bytes to buffer, parses them against
 * lastMessage's expected reply length and hands decoded UDResponse values to every registered
 * UDListener. lastMessage is shared between those paths under the editLastMsg lock. A port must be
 * set, as the constructor does, before sending; close sets isClosing, which stops sending and ends
 * the watch.
 */
package dksh.dataport.protocol.keytop;

import dksh.dataport.DataPort;
import dksh.dataport.DataPortDriver;
import dksh.dataport.DataPortException;
import dksh.dataport.DataPortListener;
import dksh.dataport.SerialPortDriver;
import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.devmon.DeviceMonitor;
import dksh.guitool.LookAndFeel;
import dksh.util.StringTool;
import dksh.util.SysTray;
import dksh.util.ThreadTracer;
import dksh.util.Watchable;
import dksh.util.Watches;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;

public class UDProtocol implements DataPortListener,Watchable {
  public static final int UD_BAUD_RATE = 4800;
  
  protected final Debug debug = new Debug(DebugItem.DATAPORT,"UD");
  
  private DataPort port; // could be using serial port or tcp connection
  private DataPortDriver driver;
  private final StringBuffer buffer = new StringBuffer("");
  boolean isClosing = false;
  
  final Object editLastMsg = new Object();
  /**
   * Request that incoming replies are matched against; null means incoming bytes are discarded. It
   * is not cleared after a match, so further matching replies before the next send also reach
   * listeners.
   */
  UDMessage lastMessage = null;
  
  private final ArrayList<UDListener> listeners = new ArrayList<>();
  
  public UDProtocol(int channelIndex,DataPort port) {
    debug.setMainProcess("UD-CH "+channelIndex);
    this.setDataPort(port);
  }
  
  /**
   * Auto flush is turned off and sendMessage flushes explicitly, using the result to decide
   * whether the request counts as sent. With a null port, or one without a driver, the port is
   * still stored but no listener is registered and the baud rate is left alone.
   */
  public void setDataPort(DataPort port) {
    this.port = port;
    if (null != port && null != port.getDriver()) {
      this.port.setAutoFlush(false);
      this.port.addDataPortListener(this);
      this.driver = port.getDriver();
      if (this.driver instanceof SerialPortDriver) {
        if (((SerialPortDriver)this.driver).changeBaudRate(UD_BAUD_RATE)) {
          debug.log(9,"Switched to "+UD_BAUD_RATE+"bps");
        }
      }
    }
  }
  
  public void close() {
    // Set before the null check so sendMessage stops even when no port was ever set.
    this.isClosing = true;
    if (null == this.port) { return; }
    this.port.removeDataPortListener(this);
    this.port.closePort();
  }
  
  public boolean isClosing() {
    return this.isClosing;
  }

  public void addUDListener(UDListener listener) {
    if (this.listeners.contains(listener)) {
      return;
    }
    this.listeners.add(listener);
  }
  
  /**
   * Forgets the pending request and empties both the local buffer and the port's receive side, so
   * old bytes cannot be matched to the next request; needs a non-null port.
   */
  public void resetReceive() {
    synchronized (editLastMsg) { lastMessage = null; }
    this.buffer.delete(0,this.buffer.length());
    this.buffer.setLength(0);
    this.port.clearRx();
  }
  
  public void sendMessage(UDMessage msg) {
    if (this.isClosing) { return; }
    // Clearing first means a reply to an earlier request arriving now is dropped rather than
    // credited to this one.
    this.resetReceive();
    debug.log(9,"Tx "+msg.getAddress(),"tx cmd = "+msg.getCmd().toString());
    boolean sent = this.port.txData(msg.getData(debug));
    // If txData fails, lastMessage stays null from resetReceive and any bytes that arrive are
    // dropped.
    if (sent) {
      boolean flushed = this.port.flush();
      if (flushed) {
        synchronized (editLastMsg) { lastMessage = msg; }
      } else {
        // A failed flush leaves no pending request and reopens the port; an error there is only
        // logged.
        synchronized (editLastMsg) { lastMessage = null; }
        try {
          this.port.reOpenPort();
        } catch (Exception me) {
          debug.log(9,"Tx","port error");
        }
      }
    }
  }
  
  @Override
  public void notifyDataAvailable(InetSocketAddress addr) {
    try {
      this.buffer.append(this.port.rxString());
      // Each pass either consumes bytes or returns to wait for more, and the lock keeps
      // lastMessage fixed for the pass.
      while (this.buffer.length() >= 1) {
        synchronized (editLastMsg) {
          if (null == lastMessage) {
            this.buffer.delete(0,1);
          } else {
            if (lastMessage.getCmd().getExpectedResponseLength() == 2) { // not inquiring settings command
              // A short reply is two bytes, address then response code; with fewer than two the
              // method returns and waits for the next call.
              if (this.buffer.length() >= lastMessage.getCmd().getExpectedResponseLength()) {
                UDResponse response = UDResponse.getEnum(this.buffer.charAt(1));
                if (null!=response) {
                  int address = this.buffer.charAt(0);
                  // Only addresses 1 to 60 are accepted, so replies to a request sent to 127 never
                  // match.
                  if ((address >= 1 && address <= 60) && (address == lastMessage.getAddress())) {
                    this.buffer.delete(0,2); // cut off the address and response command responded
                    if (DebugItem.DATAPORT.accept(9)) {
                      String frameDataStr="";
                      frameDataStr += StringTool.getHexString(address)+" ";
                      frameDataStr += StringTool.getHexString(response.getValue());
                      debug.log(9,"Rx "+address,frameDataStr+" , response : "+response.toString());
                    }
                    for (UDListener listener : this.listeners) {
                      // Each listener runs inside its own try, so one that throws stops neither
                      // the others nor the parsing.
                      try {
                        listener.responseArrived(address,lastMessage,response);
                      } catch (Exception me) {
                        debug.log(9,"Rx "+address,me);
                      }
                    }
                  } else {
                    // A wrong address or unknown response code drops a single byte and the pair is
                    // retried one position later, so a stray byte before a valid pair costs one
                    // pass.
                    this.buffer.delete(0,1);
                  }
                } else {
                  this.buffer.delete(0,1);
                }
              } else {
                return;
              }
            } else { // inquiring settings command
              // Setting reply layout over 8 bytes: address, four status codes, a two-byte
              // high-then-low distance, one final status code.
              if (lastMessage.getCmd().getExpectedResponseLength() == 8) {
                if (this.buffer.length() >= lastMessage.getCmd().getExpectedResponseLength()) {
                  String responseStr = ""; // response debug string
                  String frameDataStr = ""; // frame data debug string
                  frameDataStr += StringTool.getHexString(this.buffer.charAt(0))+" "; // address debug string
                  UDResponse[] responses = new UDResponse[6];
                  boolean unknownStatus = false;
                  for (int i=0; i<responses.length;i++) {
                    if (i <= 3) {
                      responses[i] = UDResponse.getEnum(this.buffer.charAt(i+1));
                      // A status byte with no matching response makes getEnum return null. In that
                      // case one byte is dropped and the loop resyncs on the next byte.
                      if (null == responses[i]) { unknownStatus = true; break; }
                      responseStr += responses[i].toString()+" ";
                      frameDataStr += StringTool.getHexString(this.buffer.charAt(i+1))+" ";
                    } else {
                      // i 4 reads bytes 5 and 6 as high and low parts of the distance, so 0x01
                      // 0x2C gives 300; i 5 reads the last status at index 7.
                      if (i == 5) {
                        responses[i] = UDResponse.getEnum(this.buffer.charAt(i+2));
                        if (null == responses[i]) { unknownStatus = true; break; }
                        responseStr += responses[i].toString();
                        frameDataStr += StringTool.getHexString(this.buffer.charAt(i+2));
                      } else {
                        // two-byte distance value
                        responses[i] = UDResponse.getDistance((this.buffer.charAt(i+1)*256)+this.buffer.charAt(i+2));
                        responseStr += responses[i].toString()+" ";
                        frameDataStr += StringTool.getHexString(this.buffer.charAt(i+1));
                        frameDataStr += StringTool.getHexString(this.buffer.charAt(i+2))+" ";
                      }
                    }
                  }
                  int address = this.buffer.charAt(0);
                  if (!unknownStatus && (address >= 1 && address <= 60) && (address == lastMessage.getAddress())) {
                    this.buffer.delete(0,2);
                    if (DebugItem.DATAPORT.accept(9)) {
                      debug.log(9,"Rx "+address,frameDataStr+" , response : "+responseStr);
                    }
                    for (UDListener listener : this.listeners) {
                      try {
                        listener.responseArrived(address,lastMessage,responses);
                      } catch (Exception me) {
                        debug.log(9,"Rx "+address,me);
                      }
                    }
                  } else {
                    // The first byte is not the expected address, or a status byte is unknown, so
                    // one byte is skipped and the loop tries again.
                    this.buffer.delete(0,1);
                  }
                } else {
                  return;
                }
              } else {
                // Any other expected length, such as HEADER's 0, leaves the buffer untouched until
                // the next resetReceive.
                return;
              }
            }
          }
        }
      }
    } catch (Exception ex) {
      // An exception while parsing is logged and the remaining bytes stay buffered for the next
      // call.
      debug.log(9,"Rx",ex);
    }
  }
  
  @Override
  public void notifyCommunicationError() {
    debug.log(9,"Rx","parity error");
  }

  @Override
  public void notifyTcpDisconnected(InetAddress addr) {
  }

  @Override
  public void notifyTcpConnected(InetAddress addr) {
  }
  
  @Override
  public String getGroup() {
    return "UD Protocol";
  }
  
  @Override
  public boolean isWatchEnded() {
    return this.isClosing;
  }
  
  @Override
  public int replyRefreshRate() {
    return 1000;
  }

  /**
   * Standalone run: sets up tray and logging, opens COM6 at 4800 8N1 and, with no listener added,
   * polls address 1 with a status inquiry and a setting inquiry one second apart forever, so
   * replies show only in level 9 logs. Errors inside the loop are logged and polling continues;
   * only a failure to open the port ends it.
   */
  public static void main(String[] args) {
    LookAndFeel.setDefault();
    SysTray.setTitle("Keytop UD");
    Debug.setFile("Keytop UD");
    DeviceMonitor.enableTrayIcon();
    DeviceMonitor.addSystemMonitors();
    SysTray.addSeparator();
    Debug.enableTrayIcon();
    Debug.scheduleDailyLogClearance();
    ThreadTracer.enableTrayIcon();
    Watches.commonWatches().enableTrayIcon();
    SysTray.addSeparator();
    SysTray.addExit();
    try {
      DataPort port = new DataPort("UD Sensor");
      port.openPort("serial-COM6,4800,8,N,1");
      UDProtocol ud = new UDProtocol(0,port);
      while (true) {
        try {
          System.out.println("--------------------------------------------------------");
          ud.sendMessage(new UDMessage(1,UDCommand.STATUS_INQUIRE));
          Thread.sleep(1000);
          ud.sendMessage(new UDMessage(1,UDCommand.SETTING_INQUIRE));
          Thread.sleep(1000);
        } catch (Exception me) {
          Debug.setLog(me);
        }
      }
    } catch (DataPortException ex) {
      Debug.setLog(ex);
    }
  }
}
