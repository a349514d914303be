/*
 * Success hands back an org.json authData object; failure gives a code and message.
 */
package cn.bmob.v3.listener;

import org.json.JSONObject;

/**第三方登录的回调，成功时带回authData*/
public abstract class OtherLoginListener {

	public abstract void onSuccess(JSONObject authData);

	public abstract void onFailure(int code, String msg);
}
