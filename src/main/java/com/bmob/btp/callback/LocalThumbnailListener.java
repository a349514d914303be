/*
 * Reports a local thumbnail path on success, or an error otherwise.
 */
package com.bmob.btp.callback;

public interface LocalThumbnailListener extends BaseListener {

	/** 本地缩略图的路径 */
	void onSuccess(String thumbnailPath);
}
