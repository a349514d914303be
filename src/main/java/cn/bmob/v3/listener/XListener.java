/*
 * onStart runs on the sending thread; onSuccess or onFailure runs later on the main thread.
 */
package cn.bmob.v3.listener;

import com.google.gson.JsonElement;

/**一次请求的回调（主线程）*/
public abstract class XListener {

	/**请求发出前*/
	public void onStart() {
	}

	public abstract void onSuccess(JsonElement json);

	public abstract void onFailure(int code, String msg);
}
