/*
 * Base for reply handlers. Subclasses supply the command number and type. The static helpers wrap
 * listener calls in Runnables posted to the main looper, so callbacks delivered through them run
 * on the main thread.
 */
package handler;

import android.os.Handler;
import android.os.Looper;

import com.bmob.btp.callback.BaseListener;
import com.bmob.btp.callback.DownloadListener;
import com.bmob.btp.callback.SubmitListener;
import com.bmob.btp.callback.UploadListener;
import com.bmob.btp.callback.VideoPlayListener;

import model.VideoPlayReply;

import protocol.RequestType;

/**
 * 返回包处理类的基类: 结果在主线程回调
 */
public abstract class BaseHandler implements CommandHandler {

	/** 该命令是否已处理完毕 */
	protected boolean finished = false;

	/** 命令号 */
	public abstract int getCommand();

	/** 协议类型 */
	public abstract RequestType getType();

	public abstract void reset();

	@Override
	public int getId() {
		return getCommand();
	}

	protected static void postResponse(Runnable r) {
		// Creates a new main-looper Handler on each call; posts still run on the main thread in
		// the order they were submitted.
		new Handler(Looper.getMainLooper()).post(r);
	}

	protected static void postError(final BaseListener listener, final int errorcode, final String errormsg) {
		postResponse(new Runnable() {
			@Override
			public void run() {
				// With a null listener, the error is silently dropped.
				if (listener != null)
					listener.onError(errorcode, errormsg);
			}
		});
	}

	protected static void postUploadSuccess(final UploadListener listener, final String filename, final String fileurl) {
		postResponse(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					// Progress is forced to 100 before onSuccess, whatever value was last
					// reported.
					listener.onProgress(100);
					listener.onSuccess(filename, fileurl);
				}
			}
		});
	}

	protected static void postDownloadSuccess(final DownloadListener listener, final String filename) {
		postResponse(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					// Here success comes before the final progress call, the reverse of the upload
					// order.
					listener.onSuccess(filename);
					listener.onProgress(filename, 100);
				}
			}
		});
	}

	protected static void postSubmitResult(final String result, final SubmitListener listener) {
		postResponse(new Runnable() {
			@Override
			public void run() {
				// Unlike the helpers above, this has no null check, so the listener must be
				// non-null.
				listener.onSuccess(result);
			}
		});
	}

	protected static void postVideoResult(final VideoPlayListener listener, final VideoPlayReply result) {
		postResponse(new Runnable() {
			@Override
			public void run() {
				listener.onSuccess(result.getUrl());
			}
		});
	}
}
