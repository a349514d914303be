/*
 * Checks DbManager's records. Upload rows are keyed by local path and match only while the file
 * keeps its recorded size. Download rows keep a resume point until the file is marked done. A
 * helper opened at a higher version leaves the upload table empty. Managers live in a static
 * instances map that the last test clears by reflection.
 */
package db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import message.DownloadFileRequest;
import message.UploadFileRequest;
import model.DownloadConfig;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbManagerTest {

	@Test
	public void uploadRecordsMatchPathAndSize() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		DbManager db = DbManager.getInstance(ctx);
		File file = new File(ctx.getCacheDir(), "rec.txt");
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[5]);
		out.close();
		// The file holds 5 bytes, the same as the request's second argument, so the record matches
		// the file as it is now.
		db.insertUpload(new UploadFileRequest("n1.txt", 5, 20, file.getPath()), 4);
		assertEquals("n1.txt", db.findUploadName(file.getPath()));
		assertFalse(db.isUploaded(file.getPath()));
		// Completing stores the URL and sets the uploaded flag for the same path.
		db.completeUpload(file.getPath(), "http://f/n1.txt");
		assertTrue(db.isUploaded(file.getPath()));
		assertEquals("http://f/n1.txt", db.getUploadUrl(file.getPath()));
		// once the file changes size its stored name no longer applies
		out = new FileOutputStream(file, true);
		out.write(1);
		out.close();
		assertNull(db.findUploadName(file.getPath()));
	}

	@Test
	public void downloadPointHoldsUntilTheFileIsMarkedDone() throws Exception {
		DbManager db = DbManager.getInstance(RuntimeEnvironment.getApplication());
		// An unknown name gives an empty path, not null.
		assertEquals("", db.getDownloadPath("r.bin"));
		db.insertDownload(new DownloadFileRequest("r.bin", 0),
				new DownloadConfig(new JSONObject("{\"fz\":100,\"ft\":1,\"md\":0,\"bz\":8}")));
		// The buffer size is taken from the config's bz field.
		assertEquals(8, db.getDownloadBuffer("r.bin"));
		db.updateDownloadPoint("r.bin", 3);
		assertEquals(3, db.getDownloadPoint("r.bin"));
		// Marking the download done resets the resume point to 0 and sets status 1.
		db.markDownloaded("r.bin");
		assertEquals(0, db.getDownloadPoint("r.bin"));
		assertEquals(1, db.getDownloadStatus("r.bin"));
	}

	@Test
	public void raisedVersionRecreatesEmptyTablesOnTheNextStart() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		java.lang.reflect.Field f = DbManager.class.getDeclaredField("instances");
		f.setAccessible(true);
		Map<?, ?> instances = (Map<?, ?>) f.get(null);
		instances.clear(); // this test's database file, at version 1
		// With the map emptied, getInstance builds a new manager, which creates the database at
		// version 1.
		DbManager db = DbManager.getInstance(ctx);
		db.insertUpload(new UploadFileRequest("old.txt", 5, 20, "/old.txt"), 4);
		// the next start, with the version raised to 2: no manager is cached yet
		instances.clear();
		// DbHelper is an inner class, so it needs db as its outer object. Opening "bmob" at
		// version 2 over the version-1 file leaves the upload table without the row inserted
		// above.
		Cursor c = db.new DbHelper(ctx, "bmob", 2, null).getWritableDatabase().rawQuery("SELECT * FROM upload", null);
		assertEquals(0, c.getCount());
		c.close();
	}
}
