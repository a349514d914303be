/*
 * Converts between ints, byte arrays and UTF-8 strings.
 */
package util;

import java.nio.charset.StandardCharsets;

/**
 * 字节转换: 除特别说明外均为大端
 */
public final class ByteUtils {

	/** 取低2字节, 大端 */
	public static byte[] toShortBytes(int value) {
		// Example: 0x12345 gives {0x23, 0x45}; bits above the low 16 are dropped.
		return new byte[] { (byte) (value >> 8), (byte) value };
	}

	/** 4字节, 小端 */
	public static byte[] toBytesLittleEndian(int value) {
		return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
	}

	/** 2字节大端转short */
	public static short toShort(byte[] b) {
		return (short) (((b[0] & 0xff) << 8) | (b[1] & 0xff));
	}

	/** 任意长度(至多4字节)大端转无符号整数 */
	public static int bytesToInt(byte[] b) {
		int value = 0;
		for (byte x : b) {
			// Example: {0x01, 0x2C} gives 300. With more than four bytes, the leading ones are
			// shifted out.
			value = (value << 8) | (x & 0xff);
		}
		return value;
	}

	public static String bytesToString(byte[] b) {
		return new String(b, StandardCharsets.UTF_8);
	}

	public static byte[] stringToBytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}
}
