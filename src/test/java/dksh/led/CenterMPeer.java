/*
 * Listens on loopback with a daemon thread that serves one connection at a time until the server
 * socket closes. Each frame has an 8-byte header and then a control block. A block longer than 16
 * whose byte 9 is 0x04 has its window, alignment, position, size and text queued in texts. Every
 * frame gets a 19-byte reply that echoes the first four header bytes and control byte 2.
 */
package dksh.led;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A CenterM LED controller on loopback for the tests: it takes the frames the project sends, answers
 * each with the success reply, and keeps the static texts as "window,align,x,y,w,h,text".
 */
public class CenterMPeer implements AutoCloseable {
	public final ServerSocket server;
	public final LinkedBlockingQueue<String> texts = new LinkedBlockingQueue<>();

	public CenterMPeer(int port) throws IOException {
		server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while(!server.isClosed()) {
				// An end of stream or read error ends that connection only; closing the server
				// makes accept throw, which ends the loop.
				try(Socket s = server.accept()) { serve(s); } catch(IOException e) {}
			}
		}, "CenterM peer");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	private void serve(Socket s) throws IOException {
		DataInputStream in = new DataInputStream(s.getInputStream());
		OutputStream out = s.getOutputStream();
		while(true) {
			byte[] head = new byte[8];
			in.readFully(head);
			// Little-endian length: header bytes 4 and 5 of 0x20 and 0x01 give 0x20 | 0x100 = 288
			// control bytes.
			byte[] control = new byte[(head[4] & 0xFF) | (head[5] & 0xFF) << 8];
			in.readFully(control);
			int ccLength = (control[5] & 0xFF) | (control[6] & 0xFF) << 8;
			if(ccLength > 16 && control[9] == 0x04) { // static text to window
				int p = 9;
				StringBuilder text = new StringBuilder();
				// The text starts 16 bytes after offset 9 and stops at a zero byte or at the end
				// of the block.
				for(int i = p + 16; i < p + ccLength && control[i] != 0; i++) text.append((char)(control[i] & 0xFF));
				texts.add(control[p + 1] + "," + control[p + 3] + "," + word(control, p + 4) + "," + word(control, p + 6) + ","
						+ word(control, p + 8) + "," + word(control, p + 10) + "," + text);
			}
			byte[] reply = new byte[19];
			System.arraycopy(head, 0, reply, 0, 4);
			reply[4] = 11;
			reply[8] = 0x68;
			reply[9] = 0x32;
			reply[10] = control[2];
			reply[11] = 0x7B;
			reply[12] = 0; // result: accepted
			out.write(reply);
			out.flush();
		}
	}

	/**
	 * Big-endian, unlike the length fields: bytes 0x00 and 0x40 read as 64.
	 */
	private static int word(byte[] b, int i) {
		return (b[i] & 0xFF) << 8 | (b[i + 1] & 0xFF);
	}

	@Override
	public void close() throws IOException {
		server.close();
	}
}
