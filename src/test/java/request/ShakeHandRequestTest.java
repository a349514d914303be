/*
 * Runs the two-step handshake without a network. The first HANDSHAKE request is built and
 * decrypted by hand. A server reply carrying an AES-encrypted token is fed back through a
 * RecordingConnection. The LOGIN packet the client writes in return is decrypted to check it
 * carries that token. A second request is refused to check the code its listener receives.
 */
package request;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import app.device.PrefStore;
import com.bmob.btp.callback.ShakeHandListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import crypto.CipherUtil;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

import protocol.RequestType;
import protocol.CipherSpec;
import net.RecordingConnection;
import net.SocketClient;

@RunWith(RobolectricTestRunner.class)
public class ShakeHandRequestTest {

	/** Undoes CipherPacket(flag, session id, AES(DES(json))); the DES key ends with tail. */
	private static JSONObject open(byte[] packet, byte[] tail) throws Exception {
		// The cipher packet starts at offset 5: byte 5 is the flag and bytes 6 to 21 are the
		// session id, which is also the AES key for the rest.
		assertEquals(1, packet[5]);
		byte[] sid = Arrays.copyOfRange(packet, 6, 22);
		byte[] body = CipherUtil.decrypt(Arrays.copyOfRange(packet, 22, packet.length), sid, CipherSpec.AES);
		// The DES key is the id and type bytes 2 to 4, then a 1, then the four tail bytes.
		byte[] key = { packet[2], packet[3], packet[4], 1, tail[0], tail[1], tail[2], tail[3] };
		return new JSONObject(new String(CipherUtil.decrypt(body, key, CipherSpec.DES), "UTF-8"));
	}

	@Test
	public void bothHandshakesRoundTripThroughTheirCiphers() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		new PrefStore(ctx).setValue("appkey", "app-1");
		RecordingConnection conn = new RecordingConnection();
		final List<String> events = new ArrayList<String>();
		ShakeHandListener listener = new ShakeHandListener() {
			public void onOneHands(int code, String msg) { events.add("one " + code); }
			public void onTwoHands(SocketClient c, int code, String msg) { events.add("two " + code); }
		};
		RequestManager rm = RequestManager.getInstance(ctx);
		byte[] first = rm.newShakeHandRequest(listener).buildPayload().array();
		assertEquals(RequestType.HANDSHAKE.getValue(), first[4]);
		JSONObject hello = open(first, new byte[] { 1, 1, 1, 1 });
		// The app key stored in preferences is sent as ver.
		assertEquals("app-1", hello.getString("ver"));
		assertEquals(2, hello.getInt("ctype"));

		// the server's token: Base64 of AES under the vector id, type, 1..9, 0..3
		byte[] vector = { first[2], first[3], first[4], 1, 2, 3, 4, 5, 6, 7, 8, 9, 0, 1, 2, 3 };
		String ru = Base64.encodeToString(CipherUtil.encrypt("tok-42".getBytes("UTF-8"), vector, CipherSpec.AES), Base64.NO_WRAP);
		// The reply payload is two status bytes, here zero, followed by JSON whose ru field holds
		// the encrypted token.
		conn.feed(ctx, RecordingConnection.packet(RecordingConnection.idOf(first), RequestType.HANDSHAKE,
				new byte[] { 0, 0 }, "{\"rc\":0,\"ru\":\"" + ru + "\",\"au\":\"a\",\"aut\":1}"));
		byte[] login = conn.writes.get(0);
		assertEquals(RequestType.LOGIN.getValue(), login[4]);
		// The login's DES key ends with its own bytes 6 to 9, the first four bytes of its session
		// id.
		assertEquals("tok-42", open(login, Arrays.copyOfRange(login, 6, 10)).getString("tk"));

		// a refused first handshake reports the server's code
		byte[] again = rm.newShakeHandRequest(listener).buildPayload().array();
		// Status bytes 0 and 7 reach onOneHands as 30007 once the main looper runs; the successful
		// exchange above added no event, so this is the only entry.
		conn.feed(ctx, RecordingConnection.packet(RecordingConnection.idOf(again), RequestType.HANDSHAKE, new byte[] { 0, 7 }));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("one 30007"), events);
	}
}
