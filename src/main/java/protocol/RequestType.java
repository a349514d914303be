/*
 * Packet types that map to the one-byte type in each packet header. fromByte scans values and
 * returns null for an unknown byte, so callers must check for null before switching on the result.
 * HandlerFactory has no case for HEARTBEAT.
 */
package protocol;

/**
 * 协议类型: 报文头中的1字节类型, 返回包与请求包类型相同
 */
public enum RequestType {
	/** 第一次握手 */
	HANDSHAKE(1),
	/** 第二次握手(登录) */
	LOGIN(2),
	/** 命令: 负载为2字节消息类型加JSON */
	COMMAND(3),
	/** 上传 */
	UPLOAD(4),
	/** 下载 */
	DOWNLOAD(5),
	/** 心跳, 服务端不返回 */
	HEARTBEAT(6);

	private final int value;

	RequestType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/** 根据报文中的类型字节获取协议类型, 未知类型返回null */
	public static RequestType fromByte(byte b) {
		for (RequestType t : values()) {
			if (t.value == b) {
				return t;
			}
		}
		return null;
	}
}
