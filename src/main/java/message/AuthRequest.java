/*
 * Builds the second-handshake authentication request. The constructor stores the token and client
 * details, and serialize turns them into a JSON object with the short keys tk, ct, cr, ip and ver,
 * then encodes it to bytes through ByteUtils. What goes to the log is a copy with tk masked, while
 * the unmasked text is what gets returned. A null field is left out of the JSON, because org.json
 * drops any key put with a null value.
 */
package message;

import com.bmob.utils.BmobLog;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import util.ByteUtils;

/**
 * 多模块用户认证 通过授权标识进行用户认证
 */
public final class AuthRequest implements Serializable, Encodable {
    private static final long serialVersionUID = 1L;

    private String token; // 授权标识
    private String clientType; // 客户端类型
    private String clientRegion; // 客户端区域号
    private String clientIp; // 客户端IP
    private String version; // 版本号

    public AuthRequest(String token, String ct, String cr,
            String ip, String version) {
        // Sent as the auth token under "tk".
        this.token = token;
        this.clientType = ct;
        this.clientRegion = cr;
        this.clientIp = ip;
        this.version = version;
    }

    @Override
    public final byte[] serialize() {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("tk", this.token);
            jsonObject.put("ct", this.clientType);
            jsonObject.put("cr", this.clientRegion);
            jsonObject.put("ip", this.clientIp);
            jsonObject.put("ver", this.version);
            // 日志中不输出授权标识
            JSONObject logObject = new JSONObject(jsonObject.toString());
            logObject.put("tk", "***");
            BmobLog.i("第二次握手发送的json:"+logObject.toString());
            return ByteUtils.stringToBytes(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached only after a JSON error, and an empty body is sent.
        return ByteUtils.stringToBytes("");
    }
}
