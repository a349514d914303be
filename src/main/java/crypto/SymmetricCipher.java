/*
 * Byte-array encrypt and decrypt, with the key passed on each call.
 */
package crypto;

/**
 * 对称加解密
 */
public interface SymmetricCipher {

	byte[] encrypt(byte[] data, byte[] key);

	byte[] decrypt(byte[] data, byte[] key);
}
