/*
 * WebSocket service used as the card-reader client type. The server's serve call creates a new
 * instance for each accepted socket, which the connector sends commands to.
 */
package dksh.kiosk;

import dksh.web.HttpServer;
import dksh.web.HttpService;
import dksh.web.WebSocketService;

import java.io.IOException;
import java.net.Socket;

public class WebKioskCardReaderService extends WebSocketService{

	public WebKioskCardReaderService(HttpServer server) {
		super(server);
	}

	@Override
	public HttpService serve(int i, Socket socket) throws IOException {
		return new WebKioskCardReaderService(server, i, socket);
	}
	
	public WebKioskCardReaderService(HttpServer server, int i, Socket socket) throws IOException{
		super(server, i, socket);
	}
}
