/*
 * Builds the download request for one file name. It reads saved progress from DbManager to decide
 * whether the server is asked to resume. The DownloadFileRequest is stored as the attachment that
 * RequestManager.findDownloadRequest matches on, then serialized and sent behind a single zero
 * byte in a DOWNLOAD packet.
 */
package request;

import android.content.Context;

import com.bmob.btp.callback.DownloadListener;

import java.nio.ByteBuffer;

import message.DownloadFileRequest;
import app.packet.BinaryPacket;

public final class DownloadRequest extends Request {
	private Context context;
	private String fileName;

	public DownloadRequest(Context context, int id, String fileName,
			DownloadListener listener) {
		super(id, protocol.RequestType.DOWNLOAD, listener);
		this.context = context;
		this.fileName = fileName;
	}

	/**
	 * 构建请求
	 * 
	 * @return
	 */
	@Override
	public final ByteBuffer buildPayload() {
		/*
		 * Check downloading point at here: If downloading point is greater than zero,
		 * it means that the task is continuing!
		 */
		byte signType = 0;
		int point = db.DbManager.getInstance(
				context).getDownloadPoint(fileName);
		// A zero or negative saved point leaves signType at 0, which marks a fresh download.
		if (point > 0) {
			signType = protocol.SignType.RESUME;
		}
		DownloadFileRequest attr;
		
		//添上下载的偏移量
		int filePoint = db.DbManager.getInstance(
				context).getDownloadBuffer(fileName);
		// The offset comes from a separate lookup, getDownloadBuffer, not from the point checked
		// above.
		attr = new DownloadFileRequest(fileName, filePoint);
		// Setting the attachment before setType works because the same object is stored.
		// findDownloadRequest can only match this request once this line has run.
		this.setAttachment(attr);
		attr.setType(signType);
		// 构建数据
		byte[] data = attr.serialize();
		int len = data.length;
		byte[] bytes = new byte[len + 1];
		// The zero byte comes before the message, so a 40-byte serialization becomes a 41-byte
		// body.
		bytes[0] = 0;
		for (int n = 0; n < len; n++) {
			bytes[n + 1] = data[n];
		}
		return (new BinaryPacket((short) this.getId(), protocol.RequestType.DOWNLOAD, bytes))
				.toByteBuffer();
	}
}
