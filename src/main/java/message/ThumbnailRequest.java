/*
 * Builds the thumbnail-generation request, whose JSON holds the file name under fn and the
 * thumbnail ID under sid. serialize logs the JSON and encodes it through ByteUtils, or returns the
 * bytes of an empty string if a JSONException is caught.
 */
package message;

import com.bmob.utils.BmobLog;

import org.json.JSONException;
import org.json.JSONObject;

import util.ByteUtils;

/**
 * 生成缩略图请求
 */
public final class ThumbnailRequest extends Message {
	private static final long serialVersionUID = 1L;
	private String fileName; // 文件名
	private int thumbnailId; // 缩略图标识
	
	/**
	 * sid is stored as the thumbnail ID and sent under "sid".
	 */
	public ThumbnailRequest(String fn,int sid){
		this.fileName = fn;
		this.thumbnailId = sid;
	}
	
	@Override
    public final byte[] serialize() {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("fn", this.fileName);
            jsonObject.put("sid", this.thumbnailId);
            BmobLog.i("生成缩略图请求发送的json:"+jsonObject.toString());
            return ByteUtils.stringToBytes(jsonObject.toString());
        } catch (JSONException e) {
            return ByteUtils.stringToBytes("");
        }
    }
}
