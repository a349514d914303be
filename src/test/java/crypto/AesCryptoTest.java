/*
 * Checks AesCrypto's encrypt/decrypt round trip and its md5 hex helper, and that failures come
 * back as null rather than as exceptions.
 */
package crypto;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AesCryptoTest {

	@Test
	public void roundTripMd5AndFailures() {
		AesCrypto aes = new AesCrypto("0123456789abcdef");
		byte[] plain = "故事 story".getBytes(StandardCharsets.UTF_8);
		byte[] enc = aes.encrypt(plain);
		// The UTF-8 text is 12 bytes: 6 for the two Chinese characters, 1 space and 5 letters.
		// Padding makes one 16-byte block.
		assertEquals(16, enc.length);
		assertArrayEquals(plain, new AesCrypto("0123456789abcdef").decrypt(enc));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", AesCrypto.md5("abc"));
		// 密钥文本兼作 IV，不足 16 字节时加密失败
		assertNull(new AesCrypto("short").encrypt(new byte[] { 1 }));
		// Three bytes are not a whole block, so decryption fails and returns null.
		assertNull(new AesCrypto("0123456789abcdef").decrypt(new byte[] { 1, 2, 3 }));
	}
}
