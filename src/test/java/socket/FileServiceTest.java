/*
 * Runs the file-service jobs end to end against a local FileServer started per test, reached
 * through the extra_ip and extra_port preferences. connect runs checkConnection and returns the
 * first outcome a listener reports. Requests are then written straight onto the shared
 * SocketManager socket. Listeners append progress, URLs and error codes to one list that each test
 * compares in order. Setup and teardown reset the static RequestManager and the idle timeout, and
 * wait for the socket to drop, so tests don't share state.
 */
package socket;

import static com.velbevan.ta.AppTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.device.PrefStore;
import cn.bmob.v3.Bmob;
import com.bmob.BmobPro;
import com.bmob.btp.callback.CommonListener;
import com.bmob.btp.callback.DownloadListener;
import com.bmob.btp.callback.ShakeHandListener;
import com.bmob.btp.callback.CommandListener;
import com.bmob.btp.callback.SubmitListener;
import com.bmob.btp.callback.ThumbnailListener;
import com.bmob.btp.callback.UploadListener;
import com.bmob.btp.callback.VideoPlayListener;
import com.bmob.video.BmobSliceTask;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;

import db.DbManager;
import fileserver.FileServer;
import message.TaskDataRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import request.Request;
import request.RequestManager;
import net.SocketClient;

/** The file-service jobs as an SDK user runs them, against the file-server stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class FileServiceTest {
	/**
	 * Application context, set in start and used for preferences, the database and the SDK
	 * instance.
	 */
	Context ctx;
	FileServer server;
	/** What the listeners reported, in order. */
	final List<Object> got = new CopyOnWriteArrayList<Object>();

	/** Each test is a fresh app: the request manager would keep an earlier test's context (and app key). */
	static void forgetRequests() throws Exception {
		Field f = RequestManager.class.getDeclaredField("instance");
		f.setAccessible(true);
		// Nulls the static singleton by reflection so the next getInstance builds one with the
		// current context.
		f.set(null, null);
	}

	@Before
	public void start() throws Exception {
		forgetRequests();
		ctx = RuntimeEnvironment.getApplication();
		// Port 0 lets a free port be chosen; it is read back with getPort for the preferences
		// below.
		server = FileServer.start(0);
		server.addApp("fs-app");
		// The SDK uses the same app key the server just registered; the refused-handshake test
		// re-initializes with an unregistered one.
		Bmob.initialize(ctx, "fs-app");
		PrefStore prefs = new PrefStore(ctx);
		prefs.setValue("extra_ip", "127.0.0.1");
		prefs.setValue("extra_port", String.valueOf(server.getPort()));
	}

	@After
	public void stop() throws Exception {
		server.stop();
		// Waits until the SDK sees the socket closed so the next test starts disconnected.
		// idleTimeout is static and one test lowers it, so it is restored here.
		await(() -> !connected());
		SocketClient.idleTimeout = 30 * 1000;
		forgetRequests();
	}

	boolean connected() {
		// Reads the connected flag of the SocketManager behind BmobPro.
		return ((SocketManager) BmobPro.getInstance(ctx)).connected.get();
	}

	CommonListener common = new CommonListener() {
		public void onSuccess() { got.add("ok"); }
		public void onError(int code, String msg) { got.add(code); }
	};

	UploadListener uploads = new UploadListener() {
		public void onProgress(int percent) { got.add(percent); }
		public void onSuccess(String name, String url) { got.add(url); }
		public void onError(int code, String msg) { got.add(code); }
	};

	Object connect() {
		got.clear();
		// Clears earlier reports first, so the returned value is this attempt's outcome: "ok" or
		// an int error code.
		BmobPro.getInstance(ctx).checkConnection(ctx, true, common);
		await(() -> got.size() > 0);
		return got.remove(0);
	}

	/** Sends a request on the shared socket, as a user of RequestManager does. */
	static void send(Request r) {
		// Writes the built payload on the static socket, so connect must have succeeded first.
		SocketManager.mSocket.write(r.buildPayload());
	}

	File file(String name, int size) throws Exception {
		byte[] b = new byte[size];
		// Seeding with the size makes the content repeatable. For .txt names each byte's low 4
		// bits pick a letter from 'a' to 'p', so a byte 0x3B becomes 'l'.
		new Random(size).nextBytes(b);
		if (name.endsWith(".txt"))
			for (int i = 0; i < size; i++)
				b[i] = (byte) ('a' + (b[i] & 15));
		File f = new File(ctx.getCacheDir(), name);
		Files.write(f.toPath(), b);
		return f;
	}

	Object last() {
		return got.get(got.size() - 1);
	}

	@Test
	public void connectsWithBothHandshakesFetchesTheConfigAndHeartbeats() {
		// A 300 ms idle timeout makes heartbeats come quickly enough to await.
		SocketClient.idleTimeout = 300;
		assertEquals("ok", connect());
		PrefStore prefs = new PrefStore(ctx);
		// After connecting, the fetched config is stored in preferences: the download base URL,
		// the server's size limit and the scale models.
		assertEquals("http://127.0.0.1:" + server.getPort() + "/", prefs.getValue("userDns", ""));
		assertEquals(String.valueOf(server.sizeLimit), prefs.getValue("userFileLimit", ""));
		assertTrue(prefs.getValue("userScaleModels", "").contains("\"sid\":2"));
		assertTrue(SocketManager.mSocket.isOpen());
		await(() -> server.heartbeats() > 0);
		server.stop();
		await(() -> !connected());
	}

	@Test
	public void eachConnectHearsItsOwnOutcome() {
		// an earlier attempt's handshake request, never answered
		RequestManager.getInstance(ctx).newShakeHandRequest(new ShakeHandListener() {
			public void onOneHands(int code, String msg) { }
			public void onTwoHands(SocketClient c, int code, String msg) { }
		});
		assertEquals("ok", connect());
		server.stop();
		await(() -> !connected());
		// nothing listens on the port now
		assertEquals(30004, connect());
	}

	@Test
	public void refusedSecondHandshakeReportsAndDropsTheAddress() {
		Bmob.initialize(ctx, "unknown-app");
		// An unregistered app key makes the second handshake fail with 30101; the stored address
		// is cleared and the socket stays closed.
		assertEquals(30101, connect());
		assertEquals("", new PrefStore(ctx).getValue("extra_ip", ""));
		assertFalse(connected());
	}

	@Test
	public void uploadsInChunksThenASecondUploadCompletesFromTheRecord() throws Exception {
		File f = file("notes.txt", 5000); // text: the server asks for gzipped chunks
		assertEquals("ok", connect());
		send(RequestManager.getInstance(ctx).newUploadRequest(f.getPath(), uploads));
		await(() -> got.size() > 0 && last() instanceof String);
		String name = DbManager.getInstance(ctx).findUploadName(f.getPath());
		String url = "http://127.0.0.1:" + server.getPort() + "/" + name;
		// progress per 1024-byte chunk, then 100 again with the success
		assertEquals(Arrays.<Object>asList(0, 20, 40, 61, 100, 100, url), got);
		assertArrayEquals(Files.readAllBytes(f.toPath()), server.file(name));
		assertTrue(DbManager.getInstance(ctx).isUploaded(f.getPath()));
		assertEquals(url, DbManager.getInstance(ctx).getUploadUrl(f.getPath()));

		got.clear();
		// Uploading the same unchanged file again yields only 100 and the stored URL, taken from
		// the database record.
		send(RequestManager.getInstance(ctx).newUploadRequest(f.getPath(), uploads));
		await(() -> got.size() == 2);
		assertEquals(Arrays.<Object>asList(100, url), got);
	}

	@Test
	public void uploadCutMidwayReportsTheClosedChannelAndResumes() throws Exception {
		// 4 << 20 is 4,194,304 bytes; the server drops the connection after taking 2 chunks.
		File f = file("clip.mp4", 4 << 20);
		assertEquals("ok", connect());
		server.dropAfterChunks(2);
		send(RequestManager.getInstance(ctx).newUploadRequest(f.getPath(), uploads));
		// The cut channel is reported to the upload listener as 30004.
		await(() -> got.contains(30004));
		String name = DbManager.getInstance(ctx).findUploadName(f.getPath());
		assertEquals(2, server.partialChunks(name));

		assertEquals("ok", connect());
		got.clear();
		// After reconnecting, the same path finishes under the stored name, and the server's copy
		// matches the whole file.
		send(RequestManager.getInstance(ctx).newUploadRequest(f.getPath(), uploads));
		await(() -> got.size() > 0 && last() instanceof String);
		assertEquals("http://127.0.0.1:" + server.getPort() + "/" + name, last());
		assertArrayEquals(Files.readAllBytes(f.toPath()), server.file(name));
	}

	@Test
	public void downloadsIntoTheCacheFolder() throws Exception {
		byte[] original = Files.readAllBytes(file("photo.png", 5000).toPath());
		server.put("photo.png", original);
		assertEquals("ok", connect());
		send(RequestManager.getInstance(ctx).newDownloadRequest("photo.png", new DownloadListener() {
			public void onSuccess(String path) { got.add(path); }
			public void onProgress(String path, int percent) { got.add(percent); }
			public void onError(int code, String msg) { got.add(code); }
		}));
		await(() -> got.contains(100));
		File dest = new File(BmobPro.getInstance(ctx).getCacheDownloadDir(), "photo.png");
		// Here the path is reported before the final 100, the reverse of the upload's order; the
		// finished download is recorded with status 1 and its path.
		assertEquals(Arrays.<Object>asList(0, 20, 40, 61, dest.getPath(), 100), got);
		assertArrayEquals(original, Files.readAllBytes(dest.toPath()));
		assertEquals(1, DbManager.getInstance(ctx).getDownloadStatus("photo.png"));
		assertEquals(dest.getPath(), DbManager.getInstance(ctx).getDownloadPath("photo.png"));
	}

	@Test
	public void commandsAnswerFromWhatTheServerHolds() throws Exception {
		BufferedImage img = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		server.put("pic.png", png.toByteArray());
		server.put("movie.mp4", new byte[200000]);
		assertEquals("ok", connect());
		String ud = "http://127.0.0.1:" + server.getPort() + "/";
		RequestManager rm = RequestManager.getInstance(ctx);
		// The three answers arrive in the asserted order: the command's IP, then the PNG's
		// original and thumbnail URLs, then 30006 for the video.
		rm.sendCommand(SocketManager.mSocket, new CommandListener() {
			public void onSuccess(Object ip) { got.add("ip " + ip); }
			public void onError(int code, String msg) { got.add(code); }
		});
		send(rm.newThumbnailRequest("pic.png", 2, new ThumbnailListener() {
			public void onSuccess(String original, String thumbnail) { got.add(original + " " + thumbnail); }
			public void onError(int code, String msg) { got.add(code); }
		}));
		send(rm.newThumbnailRequest("movie.mp4", 2, new ThumbnailListener() {
			public void onSuccess(String original, String thumbnail) { got.add(thumbnail); }
			public void onError(int code, String msg) { got.add(code); }
		}));
		await(() -> got.size() == 3);
		assertEquals(Arrays.<Object>asList("ip 127.0.0.1", ud + "pic.png " + ud + "pic_320x160.png", 30006), got);
		// The 400 × 200 image's thumbnail is named and sized 320 × 160.
		assertEquals(320, ImageIO.read(new ByteArrayInputStream(server.file("pic_320x160.png"))).getWidth());
		assertEquals("127.0.0.1", new PrefStore(ctx).getValue("network_ip", ""));

		got.clear();
		VideoPlayListener play = new VideoPlayListener() {
			public void onSuccess(String url) { got.add(url); }
			public void onError(int code, String msg) { got.add(code); }
		};
		send(rm.newVideoPlayRequest("movie.mp4", play));
		send(rm.newSliceTaskRequest(new BmobSliceTask("movie.mp4", 0, 0, 640, 360, 0, 0, 0), new SubmitListener() {
			public void onSuccess(String result) { got.add(result); }
			public void onFail(byte state) { got.add("fail " + state); }
			public void onError(int code, String msg) { got.add(code); }
		}));
		// Waits for the first play answer and the slice result before playing again, so the second
		// play of movie.mp4 returns the sliced stream's URL.
		await(() -> got.size() == 2);
		send(rm.newVideoPlayRequest("movie.mp4", play));
		send(rm.newVideoPlayRequest("gone.mp4", play));
		send(rm.newDataRequest(new TaskDataRequest("movie.mp4", 1, false, "wifi", 0, 0, 0, 3, 7, 9, false, false), common));
		await(() -> got.size() == 5);
		// A missing file gives 30008, and the data request reports success.
		assertEquals(Arrays.<Object>asList(ud + "movie.mp4", "movie_640x360.m3u8", ud + "movie_640x360.m3u8", 30008, "ok"), got);
		// The 7 passed to TaskDataRequest reaches the server's first play record as sn.
		assertEquals(7, server.playStats().get(0).get("sn").getAsInt());
	}

	@Test
	public void badStatusCodesReachTheListener() throws Exception {
		// The limit is set before connecting, so the config the client fetches carries 1000 bytes.
		server.sizeLimit = 1000;
		File big = file("big.txt", 2000);
		assertEquals("ok", connect());
		send(RequestManager.getInstance(ctx).newUploadRequest(big.getPath(), uploads));
		send(RequestManager.getInstance(ctx).newDownloadRequest("missing.bin", new DownloadListener() {
			public void onSuccess(String path) { got.add(path); }
			public void onProgress(String path, int percent) { got.add(percent); }
			public void onError(int code, String msg) { got.add(code); }
		}));
		await(() -> got.size() == 2);
		// The 2000-byte upload over the limit gives 30105 and the missing download gives 30104, in
		// that order.
		assertEquals(Arrays.<Object>asList(30105, 30104), got);
	}
}
