package crypto;

/**
 * 对称加解密
 */
public interface Cipher2 {

	byte[] encrypt(byte[] data, byte[] key);

	byte[] decrypt(byte[] data, byte[] key);
}
