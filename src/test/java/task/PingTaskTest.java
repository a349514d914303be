package task;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.List;

import db.DbManager;
import m.ChunkInfo;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import protocol.RequestType;
import u.RecordingConnection;

@RunWith(RobolectricTestRunner.class)
public class PingTaskTest {

	@Test
	public void pingsAreStoredReportedAndClearedOnReply() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		DbManager db = DbManager.getInstance(ctx);
		RecordingConnection conn = new RecordingConnection();
		// two pings 10 ms apart (20 ms in all), reported after each one
		PingTask task = new PingTask(ctx, conn, new ChunkInfo("{\"eid\":77,\"et\":2}", 10, "20", 0), "127.0.0.1");
		db.insertTask(task);
		task.run();

		// each report carries every stored ping of the task
		assertEquals(2, conn.writes.size());
		byte[] report = conn.writes.get(1);
		assertEquals(2, report[6]);
		JSONObject list = new JSONObject(new String(report, 7, report.length - 7, "UTF-8"));
		assertEquals(77, list.getLong("eid"));
		assertEquals(2, list.getInt("et"));
		assertEquals(10, list.getLong("ef"));
		assertEquals("20", list.getString("ft"));
		assertEquals(2, list.getInt("lt"));
		assertEquals("127.0.0.1", new JSONArray(list.getString("dr")).getJSONObject(1).getString("ip"));
		assertEquals(2, db.getPings(77).size());

		// the restored task has no pings left and is marked done
		List<PingTask> saved = db.getTasks(ctx, false, 0);
		assertEquals(1, saved.size());
		assertEquals(0, saved.get(0).count);
		assertEquals(1, saved.get(0).getState());

		// the server's "r":1 clears the reported pings
		conn.feed(ctx, RecordingConnection.packet(RecordingConnection.idOf(report), RequestType.COMMAND,
				new byte[] { 0, 0, 0, 2 }, "{\"r\":1}"));
		assertEquals(0, db.getPings(77).size());
	}
}
