/*
 * Callbacks from a JWinsock for each received batch and for remote close.
 */
package dksh.winsock;

public interface JWinsockListener {
	public void remoteClosed(int index, final JWinsock clientWinsock);
	public void dataReceived(int index, final JWinsock clientWinsock, final String dataStr, final int[] data);
}
