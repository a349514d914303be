/*
 * A single untyped success callback, so callers cast obj to the type they expect.
 */
package com.bmob.btp.callback;

public interface CommandListener extends BaseListener {

	/** 外网IP请求时为IP字符串, 握手时为建立的SocketClient */
	void onSuccess(Object obj);
}
