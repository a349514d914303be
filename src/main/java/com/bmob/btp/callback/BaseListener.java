/*
 * Adds onError, which BaseHandler.postError calls on the main thread when the listener is
 * non-null.
 */
package com.bmob.btp.callback;

/**
 * 带失败回调的监听器
 */
public interface BaseListener extends IListener {

	void onError(int errorcode, String errormsg);
}
