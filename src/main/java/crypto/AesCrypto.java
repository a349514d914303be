/*
 * AES in CBC mode with PKCS5 padding, keyed from a string, plus an MD5 hex helper. The key bytes
 * are truncated or zero-padded to 16 for the key, while the full byte array becomes the IV. Both
 * encrypt and decrypt catch every exception and return null on failure.
 */
package crypto;

import core.ApiRequest;
import core.HexUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**Aes加密解密工具类*/
public class AesCrypto {

     private SecretKeySpec keySpec;
     private IvParameterSpec ivSpec;
    /**
     * Leaves both specs null, so encrypt and decrypt return null on this instance.
     */
    public AesCrypto(){}

     public AesCrypto(String key) {
    	 try {
	         byte[] data = key.getBytes();
	         // Example: a 3-byte key fills raw[0..2], and the other 13 bytes stay zero; a longer
	         // key is cut at 16.
	         byte[] raw = new byte[16];
	         for (int i = 0; (i < data.length) && (i < raw.length); i++) {
	             raw[i] = data[i];
	         }
	         keySpec = new SecretKeySpec(raw, "AES");
	         // CBC needs a 16-byte IV, so cipher init succeeds only when the key encodes to
	         // exactly 16 bytes; otherwise both operations return null.
	         ivSpec = new IvParameterSpec(data);
	     } catch (Exception e) {
	         e.printStackTrace();
	     }
     }

     public byte[] encrypt(byte[] data) {
         byte[] encryptedTxt = null;
         try {
             Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
             cipher.init(Cipher.ENCRYPT_MODE, this.keySpec, this.ivSpec);
             encryptedTxt = cipher.doFinal(data);
         } catch (Exception e) {
             e.printStackTrace();
         }
         return encryptedTxt;
     }
    
    public byte[] decrypt(byte[] encrypted) {
        byte[] decryptedTxt = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            decryptedTxt = cipher.doFinal(encrypted);
        } catch (Exception e) {
        }
        return decryptedTxt;
    }
    
    private static MessageDigest getDigest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // Wraps the checked exception so callers need no throws clause.
            throw new RuntimeException(e.getMessage());
        }
    }

    public static String md5(String text) {
    	// Null text gives null bytes, so digest throws; otherwise the 16-byte MD5 digest of the
    	// UTF-8 bytes goes to HexUtil.toHex.
    	byte[] txts = ApiRequest.getBytes(text,"UTF-8");
        return HexUtil.toHex(getDigest("MD5").digest(txts));
    }
}
