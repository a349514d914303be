/*
 * Parses the handshake reply JSON and, through decrypt, recovers the token from its Base64 ru
 * field using CipherUtil. Callers construct it from JSON, call decrypt with the handshake id and
 * request type, and then read getToken. getToken stays null until decrypt runs.
 */
package message;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import crypto.CipherUtil;
import protocol.CipherSpec;
import protocol.RequestType;
import util.ByteUtils;

/**
 * 多模块用户登录应答
 */
public final class LoginResponse {
    public LoginResponse() {
    }

    public LoginResponse(JSONObject jsonObject)
            throws JSONException {
        this.resultCode = (byte) jsonObject.getInt("rc");
        this.rawToken = jsonObject.getString("ru");
        // au and aut are read only so that a reply lacking them fails with JSONException; their
        // values are discarded.
        jsonObject.getString("au");
        jsonObject.getInt("aut");
    }

    private String token;

    public final byte getResultCode() {
        return this.resultCode;
    }

    public final String getToken() {
        return this.token;
    }

    private String rawToken;
    private byte resultCode;

    public final LoginResponse decrypt(int handshakeId, RequestType type) {
        byte[] hid = ByteUtils.toShortBytes(handshakeId);

        byte[] cipherText = Base64.decode(
                this.rawToken.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        // 16字节向量: 2字节握手ID, 1字节类型, 然后是固定填充
        byte[] key = new byte[16];
        key[0] = hid[0];
        key[1] = hid[1];
        key[2] = (byte) type.getValue();
        // Bytes 3 to 11 hold 1 through 9 and bytes 12 to 15 hold 0 through 3, so only the first
        // three bytes vary with the arguments.
        for (int i = 3; i < 12; i++) {
            key[i] = (byte) (i - 2);
        }
        for (int i = 12; i < 16; i++) {
            key[i] = (byte) (i - 12);
        }

        this.token = ByteUtils.bytesToString(CipherUtil.decrypt(
                cipherText, key, CipherSpec.DEFAULT));
        return this;
    }
}
