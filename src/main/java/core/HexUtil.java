/*
 * Two lowercase hex digits per byte, so {0x0a, -1} gives 0aff.
 */
package core;

public class HexUtil {

	/**字节转小写十六进制文本*/
	public static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
