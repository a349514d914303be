/*
 * Builds the GetData5 request. It puts the file name under fn and the constant 2 under t, logs the
 * JSON, and encodes it to bytes through ByteUtils. A JSON error gives back the bytes of an empty
 * string.
 */
package message;

import com.bmob.utils.BmobLog;

import org.json.JSONException;
import org.json.JSONObject;

import util.ByteUtils;

/**
 * GetData5请求
 */
public final class EventFileRequest extends Message {
	private static final long serialVersionUID = 1L;
	private String fileName; // 事件文件名
	private int type; // 固定为2
	
	public EventFileRequest(String fileName,int type){
		this.fileName = fileName;
		// The type argument is ignored, so "t" is always sent as 2.
		this.type = 2;
	}
	
	@Override
    public final byte[] serialize() {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("fn", this.fileName);
            jsonObject.put("t", this.type);
            BmobLog.i("GetData5请求发送的json:"+jsonObject.toString());
            return ByteUtils.stringToBytes(jsonObject.toString());
        } catch (JSONException e) {
            return ByteUtils.stringToBytes("");
        }
    }
}
