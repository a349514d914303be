/*
 * Covers the upload side in two ways. First, a full upload through RequestManager, with a
 * RecordingConnection playing the server: the test checks the handshake payload, the three chunk
 * packets written once the reply arrives, the listener's progress, error and URL calls, and the
 * database mark. Second, an UploadManager session set up by hand for a resumed, compressed upload:
 * the test checks the packet header, the gzip body and the completion count. The second test calls
 * setUploadInfo, setConfig and prepareUpload in that order before building any packet.
 */
package transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.device.PrefStore;
import com.bmob.btp.callback.UploadListener;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

import db.DbManager;
import message.UploadFileRequest;
import model.HandshakeReply;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import protocol.RequestType;
import protocol.SignType;
import request.Request;
import request.RequestManager;
import net.RecordingConnection;

@RunWith(RobolectricTestRunner.class)
public class UploadManagerTest {

	@Test
	public void uploadSendsEachChunkThenRecordsTheUrl() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// The URL reported at the end is this prefix followed by the un name from the completion
		// reply.
		new PrefStore(ctx).setValue("userDns", "http://files/");
		File file = new File(ctx.getCacheDir(), "up.txt");
		FileOutputStream out = new FileOutputStream(file);
		out.write("0123456789".getBytes("UTF-8"));
		out.close();
		final List<Object> got = new ArrayList<Object>();
		UploadListener listener = new UploadListener() {
			public void onProgress(int percent) { got.add(percent); }
			public void onSuccess(String name, String url) { got.add(url); }
			public void onError(int code, String msg) { got.add("error " + code); }
		};
		RecordingConnection conn = new RecordingConnection();
		Request up = RequestManager.getInstance(ctx).newUploadRequest(file.getPath(), listener);
		byte[] hello = up.buildPayload().array();
		// The lookup is by path and file size (10), again with a distinct String object so equals
		// is what matches.
		assertSame(up, RequestManager.getInstance(ctx).findUploadRequest(new String(file.getPath()), 10));
		// Byte 5 of the payload is 0, and the JSON begins at byte 6.
		assertEquals(0, hello[5]);
		JSONObject info = new JSONObject(new String(hello, 6, hello.length - 6, "UTF-8"));
		// fz equals the 10 bytes written to the file above.
		assertEquals(10, info.getLong("fz"));
		assertEquals(20, info.getInt("ft"));
		int id = RecordingConnection.idOf(hello);

		// All three chunk packets are written while this reply is fed, with no looper idle needed,
		// as the next assertion shows.
		conn.feed(ctx, RecordingConnection.packet(id, RequestType.UPLOAD, new byte[] { 0, 0, 0 }, "{\"sg\":1,\"md\":0,\"bz\":4}"));
		// 10 bytes in 4-byte chunks: sign, 2-byte position, content
		String[] parts = { "0123", "4567", "89" };
		assertEquals(3, conn.writes.size());
		// In each packet, byte 4 is the request type, bytes 5 to 7 are START and a 2-byte
		// position, and the content follows from byte 8; at i = 2 that content is "89".
		for (int i = 0; i < 3; i++) {
			byte[] p = conn.writes.get(i);
			assertEquals(RequestType.UPLOAD.getValue(), p[4]);
			assertArrayEquals(new byte[] { SignType.START, 0, (byte) i }, Arrays.copyOfRange(p, 5, 8));
			assertEquals(parts[i], new String(p, 8, p.length - 8, "UTF-8"));
		}
		// a completion without the file name is a parse error
		conn.feed(ctx, RecordingConnection.packet(id, RequestType.UPLOAD, new byte[] { 0, 0, 1, SignType.COMPLETE, 0, 2 }, "{}"));
		// The same completion, now carrying un, finishes the upload.
		conn.feed(ctx, RecordingConnection.packet(id, RequestType.UPLOAD, new byte[] { 0, 0, 1, SignType.COMPLETE, 0, 2 }, "{\"un\":\"s.txt\"}"));
		shadowOf(Looper.getMainLooper()).idle();
		// The calls are listed in arrival order: progress values, then the parse error 30003 from
		// the first completion, then 100 and the URL from the second.
		assertEquals(Arrays.<Object>asList(0, 40, 100, "error 30003", 100, "http://files/s.txt"), got);
		assertTrue(DbManager.getInstance(ctx).isUploaded(file.getPath()));
	}

	@Test
	public void resumedCompressedChunksUseFourBytePositions() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		File file = new File(ctx.getCacheDir(), "re.txt");
		FileOutputStream out = new FileOutputStream(file);
		out.write("0123456789".getBytes("UTF-8"));
		out.close();
		UploadManager session = UploadManager.getInstance(ctx);
		session.setUploadInfo(new UploadFileRequest("re.txt", 10, 20, file.getPath()));
		// This reply has sg 2 and cp 1, unlike the 1 and no cp of the first test; the packet below
		// starts with RESUME and has a gzip body.
		session.setConfig(new HandshakeReply(new JSONObject("{\"sg\":2,\"md\":1,\"bz\":4,\"uc\":1,\"cp\":1}")));
		session.prepareUpload();
		// Chunk 2 of a 10-byte file in 4-byte chunks holds bytes 8 and 9, "89".
		byte[] p = session.buildUploadPacket(2);
		// The position takes four bytes here, lowest byte first: 2 is written as 2, 0, 0, 0.
		assertArrayEquals(new byte[] { SignType.RESUME, 2, 0, 0, 0 }, Arrays.copyOfRange(p, 0, 5));
		GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(p, 5, p.length - 5));
		byte[] content = new byte[8];
		// The buffer has room for 8 bytes, but only the 2 bytes of the last chunk come out of the
		// gzip stream.
		assertEquals(2, in.read(content));
		assertEquals("89", new String(content, 0, 2, "UTF-8"));
		// one chunk was already uploaded: two remain
		session.markChunkSent(1);
		session.markChunkSent(2);
		assertTrue(session.isComplete());
		// reading a chunk never creates the file
		file.delete();
		// Any RuntimeException raised for the missing file is ignored; only the file's absence
		// afterwards is asserted.
		try {
			session.buildUploadPacket(0);
		} catch (RuntimeException e) {
		}
		assertFalse(file.exists());
	}
}
