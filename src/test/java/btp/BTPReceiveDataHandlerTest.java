/*
 * Checks that BTPReceiveDataHandler rebuilds replies cut at any byte boundary and sends each to
 * the listener of the request whose id it carries. RequestManager writes a common request and a
 * command request to a RecordingConnection, which keeps every packet it is given. The test reads
 * each request's id back from those packets and builds matching reply packets. It joins the
 * replies into one stream and feeds the handler in slices, then checks the listener order and the
 * values saved in PrefStore. Last, it checks that a reply too short for its job number ends in an
 * error callback.
 */
package btp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.device.PrefStore;
import com.bmob.btp.callback.CommandListener;
import com.bmob.btp.callback.CommonListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.Frame;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import protocol.RequestType;
import request.RequestManager;
import net.RecordingConnection;

@RunWith(RobolectricTestRunner.class)
public class BTPReceiveDataHandlerTest {

	@Test
	public void repliesSplitAcrossFramesReachTheirCommands() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		RecordingConnection conn = new RecordingConnection();
		final List<String> got = new ArrayList<String>();
		RequestManager rm = RequestManager.getInstance(ctx);
		CommonListener common = new CommonListener() {
			public void onSuccess() { got.add("config"); }
			public void onError(int code, String msg) { got.add("error " + code); }
		};
		// Requests land in conn.writes in call order, so sendCommon must come before sendCommand
		// for index 0 to be config and index 1 to be ip below.
		rm.sendCommon(conn, common);
		rm.sendCommand(conn, new CommandListener() {
			public void onSuccess(Object ip) { got.add("ip " + ip); }
			public void onError(int code, String msg) { got.add("error " + code); }
		});
		// message type after the 5-byte header: config asks 0, the outside IP asks 3
		byte[] config = conn.writes.get(0), ip = conn.writes.get(1);
		assertEquals(0, config[6]);
		assertEquals(3, ip[6]);

		// Each reply carries its request's id so the handler can match it to its listener; the
		// four-byte field ends in the same 0 and 3 the requests carried at index 6.
		byte[] a = RecordingConnection.packet(RecordingConnection.idOf(config), RequestType.COMMAND,
				new byte[] { 0, 0, 0, 0 }, "{\"fzl\":1024,\"ud\":\"http://f/\",\"st\":5,\"sma\":[{\"w\":100}]}");
		byte[] b = RecordingConnection.packet(RecordingConnection.idOf(ip), RequestType.COMMAND,
				new byte[] { 0, 0, 0, 3 }, "{\"ip\":\"10.0.0.9\",\"ts\":100}");
		// The two packets are joined so the handler sees one continuous stream, as if read from a
		// socket.
		byte[] stream = new byte[a.length + b.length];
		System.arraycopy(a, 0, stream, 0, a.length);
		System.arraycopy(b, 0, stream, a.length, b.length);
		// cut inside the first length field, inside a payload, one byte into the second header
		BTPReceiveDataHandler handler = new BTPReceiveDataHandler(ctx, conn);
		// Consecutive pairs give five frames: bytes 0 to 1, 1 to 9, 9 to a.length+1 (the rest of
		// the first packet plus one byte of the second), then two bytes, then the remainder. The
		// handler must keep partial bytes between handle calls for both replies to arrive.
		int[] cuts = { 0, 1, 9, a.length + 1, a.length + 3, stream.length };
		for (int i = 1; i < cuts.length; i++) {
			handler.handle(new Frame(Arrays.copyOfRange(stream, cuts[i - 1], cuts[i])));
		}

		// Both listeners fire once, in stream order, and no error is recorded, so neither packet
		// was damaged by the cuts.
		assertEquals(Arrays.asList("config", "ip 10.0.0.9"), got);
		PrefStore prefs = new PrefStore(ctx);
		// The config reply's ud and sma fields are stored under userDns and userScaleModels, with
		// sma kept as raw JSON array text; the ip reply's ip goes to network_ip.
		assertEquals("http://f/", prefs.getValue("userDns", ""));
		assertEquals("[{\"w\":100}]", prefs.getValue("userScaleModels", ""));
		assertEquals("10.0.0.9", prefs.getValue("network_ip", ""));

		// a reply too short to hold its job number reports a parse error
		rm.sendCommon(conn, common);
		conn.feed(ctx, RecordingConnection.packet(RecordingConnection.idOf(conn.writes.get(2)), RequestType.COMMAND, new byte[] { 0, 0 }));
		// The main looper is idled before the check so any callback posted to the main thread has
		// run.
		shadowOf(Looper.getMainLooper()).idle();
		// The third request, a second sendCommon, reaches the common listener's onError with
		// 30003, appended after the two earlier entries.
		assertEquals(Arrays.asList("config", "ip 10.0.0.9", "error 30003"), got);
	}
}
