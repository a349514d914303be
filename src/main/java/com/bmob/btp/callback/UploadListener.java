/*
 * BaseHandler calls onProgress with 100 immediately before onSuccess.
 */
package com.bmob.btp.callback;

public interface UploadListener extends BaseListener {

	void onProgress(int percent);

	/** 上传完成: 文件名和地址 */
	void onSuccess(String fileName, String url);
}
