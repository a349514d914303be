/*
 * Reads ip and ts from the reply JSON; if either key is missing, getString or getLong throws and
 * no object is created.
 */
package message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取外网IP的应答(GetData3)
 */
public final class IpReply {

	private String ip; // 外网IP
	private long serverTime; // 服务端时间(秒)

	public IpReply(JSONObject jsonObject) throws JSONException {
		this.ip = jsonObject.getString("ip");
		this.serverTime = jsonObject.getLong("ts");
	}

	public final String getIp() {
		return ip;
	}

	public final long getServerTime() {
		return serverTime;
	}
}
