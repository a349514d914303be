/*
 * BmobQuery.findObjects reads T reflectively, so subclass this anonymously with a concrete T.
 */
package cn.bmob.v3.listener;

import java.util.List;

/**查询多行的回调，行类型即T*/
public abstract class FindListener<T> {

	public abstract void onSuccess(List<T> list);

	public abstract void onError(int code, String msg);
}
