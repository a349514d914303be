/*
 * Builds a HEARTBEAT packet with no body, carrying only this request's id. The request is created
 * with a null listener, so no callback is ever tied to it.
 */
package request;

import android.content.Context;

import java.nio.ByteBuffer;

import app.packet.BinaryPacket;

/**
 * 心跳包
 * 
 */
public final class HeartbeatRequest extends Request {


	public HeartbeatRequest(Context context, int id) {
		super(id, protocol.RequestType.HEARTBEAT, null);
	}



	/**
	 * 构建心跳包
	 * 
	 * @return
	 */
	@Override
	public final ByteBuffer buildPayload() {
		return (new BinaryPacket((short) this.getId(), protocol.RequestType.HEARTBEAT, null))
				.toByteBuffer();
	}
}
