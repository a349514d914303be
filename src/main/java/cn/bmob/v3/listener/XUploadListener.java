/*
 * Callbacks for a chunked upload: start, percentage progress, a JSON success or a coded failure,
 * then finish.
 */
package cn.bmob.v3.listener;

import com.google.gson.JsonElement;

/**分片上传的回调*/
public abstract class XUploadListener {

	public abstract void onStart();

	/**已上传的百分比*/
	public abstract void onProgress(int percent);

	public abstract void onSuccess(JsonElement json);

	public abstract void onFailure(int code, String msg);

	public abstract void onFinish();
}
