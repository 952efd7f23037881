package dksh.dataport.protocol.mcp;

import dksh.dataport.Peers;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.UnaryOperator;

/**
 * Device end of the MCP link layer for tests: answers S-frame requests with a zero result and
 * I-frames with the application reply made by {@code app}, keeping the sequence bits.
 */
public class McpDevice implements Peers.Device {

	final UnaryOperator<int[]> app;
	final boolean corruptEdc;

	public McpDevice(UnaryOperator<int[]> app, boolean corruptEdc) {
		this.app = app;
		this.corruptEdc = corruptEdc;
	}

	/** da sa pcb lenH lenL hedc data edc, both checks being XORs. */
	public static byte[] frame(int pcb, int[] data, boolean corruptEdc) {
		byte[] f = new byte[data.length + 7];
		f[0] = 0x00; f[1] = 0x01; f[2] = (byte) pcb;
		// The length is big-endian. For example, 300 data bytes give 0x01, 0x2C.
		f[3] = (byte) (data.length / 256); f[4] = (byte) (data.length % 256);
		// The header check is the XOR of the first five bytes. The EDC is the XOR of the data
		// alone.
		f[5] = (byte) (f[0] ^ f[1] ^ f[2] ^ f[3] ^ f[4]);
		int edc = 0;
		for (int i = 0; i < data.length; i++) { f[6 + i] = (byte) data[i]; edc ^= data[i]; }
		f[f.length - 1] = (byte) (corruptEdc ? edc ^ 0x5A : edc);
		return f;
	}

	@Override
	public void run(InputStream in, OutputStream out) throws Exception {
		while (true) {
			byte[] h = Peers.read(in, 6);
			// The body read is the data plus one EDC byte. Incoming checks are read but not
			// verified.
			int len = (h[3] & 0xff) * 256 + (h[4] & 0xff);
			byte[] body = Peers.read(in, len + 1);
			int[] data = new int[len];
			for (int i = 0; i < len; i++) data[i] = body[i] & 0xff;
			int pcb = h[2] & 0xff;
			// An S-frame request has top bits 10 and bits 4-5 set to 01. The reply sets bits 4-5
			// to 10, keeps the low nibble and carries a single zero.
			if ((pcb & 0xC0) == 0x80 && (pcb & 0x30) == 0x10) {	// S-frame request
				out.write(frame(0x80 | 0x20 | (pcb & 0x0F), new int[] {0}, false));
			} else if ((pcb & 0xC0) == 0x00) {	// I-frame
				// For example, pcb 0x00 gives reply 0x21, and pcb 0x03 gives 0x22. The reply flips
				// the send bit into bit 0 and carries the next bit into bit 1.
				int sendSeq = (pcb & 0x02) / 2, nextSeq = pcb & 0x01;
				int reply = 0x20 | (nextSeq == 1 ? 0x02 : 0) | ((sendSeq + 1) % 2);
				// Only I-frame replies are corrupted, so S-frame exchanges still succeed when
				// corruptEdc is set.
				out.write(frame(reply, app.apply(data), corruptEdc));
			}
			out.flush();
		}
	}
}
