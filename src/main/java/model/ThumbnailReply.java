/*
 * Reads a thumbnail reply. s is required and throws when missing; tn and ou default to empty
 * strings, so callers check state rather than testing for null.
 */
package model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 生成缩略图的应答(GetData1)
 */
public final class ThumbnailReply {

	private byte state; // 1成功, 0失败
	private String thumbnailPath; // 缩略图文件名
	private String originalUrl; // 原图地址

	public ThumbnailReply(JSONObject jsonObject) throws JSONException {
		this.state = (byte) jsonObject.getInt("s");
		this.thumbnailPath = jsonObject.optString("tn", "");
		this.originalUrl = jsonObject.optString("ou", "");
	}

	public final byte getState() {
		return state;
	}

	public final String getThumbnailPath() {
		return thumbnailPath;
	}

	public final String getOriginalUrl() {
		return originalUrl;
	}
}
