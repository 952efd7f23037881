/*
 * LED driver that pushes region texts to WebSocket clients. openPort starts an HttpServer on the
 * port named in the dataport string, whose type must be TCPSERVER, and registers an update service
 * whose serve method creates a new service for each client socket. sendText wraps each text in an
 * HTML fragment inside a WebScreen POST command addressed to its region and sends it to every
 * update-service client, dropping those that fail. Incoming frames are ignored, and sendClose and
 * switchPlaylist do nothing.
 */
package dksh.led;

import dksh.DeviceType;
import dksh.dataport.DataPortType;
import dksh.util.StringTool;
import dksh.web.HttpServer;
import dksh.web.HttpService;
import dksh.web.WebSocketFrame;
import dksh.web.WebSocketListener;
import dksh.web.WebSocketService;
import dksh.webscreen.WebScreenAction;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;

public class SpaceWebSocket extends LedDrive implements WebSocketListener {
  HttpServer webSocketServer;
  /**
   * %text% and %color% are replaced in sendText.
   */
  String showNormalAs = "<font style=\"color:%color%\">%text%</font>";

  public SpaceWebSocket(String workspace, String dataportString, String parameter, String profilesMapping) throws FileNotFoundException {
    super(workspace, dataportString, profilesMapping);

    HashMap<String, String> param = StringTool.getVariableMap(parameter, LedParameter.SEPARATOR);
    if (param.containsKey(LedParameter.REFRESH)) {
      refreshInterval = Integer.parseInt(param.get(LedParameter.REFRESH));
    }
  }

  @Override
  public DeviceType getDeviceType() {
    return DeviceType.WEBSOCKET_OUTPUT_LED;
  }

  @Override
  protected void openPort() throws Exception {
    String dataport = dataportString;
    // Expects "<type>-<port>": the part before the first dash, lower-cased, selects the type, and
    // the rest is parsed as the port number.
    DataPortType type = DataPortType.getEnum(dataport.toLowerCase().substring(0, dataport.indexOf("-")));
    if (null == type) {
      throw new Exception("dataport type not found");
    }
    switch (type) {
      case TCPSERVER: {
        String port = dataport.substring(dataport.indexOf("-") + 1);
        webSocketServer = new HttpServer(Integer.parseInt(port));
        webSocketServer.setCharset("UTF-8");
        webSocketServer.registerServiceProvider(new SpaceWebSocketUpdateService(webSocketServer));
        webSocketServer.addWebSocketListener(this);
        webSocketServer.init();
        break;
      }
      default: {
        throw new Exception("dataport type not supported");
      }
    }
  }

  // do nothing
  @Override
  protected boolean sendClose() {
    return true;
  }

  @Override
  protected void closePort() {
    // Close errors are swallowed so shutdown carries on, including when openPort never created the
    // server.
    try {
      webSocketServer.close();
    } catch (Exception e) {
    }
  }

  @Override
  protected boolean sendText(LedText text) {
    // Example: red text "A<B" for region 2 becomes the POST action, then "::region2::", then <font
    // style="color:rgb(255,0,0)">A&lt;B</font>.
    String color = "rgb(" + text.textColor.getRed() + "," + text.textColor.getGreen() + "," + text.textColor.getBlue() + ")";
    // action::path::body
    String webScreenCommand1 = WebScreenAction.POST + "::" + "region" + text.showInRegion.index + "::" + showNormalAs.replace("%text%", escapeHtml(text.text)).replace("%color%", color);
    // Stays false when no update-service client is connected, and becomes true once any client
    // accepts the command.
    boolean result = false;
    Iterator<HttpService> iterServ = webSocketServer.getClients().iterator();
    while (iterServ.hasNext()) {
      HttpService client = iterServ.next();
      // Only update-service clients receive commands. A client whose send throws IOException is
      // removed through the iterator so later texts skip it.
      if (client instanceof SpaceWebSocketUpdateService) {
        try {
          ((SpaceWebSocketUpdateService) client).send(1, webScreenCommand1);
          result = true;
        } catch (IOException ioe) {
          iterServ.remove();
        }
      }
    }
    debug.log(9, "sendText : " + result + " (" + webScreenCommand1 + ")");
    return result;
  }

  /**
   * Replaces the five HTML special characters, so Tom & "J" becomes Tom &amp; &quot;J&quot;, and
   * leaves all other characters untouched.
   */
  private static String escapeHtml(String value) {
    StringBuilder sb = new StringBuilder(value.length());
    for (char c : value.toCharArray()) {
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c); break;
      }
    }
    return sb.toString();
  }

  // do nothing
  @Override
  protected boolean switchPlaylist(LedPlaylist playlist) {
    return true;
  }

  @Override
  public void webSocketFrameReceived(WebSocketFrame frame) {
    // read-only
  }

  /**
   * Registered once as the server's provider. Its serve method returns a new instance bound to the
   * client index and socket, and sendText recognizes clients by this type.
   */
  public class SpaceWebSocketUpdateService extends WebSocketService {
    public SpaceWebSocketUpdateService(HttpServer server) {
      super(server);
    }

    public HttpService serve(int index, Socket clientSocket) throws IOException {
      return new SpaceWebSocketUpdateService(server, index, clientSocket);
    }

    public SpaceWebSocketUpdateService(HttpServer server, int index, Socket socket) throws IOException {
      super(server, index, socket);
    }
  }
}
