/*
 * Builds a command packet whose body is only the two-byte encoding of 0, tagged with this
 * request's id so that a reply can be matched to it in RequestManager.
 */
package request;

import com.bmob.btp.callback.CommonListener;

import java.nio.ByteBuffer;

import app.packet.BinaryPacket;
import util.ByteUtils;

public final class CommonRequest extends Request {
	

	public CommonRequest(int id, CommonListener listener) {
		super(id, protocol.RequestType.COMMAND, listener);
	}





	/**
	 * 构建命令请求
	 * 
	 * @return
	 */
	@Override
	public final ByteBuffer buildPayload() {
		// No attachment is set here, so getAttachment stays null for this request.
		byte[] data = ByteUtils.toShortBytes(0);
		return (new BinaryPacket((short) this.getId(), protocol.RequestType.COMMAND, data))
				.toByteBuffer();
	}
}
