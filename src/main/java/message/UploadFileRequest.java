/*
 * Builds the upload-file handshake request, which carries the file name, size, type and path under
 * fn, fz, ft and fp. The getters return the constructor values unchanged, and serialize encodes
 * the JSON to bytes through ByteUtils. On a JSONException the stack trace is printed and the bytes
 * of an empty string are returned.
 */
package message;

import com.bmob.utils.BmobLog;

import org.json.JSONException;
import org.json.JSONObject;

import util.ByteUtils;

/**
 * 上传文件握手请求
 */
public final class UploadFileRequest extends Message {
    private static final long serialVersionUID = 1L;
    private String fileName; // 文件名
    private long fileSize; // 文件大小
    private int fileType; // 文件类型
    private String filePath; // 文件路径

    public final String getFileName() {
        return this.fileName;
    }

    public final long getFileSize() {
        return this.fileSize;
    }

    public final int getFileType() {
        return this.fileType;
    }

    public final String getFilePath() {
        return this.filePath;
    }

    public UploadFileRequest(String fileName, long fileSize, int fileType,
            String filePath) {
        this.fileName = fileName;
        this.fileType = fileType;
        this.fileSize = fileSize;
        this.filePath = filePath;
    }

    @Override
    public final byte[] serialize() {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("fn", this.fileName);
            // fz is written as a JSON long, so a size beyond the int range keeps its full value.
            jsonObject.put("fz", this.fileSize);
            jsonObject.put("ft", this.fileType);
            jsonObject.put("fp", this.filePath);
            // The whole request, file path included, goes to the log.
            BmobLog.i("BTPUploadFile-->文件握手发送的json:"+jsonObject.toString());
            return ByteUtils.stringToBytes(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ByteUtils.stringToBytes("");
    }
}
