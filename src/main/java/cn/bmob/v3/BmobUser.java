/*
 * User row in the _User table, with sign-up, account login and a locally cached current user.
 * signUp stores the server's JSON reply and the session token in PrefStore. getCurrentUser parses
 * that JSON back, and logOut deletes both keys.
 */
package cn.bmob.v3;

import android.content.Context;

import app.device.PrefStore;

import cn.bmob.v3.listener.LogInListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.XListener;

import client.ApiClient;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**用户（表_User）；当前用户缓存在PrefStore的"user"*/
public class BmobUser extends BmobObject {

	private String username;
	private String password;
	private String email;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**注册，成功后即为当前用户*/
	public void signUp(final Context context, final SaveListener listener) {
		// Sends every non-null field, password included, to the create endpoint, just as save
		// does.
		send(context, "/8/create", params(true), new XListener() {
			@Override
			public void onSuccess(JsonElement json) {
				JsonObject user = json.getAsJsonObject();
				setObjectId(user.get("objectId").getAsString());
				// The stored value is the server's reply, not this object, so getCurrentUser
				// returns the fields exactly as the server sent them.
				new PrefStore(context).setValue("user", user.toString());
				new PrefStore(context).setValue("sessionToken", user.get("sessionToken").getAsString());
				listener.onSuccess();
			}
			@Override
			public void onFailure(int code, String msg) {
				listener.onFailure(code, msg);
			}
		});
	}

	/**用户名、邮箱或手机账号登录*/
	@SuppressWarnings("unchecked")
	public static <T> void loginByAccount(Context context, String account, String password, LogInListener<T> listener) {
		// The concrete user class comes from the listener's type argument, as in
		// BmobObject.typeOf.
		new ApiClient().login(context, account, password, (Class<T>) typeOf(listener), listener);
	}

	/**当前用户，未登录时为null*/
	public static <T> T getCurrentUser(Context context, Class<T> type) {
		String user = new PrefStore(context).getValue("user", "");
		// Returns null when no user JSON is stored; otherwise parses the stored reply into the
		// requested type.
		return user.equals("") ? null : gson.fromJson(user, type);
	}

	public static void logOut(Context context) {
		PrefStore store = new PrefStore(context);
		store.remove("user");
		store.remove("sessionToken");
	}
}
