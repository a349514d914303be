/*
 * Success reports both the original image URL and the thumbnail URL.
 */
package com.bmob.btp.callback;

public interface ThumbnailListener extends BaseListener {

	/** 服务端缩略图: 原图地址和缩略图地址 */
	void onSuccess(String originalUrl, String thumbnailUrl);
}
