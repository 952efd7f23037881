/*
 * A Modbus RTU slave for tests that plays a device on a Peers link. Each pass reads one request
 * frame. Functions 0x0F and 0x10 are followed by a byte count and that many data bytes. The CRC is
 * checked, and jamod parses the frame and builds the answer from the slave's process image. The
 * reply is written back with its own CRC16.
 */
package dksh.dataport.protocol.modbus;

import dksh.dataport.Peers;
import dksh.dataport.crc.CRC16IBM;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import net.wimpi.modbus.ModbusCoupler;
import net.wimpi.modbus.io.BytesInputStream;
import net.wimpi.modbus.io.BytesOutputStream;
import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ModbusResponse;
import net.wimpi.modbus.procimg.ProcessImage;

/**
 * Modbus RTU slave for tests: unit, function, data, CRC16 frames answered by jamod from a
 * process image. Frames for another unit or with a bad CRC get no answer.
 */
public class RtuSlave implements Peers.Device {

	/**
	 * Only requests whose first byte equals this unit number are answered.
	 */
	final int unit;
	final ProcessImage image;
	/**
	 * Volatile so that a test thread can read the count of frames dropped for a bad CRC while run
	 * loops on the peer thread.
	 */
	public volatile int badFrames = 0;

	public RtuSlave(int unit, ProcessImage image) {
		this.unit = unit;
		this.image = image;
	}

	@Override
	public void run(InputStream in, OutputStream out) throws Exception {
		while (true) {
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			// Every supported request starts with six bytes, so they are read before the function
			// code decides whether more follow.
			byte[] head = Peers.read(in, 6);	// unit, function, address, count/value
			frame.writeBytes(head);
			// Only the write-multiple functions carry a byte count and a data block between the
			// fixed head and the CRC.
			if (head[1] == 0x0F || head[1] == 0x10) {
				int count = in.read();
				frame.write(count);
				frame.writeBytes(Peers.read(in, count));
			}
			byte[] body = frame.toByteArray();
			byte[] crc = Peers.read(in, 2);
			byte[] expected = CRC16IBM.getCRCBytes(body, 0, body.length);
			// A bad CRC is counted and skipped, while a frame for another unit below is dropped
			// without counting.
			if (crc[0] != expected[0] || crc[1] != expected[1]) { badFrames++; continue; }
			if ((body[0] & 0xff) != unit) continue;
			ModbusRequest request = ModbusRequest.createModbusRequest(body[1] & 0xff);
			// Headless means there is no TCP header, so readFrom takes the unit and function code
			// straight from the start of body.
			request.setHeadless();
			request.readFrom(new BytesInputStream(body));
			ModbusResponse response;
			// ModbusCoupler holds a single shared process image, so it is set and read under one
			// lock; otherwise another slave thread could swap the image before createResponse
			// reads it.
			synchronized (ModbusCoupler.class) {
				ModbusCoupler.getReference().setProcessImage(image);
				response = request.createResponse();
			}
			response.setHeadless();
			response.setUnitID(unit);
			BytesOutputStream bytes = new BytesOutputStream(256);
			response.writeTo(bytes);
			// The reply is the response bytes plus two trailing bytes for the CRC, which is
			// computed over the response bytes only.
			byte[] reply = new byte[bytes.size() + 2];
			System.arraycopy(bytes.getBuffer(), 0, reply, 0, bytes.size());
			byte[] replyCrc = CRC16IBM.getCRCBytes(reply, 0, bytes.size());
			reply[reply.length - 2] = replyCrc[0];
			reply[reply.length - 1] = replyCrc[1];
			out.write(reply);
			out.flush();
		}
	}
}
