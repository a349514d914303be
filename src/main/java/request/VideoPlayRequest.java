/*
 * Asks for a file to be played by sending an EventFileRequest with sub type 2 for the given file
 * name, as message type 5 in a command packet. buildMessage also stores that message as this
 * request's attachment.
 */
package request;

import com.bmob.btp.callback.VideoPlayListener;

import java.nio.ByteBuffer;

import message.EventFileRequest;

/**
 * 视频播放请求
 * 
 */
public final class VideoPlayRequest extends Request {

	private String fileName;

	public VideoPlayRequest(int id, String fileName, VideoPlayListener listener) {
		super(id, protocol.RequestType.COMMAND, listener);
		this.fileName = fileName;
	}

	@Override
	public final ByteBuffer buildPayload() {
		int subType = 2;
		EventFileRequest vp = new EventFileRequest(fileName, subType);
		return buildMessage(this.getId(), 5, vp);
	}
}
