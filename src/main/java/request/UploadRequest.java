/*
 * Builds the upload request for a local file path. It reads the file's size and type, picks a
 * server file name, and stores the resulting UploadFileRequest as the attachment that
 * RequestManager.findUploadRequest matches on. The message is serialized and sent behind a single
 * zero byte in an UPLOAD packet.
 */
package request;

import android.content.Context;

import com.bmob.btp.callback.UploadListener;
import com.bmob.utils.BmobLog;

import java.io.File;
import java.nio.ByteBuffer;

import message.Message;
import message.UploadFileRequest;
import app.packet.BinaryPacket;
import common.FileTypes;

public final class UploadRequest extends Request {
	private Context context;
	private String filePath;

	public UploadRequest(Context context, int id, String filePath,
			UploadListener listener) {
		super(id, protocol.RequestType.UPLOAD, listener);
		this.context = context;
		this.filePath = filePath;
	}

	/**
	 * 构建请求
	 * 
	 * @return
	 */
	@Override
	public final ByteBuffer buildPayload() {
		Message attr;
		// 文件大小
		long fileSize = new File(filePath).length();
		// 文件类型
		FileTypes.TypeInfo fileType = FileTypes.findType(filePath);
		// File.length gives 0 for a missing file, and a path with no recognised type maps to type
		// 0.
		int type = (fileType == null) ? 0 : fileType.typeId;

		// 文件名称格式
		String fileName = db.DbManager.getInstance(context).findUploadName(filePath);
		// A name already stored for this path is reused. Otherwise a generated name is used and
		// given the type's extension: if getExtension returns "mp4", the name becomes name.mp4,
		// and a null or empty extension adds nothing.
		if(fileName == null){
			//如果没有在本地找的到文件名，则随机生成文件名，并拼接上后缀名
			fileName = com.bmob.utils.AppUtils.generateFileName();
			String suffix = FileTypes.getExtension(type);
			if(suffix != null && !suffix.equals("")){
				fileName = fileName+"."+suffix;
			}
		}
		BmobLog.i("RequestUpload -->fileSize = " + fileSize + ",fileType = "
				+ type + ",fileName = " + fileName);
		attr = new UploadFileRequest(fileName, fileSize, type,
				filePath);
		// The attachment is set before serializing, so findUploadRequest can match this request
		// from this point on.
		this.setAttachment(attr);
		byte[] data = attr.serialize();
		int len = data.length;
		byte[] bytes = new byte[len + 1];
		// The body is the zero byte followed by the serialized message, one byte longer than the
		// message.
		bytes[0] = 0;
		for (int n = 0; n < len; n++) {
			bytes[n + 1] = data[n];
		}
		return (new BinaryPacket((short) this.getId(), protocol.RequestType.UPLOAD, bytes))
				.toByteBuffer();
	}
}
