/*
 * Sends a caller-built TaskDataRequest as message type 6 inside a command packet. buildMessage
 * also records that message as the request's attachment.
 */
package request;

import com.bmob.btp.callback.CommonListener;

import java.nio.ByteBuffer;

import message.TaskDataRequest;

public final class DataRequest extends Request {


	private TaskDataRequest info;

	public DataRequest(int id, TaskDataRequest info,
			CommonListener listener) {
		super(id, protocol.RequestType.COMMAND, listener);
		this.info = info;
	}

	/**
	 * 请求数据命令对象
	 * 
	 * @return
	 */
	@Override
	public final ByteBuffer buildPayload() {
		return this.buildMessage(this.getId(), 6, info);
	}
}
