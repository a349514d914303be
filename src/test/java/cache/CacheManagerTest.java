/*
 * Checks that CacheManager places its Thumbnail and Download folders under the root it is given,
 * sums file sizes recursively, and clears files and subfolders while keeping the top-level folders
 * that held content.
 */
package cache;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Parent folders are made first so files in folders that do not exist yet can be written; n
	 * zero bytes make the file length exactly n.
	 */
	private static void write(File f, int n) throws Exception {
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) { out.write(new byte[n]); }
	}

	@Test
	public void foldersSizeAndClear() throws Exception {
		File root = tmp.getRoot();
		CacheManager cache = new CacheManager(root);
		// The folder getters return absolute path strings, while getThumbnail returns a File and
		// does not create it.
		assertEquals(new File(root, "Thumbnail").getAbsolutePath(), cache.getCacheThumbnailDir());
		assertEquals(new File(root, "Download").getAbsolutePath(), cache.getDownloadDir());
		File thumb = cache.getThumbnail("a.jpg");
		assertEquals(new File(root, "Thumbnail/a.jpg"), thumb);
		assertFalse(thumb.exists());

		write(thumb, 10);
		write(new File(root, "Download/sub/b.bin"), 20);
		write(new File(root, "loose.txt"), 5);
		new File(root, "Empty").mkdir();
		// 10 + 20 + 5 = 35: files in nested folders and at the top level both count, and an empty
		// folder adds nothing.
		assertEquals(35, cache.getCacheSize());

		// 清空：顶层有内容的文件夹留下（已清空），子文件夹、散文件、空的顶层文件夹删除
		cache.clearCache();
		assertEquals(0, cache.getCacheSize());
		assertTrue(new File(root, "Thumbnail").isDirectory());
		assertTrue(new File(root, "Download").isDirectory());
		assertEquals(0, new File(root, "Download").list().length);
		assertFalse(new File(root, "loose.txt").exists());
		assertFalse(new File(root, "Empty").exists());
		assertTrue(root.isDirectory());
	}
}
