/*
 * Drives one download through RequestManager, with a RecordingConnection playing the server. The
 * test builds the request payload, feeds a handshake and then three chunk packets out of order. It
 * then checks the assembled file, the first acknowledgement, the listener result and the database
 * rows. Listener calls are seen only after the main looper is idled, so every check on done
 * follows idle(). It ends by checking that DownloadManager rejects a file name that climbs out of
 * the download folder.
 */
package transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.bmob.BmobPro;
import com.bmob.btp.callback.DownloadListener;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

import db.DbManager;
import message.DownloadFileRequest;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import protocol.RequestType;
import request.Request;
import request.RequestManager;
import net.RecordingConnection;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

	@Test
	public void chunksLandInPlaceInTheDownloadFolder() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		final String[] done = new String[1];
		DownloadListener listener = new DownloadListener() {
			public void onSuccess(String path) { done[0] = path; }
			public void onProgress(String path, int percent) { }
			public void onError(int code, String msg) { done[0] = "error " + code; }
		};
		RecordingConnection conn = new RecordingConnection();
		Request down = RequestManager.getInstance(ctx).newDownloadRequest("d.bin", listener);
		byte[] hello = down.buildPayload().array();
		// A new String object makes the lookup depend on equals, not on identity.
		assertSame(down, RequestManager.getInstance(ctx).findDownloadRequest(new String("d.bin")));
		// The payload's first 6 bytes are a header and the rest is JSON naming the file.
		assertEquals("d.bin", new JSONObject(new String(hello, 6, hello.length - 6, "UTF-8")).getString("fn"));
		// Every packet fed below answers with this id.
		int id = RecordingConnection.idOf(hello);

		// fz 10 and bz 4 match the 10-byte content, which is split into chunks at positions 0, 1
		// and 2 holding 4, 4 and 2 bytes.
		conn.feed(ctx, RecordingConnection.packet(id, RequestType.DOWNLOAD, new byte[] { 0, 0, 0 }, "{\"fz\":10,\"md\":0,\"bz\":4}"));
		// chunks out of order: flag, sign, 2-byte position, content
		conn.feed(ctx, RecordingConnection.packet(id, RequestType.DOWNLOAD, new byte[] { 0, 0, 1, 1, 0, 2 }, "89"));
		conn.feed(ctx, RecordingConnection.packet(id, RequestType.DOWNLOAD, new byte[] { 0, 0, 1, 1, 0, 0 }, "0123"));
		shadowOf(Looper.getMainLooper()).idle();
		// With chunk 1 still missing, the listener has not been told of success or error.
		assertNull(done[0]);
		conn.feed(ctx, RecordingConnection.packet(id, RequestType.DOWNLOAD, new byte[] { 0, 0, 1, 1, 0, 1 }, "4567"));
		shadowOf(Looper.getMainLooper()).idle();

		File dest = new File(BmobPro.getInstance(ctx).getCacheDownloadDir(), "d.bin");
		assertEquals(dest.getPath(), done[0]);
		byte[] content = new byte[10];
		RandomAccessFile f = new RandomAccessFile(dest, "r");
		f.readFully(content);
		f.close();
		// The chunks arrived as 2, 0, 1, yet each lands at position times 4: "89" at byte 8, so
		// the file reads in order.
		assertEquals("0123456789", new String(content, "UTF-8"));
		// each chunk is acknowledged with its index and length
		byte[] ack = conn.writes.get(0);
		// Bytes 4 to 7 of the first write answer the first chunk fed, the 2-byte chunk at position
		// 2.
		assertArrayEquals(new byte[] { (byte) RequestType.DOWNLOAD.getValue(), 2, 0, 2 }, Arrays.copyOfRange(ack, 4, 8));
		assertEquals(1, DbManager.getInstance(ctx).getDownloadStatus("d.bin"));
		assertEquals(dest.getPath(), DbManager.getInstance(ctx).getDownloadPath("d.bin"));

		// a name that leaves the download folder is refused
		DownloadManager.getInstance(ctx).setFileInfo(new DownloadFileRequest("../x", 0));
		try {
			DownloadManager.getInstance(ctx).getLocalPath();
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
