/*
 * Builds the handshake packet from device and app details. A message.LoginRequest, a message class
 * distinct from request.LoginRequest, is serialized and encrypted with DES under a key made from
 * the request id and type. It is then encrypted again with AES under a freshly generated session
 * id and framed by CipherPacket with flag 1. The session id is carried unencrypted in that frame's
 * header.
 */
package request;

import android.content.Context;

import com.bmob.btp.callback.ShakeHandListener;

import java.nio.ByteBuffer;

import crypto.CipherPacket;
import crypto.CipherUtil;
import app.device.DeviceInfo;
import message.LoginRequest;
import app.packet.BinaryPacket;
import util.ByteUtils;
import util.SessionKey;

public final class ShakeHandRequest extends Request {

	private Context context;

	public ShakeHandRequest(Context context, int id, ShakeHandListener listener) {
		super(id, protocol.RequestType.HANDSHAKE, listener);
		this.context = context;
	}

	/**
	 * 构建请求
	 * 
	 * @return
	 */
	@Override
	public final ByteBuffer buildPayload() {
		String deviceId = DeviceInfo.getDeviceId(context);
		// 应用标识
		String appId = DeviceInfo.getAppKey(context);
		String appVersion = com.bmob.utils.AppUtils.getSdkVersion(true);
		// 设备型号和平台类型
		String deviceModel = DeviceInfo.getDeviceModel(context);
		// Platform type is 1 when DeviceInfo reports a phone and 2 otherwise.
		int platformType = DeviceInfo.isPhone(context) ? 1 : 2;
		long timestamp = DeviceInfo.getTimeStamp();
		LoginRequest handshake = new LoginRequest(timestamp, deviceId,
				appId, appVersion, deviceModel, platformType);
		byte[] data = handshake.serialize();
		short requestId = (short) this.getId();
		byte requestType = (byte) protocol.RequestType.HANDSHAKE.getValue();
        //加密
		// 默认key：请求号(2字节) + 请求类型 + 1 + 4个字节的1
		byte[] bytes = ByteUtils.toShortBytes(requestId);
		// For id 5 the key is the two bytes toShortBytes gives for 5, then the HANDSHAKE type
		// value, then five bytes of 1. Unlike the login key, it does not depend on the session id.
		byte[] defaultkey = new byte[8];
		defaultkey[0] = bytes[0];
		defaultkey[1] = bytes[1];
		defaultkey[2] = requestType;
		defaultkey[3] = 1;
		for (int m = 4; m < 8; m++) {
			defaultkey[m] = 1;
		}
		byte[] body = CipherUtil.encrypt(data, defaultkey, protocol.CipherSpec.DES);
		// The session id can be generated after the DES step because that key does not use it. It
		// must be a key length AES accepts and supply at least 16 bytes for CipherPacket.
		byte[] sessionId = SessionKey.generate();
		byte[] redata = CipherUtil.encrypt(body, sessionId,
				protocol.CipherSpec.AES);
		// If either encryption step fails, redata is null and the frame holds only the 17-byte
		// header.
		CipherPacket cp = new CipherPacket(redata, sessionId, (byte) 1);
		return (new BinaryPacket((short) this.getId(), protocol.RequestType.HANDSHAKE,
				cp.toBytes())).toByteBuffer();
	}
}
