/*
 * Recursively sums file lengths; a plain file returns its own length, and an empty folder returns
 * 0.
 */
package files;

import java.io.File;

public class FileUtils {

	/**文件夹大小（字节），含子文件夹*/
	public static long getFolderSize(File file) {
		long size = 0;
		File[] list = file.listFiles();
		if (list == null) {
			return file.length();
		}
		for (File f : list) {
			size += f.isDirectory() ? getFolderSize(f) : f.length();
		}
		return size;
	}
}
