/*
 * Builds an HttpService for each accepted socket and its index.
 */
package dksh.web;

import java.io.IOException;
import java.net.Socket;

public interface HttpServiceProvider {
  HttpService serve(int index, Socket socket) throws IOException;
}
