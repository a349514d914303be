/*
 * Builds the GetData6 request as one flat JSON object with twelve keys, fn through ep, which is
 * logged in full and encoded to bytes through ByteUtils. Only the file name, note, point type,
 * serial number, device number and encrypt flag come from the caller. The other values are
 * constants set in the constructor. A JSONException gives back the bytes of an empty string
 * instead of throwing.
 */
package message;

import com.bmob.utils.BmobLog;

import org.json.JSONException;
import org.json.JSONObject;

import util.ByteUtils;

/**
 * GetData6请求
 */
public final class TaskDataRequest extends Message {
    private static final long serialVersionUID = 1L;
    private String fileName; // 文件名
    private int partNumber; // 固定为1
    private boolean timeoutFlag; // 固定为false
    private String note;
    private int dataRate; // 固定为0
    private int bitrate; // 固定为0
    private int subBitrate; // 固定为0
    private int pointType;
    private int serialNo;
    private int deviceNo;
    private boolean repeatFlag; // 固定为false
    private boolean encryptFlag;

    public TaskDataRequest(
            String fileName, int partNumber, boolean timeoutFlag,
            String note, int dataRate, int bitrate, int subBitrate,
            int pointType, int serialNo, int deviceNo, boolean repeatFlag,
            boolean encryptFlag) {
        this.fileName = fileName;
        // The partNumber, timeoutFlag, dataRate, bitrate, subBitrate and repeatFlag arguments are
        // ignored. These fields are always 1, false or 0 as set here, and callers cannot change
        // them.
        this.partNumber = 1;
        this.timeoutFlag = false;
        this.note = note;
        this.dataRate = 0;
        this.bitrate = 0;
        this.subBitrate = 0;
        this.pointType = pointType;
        this.serialNo = serialNo;
        this.deviceNo = deviceNo;
        this.repeatFlag = false;
        this.encryptFlag = encryptFlag;
    }

    @Override
    public final byte[] serialize() {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("fn", this.fileName);
            jsonObject.put("pn", this.partNumber);
            jsonObject.put("to", this.timeoutFlag);
            // A null note makes org.json drop the nt key entirely instead of sending a null value.
            jsonObject.put("nt", this.note);
            jsonObject.put("dr", this.dataRate);
            jsonObject.put("bt", this.bitrate);
            jsonObject.put("sbt", this.subBitrate);
            jsonObject.put("pt", this.pointType);
            jsonObject.put("sn", this.serialNo);
            jsonObject.put("dn", this.deviceNo);
            jsonObject.put("rp", this.repeatFlag);
            // ep carries the caller's encryptFlag as a JSON boolean. to and rp are booleans too,
            // but they are always false.
            jsonObject.put("ep", this.encryptFlag);
            BmobLog.i("GetData6请求发送的json:"+jsonObject.toString());
            return ByteUtils.stringToBytes(jsonObject.toString());
        } catch (JSONException e) {
            return ByteUtils.stringToBytes("");
        }
    }
}
