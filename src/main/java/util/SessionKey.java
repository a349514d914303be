/*
 * Creates random 16-byte session keys from one shared SecureRandom, in a new array each call.
 */
package util;

import java.security.SecureRandom;

/**
 * 握手的会话id, 也是AES密钥
 */
public final class SessionKey {

	private static final SecureRandom random = new SecureRandom();

	/** 生成16字节随机会话id */
	public static byte[] generate() {
		byte[] key = new byte[16];
		random.nextBytes(key);
		return key;
	}
}
