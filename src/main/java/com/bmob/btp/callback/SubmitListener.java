/*
 * Success gives the task result; onFail reports a state byte.
 */
package com.bmob.btp.callback;

public interface SubmitListener extends BaseListener {

	/** 切片任务完成: 任务结果 */
	void onSuccess(String result);

	/** 提交失败: 详细状态 */
	void onFail(byte state);
}
