/*
 * Encrypts and decrypts whole byte arrays with AES in ECB mode with PKCS5 padding. Each call
 * builds a new Cipher and key spec, so calls share no state. Any failure in getting, initialising
 * or running the cipher is printed and returned as null.
 */
package crypto;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加解密工具类
 * 
 */
public final class AesCipher implements SymmetricCipher {

	/**
	 * 加密数据
	 * 
	 * @param data
	 * @param key
	 * @return 加密失败时返回null
	 */
	@Override
	public final byte[] encrypt(byte[] data, byte[] key) {
		// The key is built before the try block, so a null or empty key throws
		// IllegalArgumentException from SecretKeySpec rather than returning null. A key length
		// that AES rejects fails inside the try and returns null.
		Key k = getKey(key);
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, k);
			// Padding rounds the output up to the next 16-byte block: 20 input bytes give 32, and
			// 32 give 48.
			return cipher.doFinal(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 解密数据
	 * 
	 * @param data
	 * @param key
	 * @return 解密失败时返回null
	 */
	@Override
	public final byte[] decrypt(byte[] data, byte[] key) {
		Key k = getKey(key);
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, k);
			// Input that is not a multiple of 16 bytes, or whose padding does not check out under
			// this key, makes doFinal throw, so the method returns null.
			return cipher.doFinal(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 获取密钥
	 * 
	 * @param keyBytes
	 * @return
	 */
	private static Key getKey(byte[] keyBytes) {
		return new SecretKeySpec(keyBytes, "AES");
	}

}
