/*
 * A success callback with no result and a coded failure callback, both abstract.
 */
package cn.bmob.v3.listener;

public abstract class ResetPasswordByEmailListener {

	public abstract void onSuccess();

	public abstract void onFailure(int code, String msg);
}
