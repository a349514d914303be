/*
 * Receives the URL taken from a VideoPlayReply on success.
 */
package com.bmob.btp.callback;

public interface VideoPlayListener extends BaseListener {

	/** 解密后的播放地址 */
	void onSuccess(String playUrl);
}
