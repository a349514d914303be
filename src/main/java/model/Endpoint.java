/*
 * Immutable holder for one probe endpoint's address, port, network type, protocol, version and
 * position. The constructor takes the port as a signed short, so a port above 32767 such as 50000
 * is stored as -15536 and reads back with getPort() & 0xFFFF.
 */
package model;

/**
 * 拨测的网络端点: IP, 端口, 网络类型, 协议, 协议版本, 位置
 */
public final class Endpoint {

	private String ip;
	private short port;
	private String netType;
	private String protocol;
	private String version;
	private String position;

	public Endpoint(String ip, short port, String netType, String protocol,
			String version, String position) {
		this.ip = ip;
		this.port = port;
		this.netType = netType;
		this.protocol = protocol;
		this.version = version;
		this.position = position;
	}

	public final String getIp() {
		return ip;
	}

	public final short getPort() {
		return port;
	}

	public final String getNetType() {
		return netType;
	}

	public final String getProtocol() {
		return protocol;
	}

	public final String getVersion() {
		return version;
	}

	public final String getPosition() {
		return position;
	}
}
