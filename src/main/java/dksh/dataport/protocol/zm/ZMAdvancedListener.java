/*
 * Callbacks for image size and image data chunks, command and LED acknowledgements, and DIP
 * readings, each tagged with a bid.
 */
package dksh.dataport.protocol.zm;

public interface ZMAdvancedListener {

	public void imageSizeReported(int bid, int width, int height);
	public void imageDataReceived(int bid, int offset, byte[] data);
	
	public void commandACK(int bid, ZMCommand zmcmd);
	
	public void ledACK(int bid, int shelfID, int ledID);
	public void ledDIP(int bid, int dip);
}
