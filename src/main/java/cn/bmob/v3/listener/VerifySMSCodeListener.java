/*
 * A single done callback whose BmobException holds the code on failure.
 */
package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

/**成功时e为null*/
public abstract class VerifySMSCodeListener {

	public abstract void done(BmobException e);
}
