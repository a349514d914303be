/*
 * Encrypts strings with DES and returns them as lowercase hex, and turns such hex back into the
 * plain string. The constructor derives one key from a string, builds an encrypt Cipher and a
 * decrypt Cipher from it, and keeps both for every later call. Because of that, decrypt only
 * reverses text made with the same key string. Text passes through the platform default charset in
 * both directions.
 */
package app.device;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class DesCipher {
	private static String defaultKey = "YOUR_DES_KEY";
	private Cipher encryptCipher = null;
	private Cipher decryptCipher = null;
	private DesCipher(String strKey) throws Exception {
		Key key = makeKey(strKey.getBytes());
		encryptCipher = Cipher.getInstance("DES");
		encryptCipher.init(Cipher.ENCRYPT_MODE, key);
		decryptCipher = Cipher.getInstance("DES");
		decryptCipher.init(Cipher.DECRYPT_MODE, key);
	}
	
	/**
	 * Both public paths use the static defaultKey, because the constructor that takes a key is
	 * private.
	 */
	public DesCipher() throws Exception{
		this(defaultKey);
	}
	
	 private static byte[] hexToBytes(String strHex) throws Exception{
		 byte[] bs = strHex.getBytes();
		 byte[] bytes = new byte[bs.length / 2];
		
		 // Reads two characters per step, so the input must have an even length; "0aff" gives the
		 // bytes 10 and -1.
		 for (int i = 0; i < bs.length; i += 2) {
			 String strTmp = new String(bs, i, 2);
			 bytes[i / 2] = (byte) Integer.parseInt(strTmp, 16);
		}
		return bytes;
	 }
	
	public String encrypt(String strSource) throws Exception {
		byte[] bytes = strSource.getBytes();
		byte[] encrypted = encryptCipher.doFinal(bytes);
		int torigin;
		StringBuffer sb = new StringBuffer(encrypted.length << 1);
		for (int i = 0, len = encrypted.length; i < len; i++) {
			// A signed byte is shifted into 0..255 and a single hex digit gets a leading zero, so
			// every byte becomes two characters: -1 becomes 255 and then "ff", and 10 becomes
			// "0a".
			torigin = encrypted[i];
			while(torigin < 0){
				torigin += 256;
			}
			if(torigin<16){
				sb.append("0");
			}
			sb.append(Integer.toString(torigin,16));
		}
		return sb.toString();
	}

	public String decrypt(String strHex) throws Exception {
		byte[] bytes = hexToBytes(strHex);
		byte[] decrypted =decryptCipher.doFinal(bytes);
		return new String(decrypted);

	}
	// DES needs an 8-byte key: copy at most 8 bytes, pad the rest with zeros.
	private static Key makeKey(byte[] byteKey) throws Exception {
		byte[] deskey = new byte[8];
		for (int i = 0, len = byteKey.length; i < len; i++) {
			if (i >= deskey.length) {
				break;
			}

			deskey[i] = byteKey[i];
		}
		return new SecretKeySpec(deskey, "DES");

	}
}
