/*
 * Serves WebSocket connections on top of HttpService. One instance acts as provider, and serve()
 * creates a per-socket instance that starts its own reader thread. That thread first collects the
 * HTTP upgrade request line by line and answers with the handshake. It then loops reading frames,
 * joining fragments and passing the open event and each finished message to the server's
 * listeners. send writes outgoing frames on the same socket, guarded by the connected flag the
 * thread sets, and the request and response lines are kept for the getters.
 */
package dksh.web;

import dksh.debug.DebugItem;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class WebSocketService extends HttpService implements HttpServiceProvider {

  /**
   * Appended to the client's key before SHA-1 hashing and Base64 encoding to form the accept
   * value.
   */
  public static final String MAGIC_STRING = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

  protected int wsVer = 13;
  protected String wsKey = "";
  protected String wsServer = "";
  protected String wsData = "";
  protected boolean connected = false;
  protected InputStream is;
  protected WebSocketFrame frame;
  protected String threadName;
  /**
   * -1 disables the idle limit. idleTime grows by 100 on each idle pass and resets whenever a
   * complete message arrives.
   */
  protected int idleTimeout = -1;    // in milliseconds
  protected int idleTime = 0;
  ArrayList<String> httpRequest = new ArrayList<>();
  ArrayList<String> httpResponse = new ArrayList<>();

  /**
   * Creates a provider instance with no socket, which only hands out per-connection services
   * through serve.
   */
  public WebSocketService(final HttpServer server) {
    super( server );

    wsKey = null;
    wsServer = null;
    wsData = null;
  }

  public WebSocketService(final HttpServer server, final int index, final Socket socket) throws IOException {
    super( server, index, socket, true );

    is = socket.getInputStream();
    // Allows five minutes per read before the handshake; the thread lifts this limit once
    // connected.
    socket.setSoTimeout( 300 * 1000 );

    threadName = "WebSocket Service - " + socket.getInetAddress().getHostAddress();

    socketServiceThread = new WebSocketServiceThread( this );
    socketServiceThread.start();
  }

  @Override
  public HttpService serve(final int index, final Socket clientSocket) throws IOException {
    return new WebSocketService( server, index, clientSocket );
  }

  private static String base64Encode(final byte[] input) {
    String base64 = java.util.Base64.getEncoder().encodeToString( input );

    return base64;
  }


  /**
   * Synchronized so frames from concurrent callers do not interleave on the stream. Messages are
   * dropped silently while not connected, and each message goes out as one unmasked final frame.
   */
  public synchronized void send(final int opCode, final String message) throws IOException {
    if ( !connected ) {
      return;
    }

    WebSocketFrame sendFrame = new WebSocketFrame( this, index, true, opCode, message );
    ps.write( sendFrame.getFrameData() );
    ps.flush();
  }

  public ArrayList<String> getHttpRequest() {
    return httpRequest;
  }

  public ArrayList<String> getHttpResponse() {
    return httpResponse;
  }

  @Override
  public void close() {
    super.close();
  }

  private class WebSocketServiceThread extends Thread {

    private final WebSocketService wss;

    public WebSocketServiceThread(final WebSocketService wss) {
      super( "WebSocket Service" );

      this.wss = wss;
    }

    protected void responseOK() throws IOException {
      // Nothing is written unless a Sec-WebSocket-Key was received, so a request without one gets
      // no reply.
      if ( null != wsKey && wsKey.length() > 0 ) {
        if ( wsVer >= 13 ) {
          ps.println( "HTTP/1.1 101 Web Socket Protocol Handshake" );
          httpResponse.add( "HTTP/1.1 101 Web Socket Protocol Handshake" );
        }
        else {
          ps.println( "HTTP/1.1 101 Switching Protocols" );
          httpResponse.add( "HTTP/1.1 101 Switching Protocols" );
        }
        ps.println( "Connection: Upgrade" );
        httpResponse.add( "Connection: Upgrade" );
        ps.println( "Upgrade: websocket" );
        httpResponse.add( "Upgrade: websocket" );
        ps.println( "Sec-WebSocket-Accept: " + wsKey );
        httpResponse.add( "Sec-WebSocket-Accept: " + wsKey );

        // The Host value taken from the request is echoed back as the Server header.
        if ( null != wsServer ) {
          ps.println( "Server: " + wsServer );
          httpResponse.add( "Server: " + wsServer );
        }

        ps.println( "" ); // blank line for ending HTTP transmission
        httpResponse.add( "-- blank line for ending HTTP response --" );
      }
    }

    @Override
    public void run() {
      server.debug.log( 5, "WebSocket", "Service for " + socket.getInetAddress().getHostAddress() + " started" );

      setName( threadName );

      int timeout = 0;
      boolean requestDone = false;
      int exceptions = 0;
      while ( !socket.isClosed() ) {
        try {
          // The loop gives up after 100 socket exceptions since the last complete message. It also
          // stops after 100 idle passes without a handshake, roughly 20 seconds at 200 ms each.
          if ( exceptions >= 100 || timeout >= 100 && !connected ) {
            break;
          }

          if ( !requestDone ) {
            // Reads a line only when input is ready; otherwise it sleeps 200 ms and counts the
            // pass toward the timeout.
            if ( br.ready() ) {
              String data = br.readLine();
              if ( null == data ) {
                break;
              }
              // The empty line ends the HTTP headers, and the next pass sends the handshake reply.
              if ( "".equals( data ) ) {
                httpRequest.add( "-- blank line for ending HTTP request --" );
                requestDone = true;
                continue;
              }

              httpRequest.add( data );
              if ( DebugItem.WEB.accept( 9 ) ) {
                server.debug.log( 9, "Rx", data );
              }

              if ( data.toUpperCase().startsWith( "GET " ) ) {
                // Keeps the path of the request line, so "GET /chat HTTP/1.1" gives "/chat".
                getTarget = data.split( " " )[1];
                continue;
              }
              else if ( data.toUpperCase().startsWith( "HOST: " ) ) {
                wsServer = data.split( " " )[1];

                server.debug.log( 9, "Rx", "Host: " + wsServer );
                continue;
              }
              else if ( data.toUpperCase().startsWith( "SEC-WEBSOCKET-VERSION: " ) ) {
                // A non-numeric version raises NumberFormatException, which ends the service.
                wsVer = Integer.parseInt( data.split( " " )[1] );

                server.debug.log( 9, "Rx", "WebSocket Version: " + wsVer );
                continue;
              }
              else if ( data.toUpperCase().startsWith( "SEC-WEBSOCKET-KEY: " ) ) {
                wsKey = data.split( " " )[1];

                server.debug.log( 9, "Rx", "Sec-WebSocket-Key: " + wsKey );
                // The accept value is Base64 of the SHA-1 of the key plus the magic string.
                // iso-8859-1 gives one byte per character, so wsKey.length() matches the byte
                // count.
                wsKey += MAGIC_STRING;

                MessageDigest md = MessageDigest.getInstance( "SHA-1" );
                md.update( wsKey.getBytes( "iso-8859-1" ), 0, wsKey.length() );
                byte[] sha1Hash = md.digest();
                wsKey = base64Encode( sha1Hash );

                server.debug.log( 9, "Rx", "Sec-WebSocket-Accept: " + wsKey );
                continue;
              }
            }

            sleep( 200 );

            timeout++;
            continue;
          }
          else if ( !connected ) {
            server.debug.log( 8, "WebSocket", "Get " + getTarget );
            responseOK();

            connected = true;
            server.debug.log( 8, "WebSocket", "Web Socket connected" );

            WebSocketFrame newFrame = new WebSocketFrame( wss, getTarget, index );
            // Listeners receive a synthetic open frame with opcode -1 before any data frame.
            server.notifyWebSocketListener( newFrame );

            // 有数据开始传送，取消 Socket 读取 time-out
            socket.setSoTimeout( 0 );
          }

          // Frame parsing starts only once more than five bytes are buffered. Until then the
          // thread sleeps 100 ms per pass and adds to the idle time.
          if ( !connected || is.available() <= 5 ) {
            sleep( 100 );

            timeout++;
            idleTime += 100;

            if ( idleTimeout != -1 ) {
              setName( threadName + " (idle:" + idleTime / 1000.0 + "/" + idleTimeout / 1000.0 + ")" );
              // Once the idle limit is passed, the socket is closed, which ends the loop.
              if ( idleTime > idleTimeout ) {
                connected = false;
                socket.close();
              }
            }
          }
          else {
            // Reads the two header bytes in order: flags with opcode first, then mask bit with
            // length.
            WebSocketFrame newFrame = new WebSocketFrame( wss, getTarget, index, is.read(), is.read() );
            server.debug.log( 9, "Rx", "WebSocket Op : " + newFrame.getOpType() );

            if ( newFrame.isConnectionClose() ) {
              connected = false;
              break;
            }

            // Extended length bytes are read big-endian, so 0x01 0x2C gives 1 × 256 + 44 = 300.
            int exPayload = newFrame.getExtendedPayloadBytes();
            if ( exPayload > 0 ) {
              long newLength = 0;
              for (; exPayload > 0; exPayload--) {
                newLength *= 256;
                newLength += is.read();
              }
              newFrame.setExtendedPayload( newLength );
              server.debug.log( 9, "Rx", "WebSocket Extended Payload : " + newLength );
            }

            if ( newFrame.isMasked() ) {
              byte[] mask = new byte[4];
              String maskKey = "";
              for (int i = 0; i < mask.length; i++) {
                mask[i] = (byte) is.read();
                server.debug.log( 9, "Rx", "WebSocket Mask Byte : " + mask[i] );
                int maskInt = mask[i];
                maskInt &= 0xFF;
                maskKey += Integer.toHexString( maskInt ) + " ";
              }
              newFrame.setMaskKey( mask );
              server.debug.log( 9, "Rx", "WebSocket Mask Key : " + maskKey );
            }

            long frameLength = newFrame.getExtendedPayload();
            server.debug.log( 9, "Rx", "WebSocket Frame Length : " + frameLength );
            // A length that cannot index an int-sized array ends the connection instead of being
            // allocated.
            if ( frameLength < 0 || frameLength > Integer.MAX_VALUE ) {
              server.debug.log( 5, "WebSocket", "Invalid frame length : " + frameLength );
              connected = false;
              break;
            }
            // The payload is read in chunks of at most 8192 bytes, because one read may return
            // fewer bytes than asked. A stream that ends mid-frame throws EOFException.
            byte[] chunk = new byte[(int) Math.min( frameLength, 8192 )];
            ByteArrayOutputStream payload = new ByteArrayOutputStream( chunk.length );
            while ( frameLength > 0 ) {
              int read = is.read( chunk, 0, (int) Math.min( frameLength, chunk.length ) );
              if ( read < 0 ) {
                throw new EOFException( "WebSocket frame truncated" );
              }
              payload.write( chunk, 0, read );

              frameLength -= read;
            }
            byte[] frameData = payload.toByteArray();

            // 如果是 fragmented message
            if ( null != frame && !frame.isFinal ) {
              // each fragment has its own mask key: re-mask it with the first frame's key at its offset
              for (int i = 0; frame.isMasked() && newFrame.isMasked() && i < frameData.length; i++) {
                // Suppose the first frame already holds 5 bytes. Fragment byte 0 is unmasked with
                // its own key byte 0 and re-masked with the first frame's key byte 1, so getString
                // can unmask the joined buffer with one key.
                frameData[i] ^= newFrame.maskKey[i % 4] ^ frame.maskKey[(frame.data.length + i) % 4];
              }
              frame.setData( frameData, true );
            }
            else {
              newFrame.setData( frameData, false );

              frame = newFrame;
            }

            if ( newFrame.isFinal ) {
              // The whole message reaches listeners when its final fragment arrives, and then the
              // counters reset.
              server.notifyWebSocketListener( frame );
              // the next frame starts a new message
              frame = newFrame;

              timeout = 0;
              idleTime = 0;
              exceptions = 0;
            }
          }
        }
        catch (SocketException se) {
          // Socket errors are counted and the loop retries, until the check at the top stops it at
          // 100.
          exceptions++;
          continue;
        }
        catch (InterruptedException ie) {
          break;
        }
        catch (NumberFormatException | ArrayIndexOutOfBoundsException bad) {
          // A malformed header line, such as one with no value after the space, ends the service.
          break;
        }
        catch (NoSuchAlgorithmException nsae) {
          if ( !socket.isClosed() ) {
            server.debug.log( "WebSocket", nsae );
          }
          break;
        }
        catch (IOException ioe) {
          if ( !socket.isClosed() ) {
            server.debug.log( "WebSocket", ioe );
          }
          break;
        }
      }

      try {
        // Closing here covers every exit path from the loop before the client is removed from the
        // server.
        socket.close();
      }
      catch (Exception e) {

      }

      server.removeClient( wss );

      server.debug.log( 5, "WebSocket", "Service ended" );
    }
  }

}
