/*
 * Reads the upload handshake reply that tells the uploader how to continue. sg, md and bz are
 * required and throw JSONException when missing. uc and cp default to 0, which means no chunks
 * uploaded and no compression, and un defaults to an empty string.
 */
package model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传握手的返回: 标志, 位置模式, 分片大小, 已上传分片数, 压缩标识, 已完成时的文件名
 */
public final class HandshakeReply {

	private int sign; // 分片标志 protocol.SignType
	private int mode; // 分片位置: 0为2字节大端, 1为4字节小端
	private int bufferSize; // 分片大小
	private int uploadedChunks; // 已上传的分片数
	private int compressMode; // 1为压缩分片内容
	private String fileName; // 文件已存在(COMPLETE)时的文件名

	public HandshakeReply(JSONObject jsonObject) throws JSONException {
		this.sign = jsonObject.getInt("sg");
		this.mode = jsonObject.getInt("md");
		this.bufferSize = jsonObject.getInt("bz");
		this.uploadedChunks = jsonObject.optInt("uc");
		this.compressMode = jsonObject.optInt("cp");
		this.fileName = jsonObject.optString("un", "");
	}

	public final int getSign() {
		return sign;
	}

	public final int getMode() {
		return mode;
	}

	public final int getBufferSize() {
		return bufferSize;
	}

	public final int getUploadedChunks() {
		return uploadedChunks;
	}

	public final int getCompressMode() {
		return compressMode;
	}

	public final String getFileName() {
		return fileName;
	}
}
