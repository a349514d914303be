/*
 * Resolves paths under one root cache directory, creating its Thumbnail and Download subfolders
 * when first asked for, and reports or clears what is stored beneath that root. The root is fixed
 * at construction, and every path method builds on it.
 */
package cache;

import files.FileUtils;

import java.io.File;

public final class CacheManager {
	private File cacheDir;

	public CacheManager(File rootCacheDir) {
		if (rootCacheDir == null) {
			throw new IllegalArgumentException(
					"cacheDir argument must be not null");
		}
		cacheDir = rootCacheDir;
	}

	public String getCachePath() {
		return cacheDir.getAbsolutePath();
	}

	public String getCacheThumbnailDir(){
		File thumbnailDir = new File(cacheDir,"Thumbnail");
		if(!thumbnailDir.exists()){
			thumbnailDir.mkdir();
		}
		return thumbnailDir.getAbsolutePath();
	}
	
	public String getDownloadDir(){
		File downloadDirFile = new File(cacheDir,"Download");
		if(!downloadDirFile.exists()){
			downloadDirFile.mkdir();
		}
		return downloadDirFile.getAbsolutePath();
	}
	
	/**
	 * 获取缓存空间大小
	 */
	public long getCacheSize() {
		long cacheSize = 0;
		try {
			cacheSize = FileUtils.getFolderSize(cacheDir);
		} catch (Exception e) {
		}
		return cacheSize;
	}

	/**
	 * 清除当前应用的所有缓存数据
	 * 
	 */
	public void clearCache() {
		// Each top-level entry goes to deleteRecursive, which deletes files and empty folders
		// outright but only empties a non-empty folder, so such a folder and the root itself
		// remain.
		File[] dirs = cacheDir.listFiles();
		if (dirs != null && dirs.length > 0) {
			for (File file : dirs) {
				deleteRecursive(file);
			}
		}
	}

	/**
	 * 递归删除所有文件
	 */
	private void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isFile() || fileOrDirectory.list().length == 0) {
			fileOrDirectory.delete();
		} else {
			File[] files = fileOrDirectory.listFiles();
			if (files.length > 0) {
				for (File child : files) {
					deleteRecursive(child);
					child.delete();
				}
			}
		}
	}

	/**
	 * 得到缓存路径下的缩略图目录的文件
	 */
	public File getThumbnail(String filepath) {
		File thumbnailDir = new File(getCacheThumbnailDir());
		return new File(thumbnailDir, filepath);
	}
	
}
