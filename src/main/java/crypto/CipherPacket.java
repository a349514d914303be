/*
 * Lays out an encrypted payload as one flag byte, a 16-byte session id and then the data bytes,
 * for the request builders to wrap in a BinaryPacket.
 */
package crypto;

public final class CipherPacket {
	
	private byte flag;
	private byte[] sessionId;
	private byte[] data;
	private short size;

	public final byte[] getData() {
		return data;
	}

	
	public CipherPacket(byte[] data, byte[] sessionId, byte flag) {
		this.data = data;
		this.sessionId = sessionId;
		this.flag = flag;
	}

	/**
	 * 格式：标志(1字节) + 会话id(16字节) + 数据
	 */
	public final byte[] toBytes() {
		// The size is computed once and cached as a short, so this layout only holds while 17 +
		// data.length stays within 32767. Null data gives the 17-byte header alone, and 32 data
		// bytes give 49.
		if (size == 0) {
			size = (short) (data == null ? 17 : 1 + 16 + data.length);
		}
		byte[] bytes = new byte[size];
		bytes[0] = flag;
		// sessionId must hold at least 16 bytes; only the first 16 are copied.
		for (int m = 0; m < 16; m++) {
			bytes[m + 1] = sessionId[m];
		}
		int len = data == null ? 0 : data.length;
		for (int m = 0; m < len; m++) {
			bytes[m + 1 + 16] = data[m];
		}
		return bytes;
	}
}
