/*
 * Sends encrypt and decrypt calls to one shared AES or DES instance, chosen by a
 * protocol.CipherSpec. Both instances are created once when the class loads and keep no state
 * between calls.
 */
package crypto;

public final class CipherUtil {

	private final static SymmetricCipher aesCipher;
	private final static SymmetricCipher desCipher;
	
	static {
		aesCipher = new AesCipher();
		desCipher = new DesCipher();
	}

	/**
	 * 根据key对数据进行指定类型加密
	 * 
	 * @param data
	 * @param key
	 * @param type
	 * @return
	 */
	public final static byte[] encrypt(byte[] data, byte[] key, protocol.CipherSpec type) {
		// Only AES selects the AES cipher; every other value, null included, falls through to DES.
		return (type == protocol.CipherSpec.AES) ? aesCipher.encrypt(data, key)
				: desCipher.encrypt(data, key);
	}

	/**
	 * 根据key对数据进行指定类型解密
	 * 
	 * @param data
	 * @param key
	 * @param type
	 * @return
	 */
	public final static byte[] decrypt(byte[] data, byte[] key, protocol.CipherSpec type) {
		return (type == protocol.CipherSpec.AES) ? aesCipher.decrypt(data, key)
				: desCipher.decrypt(data, key);
	}

}
