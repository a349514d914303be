/*
 * Reports a ping upload result. Success deletes the task's completed ping rows; failure only logs,
 * so the rows stay for a later report.
 */
package task;

import com.bmob.btp.callback.CommonListener;
import com.bmob.utils.BmobLog;

import db.DbManager;

/**
 * ping结果上报的回调: 上报成功后删除已上报的记录
 */
final class PingCallback implements CommonListener {

	private final PingTask task;

	PingCallback(PingTask task) {
		this.task = task;
	}

	@Override
	public void onSuccess() {
		DbManager.getInstance(task.context).deleteCompletedPings(task.getTaskId());
	}

	@Override
	public void onError(int errorcode, String errormsg) {
		BmobLog.i("PingTask-->上报失败：" + errorcode + "," + errormsg);
	}
}
