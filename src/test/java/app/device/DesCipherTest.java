/*
 * Checks that DesCipher encrypt and decrypt round-trip a query-style string, and that its hex
 * output matches a plain JCE DES/ECB/PKCS5Padding cipher built from the first eight key bytes.
 */
package app.device;

import static org.junit.Assert.*;

import core.HexUtil;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DesCipherTest {

	@Test
	public void roundTripWithDefaultKey() throws Exception {
		DesCipher des = new DesCipher();
		String text = "user=tom&pwd=123456";
		String hex = des.encrypt(text);
		// Each 8-byte DES block becomes 16 hex digits, so the 19-byte text padded to 24 bytes
		// gives 48 digits.
		assertTrue(hex.matches("([0-9a-f]{16})+"));
		// A fresh instance decrypts it, so the key does not depend on the encrypting object.
		assertEquals(text, new DesCipher().decrypt(hex));

		// 默认密钥 "YOUR_DES_KEY" 只取前 8 字节
		Cipher ref = Cipher.getInstance("DES/ECB/PKCS5Padding");
		ref.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("YOUR_DES".getBytes(), "DES"));
		assertEquals(HexUtil.toHex(ref.doFinal(text.getBytes())), hex);
	}
}
