/*
 * Reads a video play-address reply whose URL arrives as Base64 AES ciphertext. decrypt replaces
 * url with the plaintext and returns this.
 */
package model;

import android.util.Base64;

import crypto.CipherUtil;

import org.json.JSONException;
import org.json.JSONObject;

import protocol.RequestType;
import protocol.CipherSpec;
import util.ByteUtils;

/**
 * 视频播放地址的应答(GetData5): 状态和加密的播放地址
 */
public final class VideoPlayReply {

	private byte state; // 0,1有效, 2无效的视频
	private String url; // 播放地址: Base64的AES密文, 解密后为明文

	public VideoPlayReply(JSONObject jsonObject) throws JSONException {
		this.state = (byte) jsonObject.getInt("s");
		this.url = jsonObject.optString("u", "");
	}

	public final byte getState() {
		return state;
	}

	public final String getUrl() {
		return url;
	}

	/** 用与LoginResponse相同的16字节向量(命令号, 类型, 固定填充)解密播放地址 */
	public final VideoPlayReply decrypt(int id, RequestType type) {
		// An empty url skips decryption. decrypt overwrites url in place, so a second call would
		// try to decrypt plaintext.
		if (url.length() > 0) {
			byte[] hid = ByteUtils.toShortBytes(id);
			// Example: id 258 (0x0102) with COMMAND (3) gives key bytes 1,2,3, then 1..9, then
			// 0..3.
			byte[] key = new byte[16];
			key[0] = hid[0];
			key[1] = hid[1];
			key[2] = (byte) type.getValue();
			for (int i = 3; i < 12; i++) {
				key[i] = (byte) (i - 2);
			}
			for (int i = 12; i < 16; i++) {
				key[i] = (byte) (i - 12);
			}
			url = ByteUtils.bytesToString(CipherUtil.decrypt(
					Base64.decode(url, Base64.DEFAULT), key, CipherSpec.AES));
		}
		return this;
	}
}
