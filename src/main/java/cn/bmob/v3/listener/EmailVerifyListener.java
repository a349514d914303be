/*
 * Success or failure with a numeric code and message; there is no result value.
 */
package cn.bmob.v3.listener;

public abstract class EmailVerifyListener {

	public abstract void onSuccess();

	public abstract void onFailure(int code, String msg);
}
