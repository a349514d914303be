/*
 * Builds a command packet whose whole body is the two bytes ByteUtils.toShortBytes gives for the
 * value 3, tagged with this request's id.
 */
package request;

import com.bmob.btp.callback.CommandListener;

import java.nio.ByteBuffer;

import app.packet.BinaryPacket;
import util.ByteUtils;

public final class CommandRequest extends Request {


	public CommandRequest(int id, CommandListener listener) {
		super(id, protocol.RequestType.COMMAND, listener);
	}



	/**
	 * 构建发送命令请求
	 * 
	 * @return
	 */
	@Override
	public final ByteBuffer buildPayload() {
		// This path does not go through buildMessage, so no attachment is set and getAttachment
		// stays null.
		byte[] data = ByteUtils.toShortBytes(3);
		return (new BinaryPacket((short) this.getId(), protocol.RequestType.COMMAND, data))
				.toByteBuffer();
	}
}
