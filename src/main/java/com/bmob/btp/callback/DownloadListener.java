/*
 * The final callbacks arrive as onSuccess followed by onProgress with 100.
 */
package com.bmob.btp.callback;

public interface DownloadListener extends BaseListener {

	/** 下载完成: 本地文件路径 */
	void onSuccess(String fullPath);

	void onProgress(String localPath, int percent);
}
