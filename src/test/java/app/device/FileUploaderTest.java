/*
 * Tests FileUploader retries against a test server that can refuse chunk uploads. A 2500-byte file
 * split into 1000-byte chunks makes three chunks, so progress reads 40, 80 and 100. The listener
 * records progress, the result or failure code and the message. onFinish hands the result to the
 * test harness.
 */
package app.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import cn.bmob.v3.listener.XUploadListener;
import client.CloudCase;
import com.google.gson.JsonElement;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import org.junit.Test;

public class FileUploaderTest extends CloudCase {
	List<Integer> progress = new ArrayList<>();
	Object result;
	String message;
	/**
	 * Zero unless a test sets it; refusals are armed when progress reaches 80, just before the
	 * third chunk.
	 */
	int later; // chunks refused once the second chunk is in
	XUploadListener listener = new XUploadListener() {
		public void onStart() {}
		public void onProgress(int p) { progress.add(p); if (p == 80) server.failNextBput(later); }
		public void onSuccess(JsonElement json) { result = json; }
		public void onFailure(int code, String msg) { result = code; message = msg; }
		public void onFinish() { put(result); }
	};

	/** Uploads 2500 bytes in 1000-byte chunks while the stand-in refuses the next `fails` chunks. */
	byte[] upload(int fails) throws Exception {
		// A static setting, so it holds for every later upload in the run.
		FileUploader.SIZE = 1000;
		byte[] bytes = new byte[2500];
		new Random(1).nextBytes(bytes);
		File f = File.createTempFile("upload", ".bin");
		Files.write(f.toPath(), bytes);
		server.failNextBput(fails);
		new FileUploader(ctx, f, listener).startUpload();
		next();
		return bytes;
	}

	@Test
	public void uploadRetriesFailedChunk() throws Exception {
		byte[] bytes = upload(1);
		// Example: 1000 of 2500 bytes gives 40 and 2000 gives 80; the refused first chunk adds no
		// extra progress step.
		assertEquals("[40, 80, 100]", progress.toString());
		String name = ((JsonElement) result).getAsJsonObject().get("file").getAsString();
		assertArrayEquals(bytes, server.file(name));
	}

	@Test
	public void uploadRetriesEachChunkAfresh() throws Exception {
		later = 2;
		// Two refusals on the first chunk and two more on the third still succeed, so the retry
		// count starts over for each chunk.
		upload(2);
		assertEquals("[40, 80, 100]", progress.toString());
	}

	@Test
	public void uploadGivesUpAfterThreeRetries() throws Exception {
		upload(4);
		// With four refusals the upload fails with 9004, and progress stops at 40.
		assertEquals(9004, result);
		assertEquals("[40]", progress.toString());
	}

	@Test
	public void missingFileFailsTheUpload() throws Exception {
		File f = new File(ctx.getFilesDir(), "missing.bin");
		new FileUploader(ctx, f, listener).startUpload();
		// A file that does not exist fails with 9003, and the message is the file's path.
		assertEquals(9003, next());
		assertEquals(f.getPath(), message);
	}
}
