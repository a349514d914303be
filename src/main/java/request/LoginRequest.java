/*
 * Builds the login packet. An AuthRequest with the user name, app key and SDK version is
 * serialized, then encrypted with DES under a key made from this request and a fresh session id,
 * then encrypted again with AES under the session id. CipherPacket frames the result with flag 1,
 * and the session id travels unencrypted in that frame's header.
 */
package request;

import android.content.Context;

import com.bmob.btp.callback.ShakeHandListener;

import java.nio.ByteBuffer;

import crypto.CipherPacket;
import crypto.CipherUtil;
import message.AuthRequest;
import message.LoginTask;
import app.packet.BinaryPacket;
import util.ByteUtils;
import util.SessionKey;

public final class LoginRequest extends Request {

	private Context context;

	private LoginTask account;

	public LoginRequest(Context context, int id, LoginTask account,
			ShakeHandListener listener) {
		super(id, protocol.RequestType.LOGIN, listener);
		this.context = context;
		this.account = account;
	}

	/**
	 * 构建登录请求
	 * 
	 * @return
	 */
	@Override
	public final ByteBuffer buildPayload() {
		//应用标识Id:
		String appId = app.device.DeviceInfo.getAppKey(context);
		//版本号:
		String version = com.bmob.utils.AppUtils.getSdkVersion(true);
		//用户名
		String userName = account.getUserName();
		// The "1" and "0" arguments are fixed values sent with every login.
		AuthRequest login = new AuthRequest(userName, "1", "0",
				version, appId);
		byte[] data = login.serialize();
		short requestId = (short) this.getId();
		byte requestType = (byte) protocol.RequestType.LOGIN.getValue();
        //加密
		byte[] sessionId = SessionKey.generate();
		// 默认key：请求号(2字节) + 请求类型 + 1 + 会话id的前4个字节
		byte[] bytes = ByteUtils.toShortBytes(requestId);
		// For id 5 the key is the two bytes toShortBytes gives for 5, then the LOGIN type value,
		// then 1, then session id bytes 0 to 3. That makes eight bytes, the key length DES takes.
		byte[] defaultkey = new byte[8];
		defaultkey[0] = bytes[0];
		defaultkey[1] = bytes[1];
		defaultkey[2] = requestType;
		defaultkey[3] = 1;
		for (int m = 4; m < 8; m++) {
			defaultkey[m] = sessionId[m - 4];
		}
		// DES runs first and AES second, so the body has to be undone in reverse order. The
		// session id must be a key length AES accepts.
		byte[] body = CipherUtil.encrypt(data, defaultkey,
				protocol.CipherSpec.DES);
		byte[] redata = CipherUtil.encrypt(body, sessionId,
				protocol.CipherSpec.AES);
		// A failed DES step passes null to AES, which then also returns null. A null redata gives
		// a frame holding only the 17-byte header.
		CipherPacket cp = new CipherPacket(redata, sessionId, (byte) 1);
		return (new BinaryPacket((short) this.getId(), protocol.RequestType.LOGIN,
				cp.toBytes())).toByteBuffer();

	}
}
