/*
 * Builds the first handshake message as JSON and returns it as bytes through
 * ByteUtils.stringToBytes. The message carries the bundle id, key, signature, version, client IP
 * and transfer mode. A copy with the key and signature masked is logged before the real bytes are
 * returned.
 */
package message;

import com.bmob.utils.BmobLog;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import util.ByteUtils;

/**
 * 第一次握手请求
 */
public final class LoginRequest implements Serializable, Encodable {
    private static final long serialVersionUID = 1L;

    private long bundleId;
    private String key;
    private String version; // 版本号
    private String clientIp; // 客户端IP
    private String sign; // 签名
    private int mode; // 传输模式

    public LoginRequest() {

    }

    public LoginRequest(long bid, String key, String ver,
            String ip, String sign, int transfermode) {
        this.bundleId = bid;
        this.key = key;
        this.sign = sign;
        this.version = ver;
        this.clientIp = ip;
        this.mode = transfermode;
    }

    @Override
    public final byte[] serialize() {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("bid", this.bundleId);
            jsonObject.put("key", this.key);
            jsonObject.put("sign", this.sign);
            jsonObject.put("ver", this.version);
            jsonObject.put("ip", this.clientIp);
            // Client type is fixed at 2 for every request, not taken from a field.
            jsonObject.put("ctype", 2); // 客户端类型
            jsonObject.put("mode", this.mode); // 传输模式
            // 日志中不输出密钥和签名
            JSONObject logObject = new JSONObject(jsonObject.toString());
            logObject.put("key", "***");
            logObject.put("sign", "***");
            BmobLog.i("第一次握手发送的json:"+logObject.toString());
            return ByteUtils.stringToBytes(jsonObject.toString());
        } catch (JSONException e) {
            // Errors only print a stack trace; control then falls through to return empty-string
            // bytes.
            e.printStackTrace();
        }

        return ByteUtils.stringToBytes("");
    }
}
