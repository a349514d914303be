/*
 * Cipher choices; DEFAULT points at AES.
 */
package protocol;

/**
 * 加密方式
 */
public enum CipherSpec {
	AES, DES;

	/** 默认加密方式: AES */
	public static final CipherSpec DEFAULT = AES;
}
