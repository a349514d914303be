/*
 * A single done callback receives either a BmobSmsState or a BmobException.
 */
package cn.bmob.v3.listener;

import cn.bmob.v3.datatype.BmobSmsState;
import cn.bmob.v3.exception.BmobException;

/**查询短信状态的回调*/
public abstract class QuerySMSStateListener {

	public abstract void done(BmobSmsState state, BmobException e);
}
