/*
 * Implements Connection without a network: each write is copied into a list, and static helpers
 * build server packets and read a packet's command id. A test can feed a frame to a receive
 * handler and then inspect what the client wrote back.
 */
package net;

import android.content.Context;

import app.packet.BinaryPacket;
import btp.BTPReceiveDataHandler;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import protocol.RequestType;
import transport.DataHandler;

/** Test connection: records what the client writes; builds server packets. */
public class RecordingConnection implements Connection {
	/**
	 * Writes in call order; tests read, for example, the LOGIN packet written after a handshake
	 * reply.
	 */
	public final List<byte[]> writes = new ArrayList<byte[]>();

	@Override
	public void write(ByteBuffer buffer) {
		// Copies only the remaining bytes and moves the buffer's position to its limit.
		byte[] data = new byte[buffer.remaining()];
		buffer.get(data);
		writes.add(data);
	}

	@Override
	public boolean isOpen() {
		return true;
	}

	@Override
	public void setResponseHandler(DataHandler handler) {
	}

	@Override
	public InetSocketAddress getRemoteAddress() {
		return new InetSocketAddress("127.0.0.1", 20007);
	}

	/** Command id of a written packet. */
	public static short idOf(byte[] packet) {
		// Bytes 2 and 3 hold the id big-endian; 0x01 then 0x02 give 258.
		return (short) (((packet[2] & 0xff) << 8) | (packet[3] & 0xff));
	}

	/** A whole packet whose payload is the parts joined (byte[] or String). */
	public static byte[] packet(int id, RequestType type, Object... parts) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object p : parts) {
			// Strings are encoded as UTF-8; any other part must be a byte array or the cast
			// throws.
			out.write(p instanceof String ? ((String) p).getBytes("UTF-8") : (byte[]) p);
		}
		return new BinaryPacket((short) id, type, out.toByteArray()).toByteBuffer().array();
	}

	/** Hands one frame to a receive handler on this connection. */
	public void feed(Context context, byte[] frame) {
		// A new handler per frame, bound to this connection, so any reply it sends lands in
		// writes.
		new BTPReceiveDataHandler(context, this).handle(new Frame(frame));
	}
}
