/*
 * Declares a client taking a URL; its constructor and main method are empty.
 */
package dksh.web;

public class WebSocketClient {

  public WebSocketClient(final String url) {
    
  }

  public static void main(String[] args) {

  }
  
}
