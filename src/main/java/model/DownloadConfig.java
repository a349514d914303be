/*
 * Reads the download handshake reply. fz, md and bz are required, so a missing key throws
 * JSONException from the constructor. Only ft is optional.
 */
package model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 下载握手的返回: 文件大小, 文件类型, 位置模式, 分片大小
 */
public final class DownloadConfig {

	private long fileSize;
	private int fileType; // 文件类型
	private int mode; // 分片位置: 0为2字节大端, 1为4字节小端
	private int bufferSize; // 分片大小

	public DownloadConfig(JSONObject jsonObject) throws JSONException {
		this.fileSize = jsonObject.getLong("fz");
		// Missing ft gives 0.
		this.fileType = jsonObject.optInt("ft");
		this.mode = jsonObject.getInt("md");
		this.bufferSize = jsonObject.getInt("bz");
	}

	public final long getFileSize() {
		return fileSize;
	}

	public final int getFileType() {
		return fileType;
	}

	public final int getMode() {
		return mode;
	}

	public final int getBufferSize() {
		return bufferSize;
	}
}
