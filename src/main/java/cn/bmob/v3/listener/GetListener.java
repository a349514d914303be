/*
 * BmobQuery.getObject parses one row into T, taken from this subclass's type argument.
 */
package cn.bmob.v3.listener;

/**按objectId查询一行的回调，行类型即T*/
public abstract class GetListener<T> {

	public abstract void onSuccess(T object);

	public abstract void onFailure(int code, String msg);
}
