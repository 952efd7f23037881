/*
 * Callback a JWinsockServer makes on a new thread for each stored client.
 */
package dksh.winsock;

public interface JWinsockServerListener {
	public void clientConnected(int index, final JWinsock clientWinsock);
}
