/*
 * Exercises PingTask on three paths: a live run against a local FileServer, where the address to
 * ping comes back from a sendCommand reply; a task restored from the database with part of its
 * count already spent; and addresses that must be refused before anything is run, stored or
 * written. The tests share the DbManager and TaskManager singletons built from the Robolectric
 * application context. Each test uses its own eid (91, 81, 82), which keeps their database rows
 * apart. The helper task() reloads a task from the database by id instead of reading the object
 * that was handed to TaskManager.
 */
package task;

import static com.velbevan.ta.AppTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import app.device.PrefStore;
import cn.bmob.v3.Bmob;
import com.bmob.BmobPro;
import com.bmob.btp.callback.CommandListener;
import com.bmob.btp.callback.CommonListener;
import com.google.gson.JsonArray;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import db.DbManager;
import fileserver.FileServer;
import message.ChunkInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import request.RequestManager;
import socket.SocketManager;
import net.RecordingConnection;

@RunWith(RobolectricTestRunner.class)
public class PingTaskTest {

	@Test
	public void pingsTheReportedAddressReportsItAndClearsWhatWasReported() throws Exception {
		final Context ctx = RuntimeEnvironment.getApplication();
		// the request manager keeps the context (and app key) of the first test that made it
		java.lang.reflect.Field f = RequestManager.class.getDeclaredField("instance");
		f.setAccessible(true);
		// Nulling the static field makes the next RequestManager.getInstance call below build a
		// new instance.
		f.set(null, null);
		FileServer server = FileServer.start(0);
		server.addApp("ping-app");
		Bmob.initialize(ctx, "ping-app");
		new PrefStore(ctx).setValue("extra_ip", "127.0.0.1");
		// The port stored here is the one the FileServer actually bound, read back from it, not a
		// fixed number.
		new PrefStore(ctx).setValue("extra_port", String.valueOf(server.getPort()));
		// A thread-safe list, since await polls it while the listeners append to it.
		final List<Object> got = new CopyOnWriteArrayList<Object>();
		// On success the reply object is added and on failure the integer code, so got.get(0) is
		// the address only if the command succeeded.
		final CommandListener ip = new CommandListener() {
			public void onSuccess(Object ip) { got.add(ip); }
			public void onError(int code, String msg) { got.add(code); }
		};
		// The command is sent only from the success callback, once checkConnection has reported a
		// connection on SocketManager.mSocket; a connection error adds its code instead.
		BmobPro.getInstance(ctx).checkConnection(ctx, false, new CommonListener() {
			public void onSuccess() { RequestManager.getInstance(ctx).sendCommand(SocketManager.mSocket, ip); }
			public void onError(int code, String msg) { got.add(code); }
		});
		await(() -> got.size() > 0);
		assertEquals("127.0.0.1", got.get(0));

		// two pings 10 ms apart (20 ms in all), reported after each one
		final DbManager db = DbManager.getInstance(ctx);
		// The address pinged is the one the command returned, not a literal.
		TaskManager.getInstance(ctx).addTask(new PingTask(ctx, SocketManager.mSocket,
				new ChunkInfo("{\"eid\":91,\"et\":2}", 10, "20", 0), (String) got.get(0)));
		// Both conditions must hold: two reports reached the server, and no stored pings remain
		// for eid 91, so what was reported has been cleared.
		await(() -> server.reports().size() == 2 && db.getPings(91).isEmpty());
		// The second report carries the task's eid and its ft equals the third ChunkInfo argument,
		// "20".
		assertEquals(91, server.reports().get(1).get("eid").getAsLong());
		assertEquals("20", server.reports().get(1).get("ft").getAsString());
		// Only the last entry of dr is checked: it must name the pinged address, with rs 0 and eds
		// 64.
		JsonArray dr = server.reports().get(1).getAsJsonArray("dr");
		assertEquals("127.0.0.1", dr.get(dr.size() - 1).getAsJsonObject().get("ip").getAsString());
		assertEquals(0, dr.get(dr.size() - 1).getAsJsonObject().get("rs").getAsInt());
		assertEquals(64, dr.get(dr.size() - 1).getAsJsonObject().get("eds").getAsInt());
		// Read back from the database, the finished task has no pings left (count 0) and state 1.
		assertEquals(0, task(db, 91).count);
		assertEquals(1, task(db, 91).getState());
		server.stop();
		// Stopping the server must also close the shared socket; the test waits until it reports
		// closed.
		await(() -> !SocketManager.mSocket.isOpen());
	}

	@Test
	public void restoredTaskPingsOnlyWhatIsLeft() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		DbManager db = DbManager.getInstance(ctx);
		new PrefStore(ctx).setValue("network_ip", "127.0.0.1");
		// recorded as 3 pings, 2 of them done before the app stopped
		db.insertTask(new PingTask(ctx, null, new ChunkInfo("{\"eid\":81}", 10, "30", 60), "127.0.0.1"));
		// With 3 pings recorded, setting the count to 1 leaves one ping to run.
		db.updateTaskCount(81, 1);
		// run() picks up the task stored above; it was inserted with a null socket.
		TaskManager.getInstance(ctx).run();
		await(() -> task(db, 81).getState() == 1);
		// One remaining ping gives one stored row and a count of 0.
		assertEquals(0, task(db, 81).count);
		assertEquals("127.0.0.1", db.getPings(81).get(0).getDeviceInfo().getIp());
		assertEquals(1, db.getPings(81).size());
	}

	@Test
	public void refusedAddressRunsNoCommand() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// The second address carries a touch of this file after a ';', so the file would exist
		// only if that text reached a shell.
		File mark = new File(ctx.getCacheDir(), "ran");
		RecordingConnection conn = new RecordingConnection();
		// One address that starts with a dash and one with a command appended.
		for (String ip : new String[] { "-h", "127.0.0.1;touch " + mark }) {
			PingTask t = new PingTask(ctx, conn, new ChunkInfo("{\"eid\":82}", 10, "10", 0), ip);
			// Run directly on the test thread; a total of "10" at 10 ms gives one ping, and count
			// staying at 1 shows it was never used.
			t.run();
			assertEquals(1, t.count);
		}
		// A refused address leaves no file, no stored ping and no write on the connection.
		assertFalse(mark.exists());
		assertEquals(0, DbManager.getInstance(ctx).getPings(82).size());
		assertEquals(0, conn.writes.size());
	}

	/**
	 * Scans every stored task; returns null when none has the id, so a caller reading .count then
	 * fails with NullPointerException.
	 */
	private static PingTask task(DbManager db, long id) {
		for (PingTask t : db.getTasks(RuntimeEnvironment.getApplication(), false, 0)) {
			if (t.getTaskId() == id) {
				return t;
			}
		}
		return null;
	}
}
