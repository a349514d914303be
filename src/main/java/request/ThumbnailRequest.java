/*
 * Requests a thumbnail for a file name and numeric file type by sending a message.ThumbnailRequest
 * as message type 1 in a command packet.
 */
package request;

import com.bmob.btp.callback.ThumbnailListener;

import java.nio.ByteBuffer;

public final class ThumbnailRequest extends Request {


	private String fileName;
	private int fileType;

	public ThumbnailRequest(int id, String fileName, int fileType,
			ThumbnailListener listener) {
		super(id, protocol.RequestType.COMMAND, listener);
		this.fileName = fileName;
		this.fileType = fileType;
	}

	/**
	 * 构建数据
	 * 
	 * @return
	 */
	@Override
	public final ByteBuffer buildPayload() {
		// The message class is written fully qualified because it shares its simple name with this
		// request class.
		message.ThumbnailRequest tr = new message.ThumbnailRequest(fileName, fileType);
		return this.buildMessage(this.getId(), 1, tr);
	}
}
