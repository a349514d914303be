/*
 * Builds the download-file handshake request. serialize writes the file name under fn and the
 * buffer size under bz, logs the JSON in full, and encodes it to bytes through ByteUtils.
 */
package message;

import com.bmob.utils.BmobLog;

import org.json.JSONException;
import org.json.JSONObject;

import util.ByteUtils;

/**
 * 下载文件握手请求
 */
public final class DownloadFileRequest extends Message {
    private static final long serialVersionUID = 1L;
    private String fileName; // 文件名
    /**
     * type is never serialized, and only fn and bz are sent, so setType changes nothing on the
     * wire.
     */
    private int type;
    /**
     * Holds the buffer size given to the constructor, which is sent as it is under bz with no
     * range check.
     */
    private int bufferSize;

	public final int getType() {
		return type;
	}

	public final void setType(int type) {
		this.type = type;
	}

	public final String getFileName() {
        return this.fileName;
    }

    public DownloadFileRequest(String fn,int bf) {
        this.fileName = fn;
		this.bufferSize = bf;
    }

    @Override
    public final byte[] serialize() {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("fn", this.fileName);
            jsonObject.put("bz", this.bufferSize);
            BmobLog.i("下载文件握手发送的json:"+jsonObject.toString());
            return ByteUtils.stringToBytes(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached only after a JSONException is caught and its stack trace printed, so the caller
        // gets the bytes of an empty string instead of JSON.
        return ByteUtils.stringToBytes(""); 
    }
}
