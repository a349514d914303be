/*
 * Exercises ThumbnailCreator's chain create(path, listener).resize(...).save(context, name,
 * quality) on real PNG files written with ImageIO. Result records the path or error code together
 * with the thread the callback ran on, so tests can check that results reach the main looper.
 * Output sizes are read back by decoding bounds only. Scale types 1 to 6 are checked on landscape,
 * portrait and small sources, and a missing file must report an error both at resize and at save.
 */
package cache;

import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.bmob.BmobPro;
import com.bmob.btp.callback.LocalThumbnailListener;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLooper;

import protocol.StatusCode;

@RunWith(RobolectricTestRunner.class)
public class ThumbnailCreatorTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();

	/** 记录回调内容和所在线程 */
	static class Result implements LocalThumbnailListener {
		/**
		 * All three stay null until a callback runs; either callback sets thread.
		 */
		String path; Integer code; Thread thread;
		public void onSuccess(String p) { path = p; thread = Thread.currentThread(); }
		public void onError(int c, String m) { code = c; thread = Thread.currentThread(); }
	}

	private String image(int w, int h) throws Exception {
		// The file name carries the size, and TemporaryFolder.newFile refuses an existing name, so
		// one test must not ask for the same size twice.
		File f = tmp.newFile(w + "x" + h + ".png");
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
		return f.getAbsolutePath();
	}

	/** 缩放后保存，返回保存的图片的"宽x高" */
	private String resized(String src, boolean onlyWidth, int type, int w, int h) {
		Result r = new Result();
		ThumbnailCreator.create(src, r).resize(onlyWidth, type, w, h).save(app, "t.png", 100);
		// Idling the main looper runs the posted callback; r.path is read only after that.
		ShadowLooper.idleMainLooper();
		return size(r.path);
	}

	private static String size(String path) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// With inJustDecodeBounds only the width and height are read, and no pixels are loaded.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		return o.outWidth + "x" + o.outHeight;
	}

	@Test
	public void resizeAndSaveFromBackgroundThread() throws Exception {
		final String src = image(800, 600);
		final Result r = new Result();
		// Creation, resize and save all run on a worker thread.
		Thread worker = new Thread(() -> ThumbnailCreator.create(src, r).resize(false, 1, 200, 0).save(app, "a.png", 90));
		worker.start();
		worker.join();
		// After join the path is still unset, so the result is not delivered on the worker.
		assertNull(r.path);
		// The looper is idled at most 50 times, stopping as soon as either callback has run.
		for (int i = 0; i < 50 && r.thread == null; i++) ShadowLooper.idleMainLooper();
		assertSame(Looper.getMainLooper().getThread(), r.thread);
		assertEquals(new File(BmobPro.getInstance(app).getCacheManager().getCacheThumbnailDir(), "a.png").getAbsolutePath(), r.path);
		// Type 1 with width 200 and height 0 keeps the ratio: 600 * 200 / 800 = 150.
		assertEquals("200x150", size(r.path));
	}

	@Test
	public void scaleTypes() throws Exception {
		String land = image(800, 600), port = image(300, 400), small = image(100, 50);
		// 800x600 with height 100 gives 800 * 100 / 600 = 133.3, truncated to 133; with onlyWidth
		// set the same type turns 120 into 160x120, the 600 side becoming 120.
		assertEquals("133x100", resized(land, false, 2, 0, 100));
		assertEquals("160x120", resized(land, true, 2, 120, 0));
		// Type 3 and type 4 each scale by whichever of width or height is non-zero: land at width
		// 200 gives 200x150, port at height 200 gives 150x200.
		assertEquals("200x150", resized(land, false, 3, 200, 0));
		assertEquals("150x200", resized(port, false, 3, 0, 200));
		assertEquals("133x100", resized(land, false, 4, 0, 100));
		assertEquals("150x200", resized(port, false, 4, 150, 0));
		// Type 5 fits inside the 200x200 box by its longer side; type 6 always gives exactly
		// 200x200, even stretching the 100x50 image.
		assertEquals("200x150", resized(land, false, 5, 200, 200));
		assertEquals("150x200", resized(port, false, 5, 200, 200));
		assertEquals("200x200", resized(land, false, 6, 200, 200));
		assertEquals("200x200", resized(small, false, 6, 200, 200));
	}

	@Test
	public void missingImageReportsError() {
		// 旧图形模式下读不到的文件默认也给出假图片；关掉后与真机一样返回null
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		Result r = new Result();
		ThumbnailCreator c = ThumbnailCreator.create(new File(tmp.getRoot(), "none.png").getPath(), r).resize(false, 1, 200, 0);
		ShadowLooper.idleMainLooper();
		// The error comes from resize alone, before save is called, with the DEFAULT_ERROR value.
		assertEquals(Integer.valueOf(StatusCode.DEFAULT_ERROR.getValue()), r.code);
		// The code is cleared so the save's own error can be told apart from the resize error.
		r.code = null;
		c.save(app, "none.png", 90);
		ShadowLooper.idleMainLooper();
		assertNotNull(r.code);
		assertNull(r.path);
	}
}
