/*
 * Reports a saved thumbnail's path to the creator's listener, or DEFAULT_ERROR when the path is
 * null.
 */
package cache;

import protocol.StatusCode;

/**
 * 本地缩略图保存后的回调: 有路径时成功, 保存失败(路径为null)时出错
 */
final class ThumbnailCallback implements Runnable {

	private final ThumbnailCreator creator;
	private final String path;

	ThumbnailCallback(ThumbnailCreator creator, String path) {
		this.creator = creator;
		this.path = path;
	}

	@Override
	public void run() {
		// The listener is read when run executes, and if none is set the result is dropped.
		if (creator.listener == null) {
			return;
		}
		if (path != null) {
			creator.listener.onSuccess(path);
		} else {
			creator.listener.onError(StatusCode.DEFAULT_ERROR.getValue(),
					StatusCode.getMessage(StatusCode.DEFAULT_ERROR));
		}
	}
}
