/*
 * Checks that CipherUtil picks AES or DES by CipherSpec, matches AesCipher and DesCipher used
 * directly, and returns null on bad input. Also checks that CipherPacket serializes as a flag
 * byte, a 16-byte session id and the data.
 */
package crypto;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import protocol.CipherSpec;

@RunWith(RobolectricTestRunner.class)
public class CipherTest {

	@Test
	public void cipherUtilRoundTrips() {
		byte[] data = "handshake".getBytes();
		byte[] aesKey = "0123456789abcdef".getBytes(), desKey = "12345678".getBytes();
		// AES takes the 16-byte key and DES the 8-byte one; each result must equal that cipher
		// class's output and decrypt back to the input.
		byte[] a = CipherUtil.encrypt(data, aesKey, CipherSpec.AES);
		assertArrayEquals(new AesCipher().encrypt(data, aesKey), a);
		assertArrayEquals(data, CipherUtil.decrypt(a, aesKey, CipherSpec.AES));
		byte[] d = CipherUtil.encrypt(data, desKey, CipherSpec.DES);
		assertArrayEquals(new DesCipher().encrypt(data, desKey), d);
		assertArrayEquals(data, CipherUtil.decrypt(d, desKey, CipherSpec.DES));
		// 失败时返回null
		assertNull(CipherUtil.encrypt(data, new byte[5], CipherSpec.AES));
		assertNull(CipherUtil.decrypt(new byte[3], desKey, CipherSpec.DES));
	}

	@Test
	public void packetLayout() {
		byte[] sid = "0123456789abcdef".getBytes();
		// 标志(1) + 会话id(16) + 数据
		byte[] want = new byte[20];
		want[0] = 1;
		System.arraycopy(sid, 0, want, 1, 16);
		want[17] = 9; want[18] = 8; want[19] = 7;
		// 1 flag byte, 16 id bytes and 3 data bytes give the 20 expected bytes.
		assertArrayEquals(want, new CipherPacket(new byte[] { 9, 8, 7 }, sid, (byte) 1).toBytes());
		// 无数据时只有标志和会话id
		assertArrayEquals(Arrays.copyOf(want, 17), new CipherPacket(null, sid, (byte) 1).toBytes());
	}
}
