/*
 * loginByAccount takes T from this listener's type argument, so subclass it with a concrete type.
 */
package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

/**登录的回调：成功时e为null*/
public abstract class LogInListener<T> {

	public abstract void done(T user, BmobException e);
}
