/*
 * smsId is a boxed Integer, so it can be null.
 */
package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

/**请求短信验证码的回调：成功时带回smsId*/
public abstract class RequestSMSCodeListener {

	public abstract void done(Integer smsId, BmobException e);
}
