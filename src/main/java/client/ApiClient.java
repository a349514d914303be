/*
 * Builds JSON requests for third-party login, password login, SMS-code login, email verification,
 * password reset, server time, push and SMS-code calls. Each one is wrapped in an ApiRequest with
 * method 1 and prefix "api" and sent through a RequestCommand. The callback's XListener result is
 * then translated into the caller's own listener type. Every method follows the same order: a
 * fresh params object with a "data" child (plus "c" set to "_User" for user-table calls), an args
 * map holding it under "params", the ApiRequest (which adds common fields and the body), then
 * send. The three fields are shared by all methods and replaced on every call, while the callbacks
 * use only captured locals. The login methods save the user JSON and its sessionToken in
 * PrefStore, and ApiRequest reads that token back for "/8/push" and similar paths, so a login has
 * to succeed before pushes carry a session.
 */
package client;

import core.ApiRequest;

import android.content.Context;
import android.util.Log;

import app.device.PrefStore;

import cn.bmob.v3.datatype.BmobSmsState;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.EmailVerifyListener;
import cn.bmob.v3.listener.LogInListener;
import cn.bmob.v3.listener.OtherLoginListener;
import cn.bmob.v3.listener.PushListener;
import cn.bmob.v3.listener.QuerySMSStateListener;
import cn.bmob.v3.listener.RequestSMSCodeListener;
import cn.bmob.v3.listener.ResetPasswordByCodeListener;
import cn.bmob.v3.listener.ResetPasswordByEmailListener;
import cn.bmob.v3.listener.VerifySMSCodeListener;
import cn.bmob.v3.listener.XListener;
import cn.bmob.v3.requestmanager.RequestCommand;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

/**用户、推送与短信相关请求*/
public final class ApiClient {

    /**
     * All three fields are overwritten by each request method and keep only the most recent
     * command, params and request; no method reads them back after sending.
     */
    private RequestCommand requestCommand;
    private JSONObject params;
    private ApiRequest apiRequest; 

    /**第三方登陆或者注册*/
	public final void loginAuth(final Context context,final JSONObject authData,final OtherLoginListener listener){
		try {
			// Resulting shape: {"data":{"authData":<caller's object>},"c":"_User"}; authData is
			// nested as given, not copied field by field.
			params = new JSONObject();
			JSONObject data = new JSONObject();
			data.put("authData", authData);
			params.put("data", data);
			params.put("c", "_User");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("params", params);
		// The path is relative, so ApiRequest prefixes it with the "api" value stored in
		// PrefStore, or with its default when none is stored.
		apiRequest = new ApiRequest(context, 1, "api", "/8/login_or_signup", args);
		requestCommand = RequestCommand.create(context);
		requestCommand.send(apiRequest, new XListener() {
			@Override
			public void onSuccess(JsonElement json) {
				// Saves the whole response as "user" and its sessionToken separately; if the
				// response has no sessionToken member, get returns null and getAsString throws
				// before the listener is called.
				new PrefStore(context).setValue("user", json.toString());
				new PrefStore(context).setValue("sessionToken",json.getAsJsonObject().get("sessionToken").getAsString());
				// The listener receives the authData the caller passed in, not the server's
				// response.
				listener.onSuccess(authData);
			}
			@Override
			public void onFailure(int code, String msg) {
				listener.onFailure(code, msg);
			}
		});
	}
    
    /**申请Email验证*/
	public final void requestEmailVerify(final Context context,String email,final EmailVerifyListener listener){
		try {
			params = new JSONObject();
			JSONObject data = new JSONObject();
			data.put("email", email);
			params.put("data", data);
			params.put("c", "_User");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("params", params);
		// Sent with "c" set to "_User", unlike resetPasswordByEmail, which sends only the email.
		apiRequest = new ApiRequest(context, 1, "api", "/8/email_verify", args);
		requestCommand = RequestCommand.create(context);
		requestCommand.send(apiRequest, new XListener() {
			@Override
			public void onSuccess(JsonElement json) {
				// The response body is ignored; only success or failure reaches the listener.
				listener.onSuccess();
			}
			@Override
			public void onFailure(int code, String msg) {
				listener.onFailure(code,msg);
			}
		});
	}
	
	
	/**找回Email密码*/
	public final void resetPasswordByEmail(final Context context,String email,final ResetPasswordByEmailListener listener){
		try {
			// Only {"data":{"email":...}} is sent here, with no "c" key.
			params = new JSONObject();
			JSONObject data = new JSONObject();
			data.put("email", email);
			params.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("params", params);
		apiRequest = new ApiRequest(context, 1, "api", "/8/reset", args);
		requestCommand = RequestCommand.create(context);
		requestCommand.send(apiRequest, new XListener() {
			@Override
			public void onSuccess(JsonElement json) {
				listener.onSuccess();
			}
			@Override
			public void onFailure(int code, String msg) {
				listener.onFailure(code,msg);
			}
		});
	}
	
	/**获取服务器时间戳*/
	public final void getTimestamp(final Context context,final XListener listener){
		// Sends empty params; ApiRequest still adds appSign, client, v and a local timestamp.
		params = new JSONObject();
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("params", params);
		apiRequest = new ApiRequest(context, 1, "api", "/8/timestamp", args);
		requestCommand = RequestCommand.create(context);
		requestCommand.send(apiRequest, new XListener() {
			@Override
			public void onSuccess(JsonElement json) {
				// Forwards only the "S" member of the response object to the caller; if that
				// member is absent, null is passed.
				listener.onSuccess(json.getAsJsonObject().get("S"));
			}
			@Override
			public void onFailure(int code, String msg) {
				listener.onFailure(code,msg);
			}
		});
	}
	
	public final void pushAlert(final Context context, String alert, JSONObject where,
			final PushListener listener) {
		try {
			// Produces {"data":{"data":{"alert":<text>},"where":<query>}}; the alert text is
			// wrapped in its own data object inside the push body.
			params = new JSONObject();
			JSONObject data = new JSONObject();
			data.put("alert", alert);
			JSONObject body = new JSONObject();
			body.put("data", data);
			// Where is optional: when it is null, the key is left out rather than sent as null.
			if (where != null) {
				body.put("where", where);
			}
			params.put("data", body);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("params", params);
		// The path "/8/push" matches ApiRequest's session rule, so the stored sessionToken (or an
		// empty string) is added to params.
		apiRequest = new ApiRequest(context, 1, "api", "/8/push", args);
		requestCommand = RequestCommand.create(context);
		requestCommand.send(apiRequest, new XListener() {
			@Override
			public void onSuccess(JsonElement json) {
				// The listener may be null; success is then silent and failure is only logged
				// under the "BmobPush" tag.
				if (listener != null) {
					listener.onSuccess();
				}
			}
			@Override
			public void onFailure(int code, String msg) {
				if (listener != null) {
					listener.onFailure(code, msg);
				}else{
					Log.e("BmobPush", "Push Message Error: "+msg);
				}
			}
		});
	}
	
	public final void pushData(final Context context, JSONObject data, JSONObject where,
			final PushListener listener) {
		try {
			params = new JSONObject();
			// Same body as pushAlert, except that the caller's data object is placed directly
			// under the inner "data" key instead of an alert wrapper.
			JSONObject body = new JSONObject();
			body.put("data", data);
			if (where != null) {
				body.put("where", where);
			}
			params.put("data", body);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		 
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("params", params);
		apiRequest = new ApiRequest(context, 1, "api", "/8/push", args);
		requestCommand = RequestCommand.create(context);
		requestCommand.send(apiRequest, new XListener() {
			@Override
			public void onSuccess(JsonElement json) {
				if (listener != null) {
					listener.onSuccess();
				}
			}
			@Override
			public void onFailure(int code, String msg) {
				if (listener != null) {
					listener.onFailure(code, msg);
				}else{
					Log.e("BmobPush", "Push Message Error: "+msg);
				}
			}
		});
	}
	
	public final void requestSMSCode(final Context context,String mobile,String template,final RequestSMSCodeListener listener) {
		try {
			params = new JSONObject();
			JSONObject data = new JSONObject();
			// Mobile number and template name go together in data; a null template leaves that key
			// out, since JSONObject.put with null removes it.
			data.put("mobilePhoneNumber", mobile);
			data.put("template", template);
			params.put("data", data);
		} catch (JSONException e1) {} 
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("params", params);
		apiRequest = new ApiRequest(context, 1, "api", "/8/request_sms_code", args);
		requestCommand = RequestCommand.create(context);
		requestCommand.send(apiRequest, new XListener() {
			@Override
			public void onSuccess(JsonElement json) {
				// The response's smsId is read as an int and handed over with a null exception; on
				// failure the id is null and the code and message become a BmobException.
				int smsId = json.getAsJsonObject().get("smsId").getAsInt();
				listener.done(smsId, null);
			}
			@Override
			public void onFailure(int code, String msg) {
				listener.done(null,new BmobException(code, msg));
			}
		});
	}
	
	public final void verifySMSCode(final Context context,String mobile, String smsCode,final VerifySMSCodeListener listener) {
		try {
			params = new JSONObject();
			JSONObject data = new JSONObject();
			data.put("mobilePhoneNumber", mobile);
			data.put("smsCode", smsCode);
			params.put("data", data);
		} catch (JSONException e1) {} 
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("params", params);
		apiRequest = new ApiRequest(context, 1, "api", "/8/verify_sms_code", args);
		requestCommand = RequestCommand.create(context);
		requestCommand.send(apiRequest, new XListener() {
			@Override
			public void onSuccess(JsonElement json) {
				// A null exception signals that the code was accepted.
				listener.done(null);
			}
			@Override
			public void onFailure(int code, String msg) {
				listener.done(new BmobException(code, msg));
			}
		});
	}
	
	public final void querySMSState(final Context context,int smsId,final QuerySMSStateListener listener) {
		try {
			params = new JSONObject();
			JSONObject data = new JSONObject();
			data.put("smsId", smsId);
			params.put("data", data);
		} catch (JSONException e1) {} 
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("params", params);
		apiRequest = new ApiRequest(context, 1, "api", "/8/query_sms", args);
		requestCommand = RequestCommand.create(context);
		requestCommand.send(apiRequest, new XListener() {
			@Override
			public void onSuccess(JsonElement json) {
				// Both states are read as strings and wrapped in one BmobSmsState; a missing
				// member would throw before done is called.
				String sms_state = json.getAsJsonObject().get("sms_state").getAsString();
				String verify_state = json.getAsJsonObject().get("verify_state").getAsString();
				listener.done(new BmobSmsState(sms_state, verify_state),null);
			}
			@Override
			public void onFailure(int code, String msg) {
				listener.done(null,new BmobException(code, msg));
			}
		});
	}
	
	public final void resetPasswordBySMSCode(final Context context,String smsCode,String password,final ResetPasswordByCodeListener listener){
		try {
			// Only the SMS code and the new password are sent, with no mobile number, under class
			// "_User".
			params =new JSONObject();
			JSONObject data = new JSONObject();
			data.put("smsCode", smsCode);
			data.put("password", password);
			params.put("data", data);
			params.put("c","_User");
		} catch (JSONException e) {}
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("params", params);
        apiRequest = new ApiRequest(context, 1, "api", "/8/phone_reset", args);
        requestCommand = RequestCommand.create(context);
        requestCommand.send(apiRequest, new XListener() {			
			@Override
			public void onSuccess(JsonElement json) {
				listener.done(null);
			}
			@Override
			public void onFailure(int code, String msg) {
				listener.done(new BmobException(code, msg));
			}
		});
	}

	public final <T> void login(final Context context, String username, String password, final Class<T> type, final LogInListener<T> listener) {
		try {
			params = new JSONObject();
			JSONObject data = new JSONObject();
			data.put("username", username);
			data.put("password", password);
			params.put("data", data);
			params.put("c", "_User");
		} catch (JSONException e) {}
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("params", params);
		apiRequest = new ApiRequest(context, 1, "api", "/8/login", args);
		requestCommand = RequestCommand.create(context);
		requestCommand.send(apiRequest, new XListener() {
			@Override
			public void onSuccess(JsonElement json) {
				// Stores user and token the same way as loginAuth; then Gson maps the whole
				// response onto T by field name, so members T lacks are dropped.
				new PrefStore(context).setValue("user", json.toString());
				new PrefStore(context).setValue("sessionToken",json.getAsJsonObject().get("sessionToken").getAsString());
				listener.done(new Gson().fromJson(json, type), null);
			}
			@Override
			public void onFailure(int code, String msg) {
				listener.done(null, new BmobException(code,msg)); 
			}
		});
	}
	
	public final <T> void loginBySmsCode(final Context context,String url,String mobile, String smsCode,final Class<T> type, final LogInListener<T> listener) {
		try {
			params = new JSONObject();
			JSONObject data = new JSONObject();
			data.put("mobilePhoneNumber", mobile);
			data.put("smsCode", smsCode);
			params.put("data", data);
			params.put("c", "_User");
		} catch (JSONException e1) {} 
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("params", params);
		apiRequest = new ApiRequest(context, 1, "api", url, args);
		requestCommand = RequestCommand.create(context);
		requestCommand.send(apiRequest, new XListener() {
			@Override
			public void onSuccess(JsonElement json) {
				new PrefStore(context).setValue("user", json.toString());
				new PrefStore(context).setValue("sessionToken",json.getAsJsonObject().get("sessionToken").getAsString());
				listener.done(new Gson().fromJson(json, type), null);
			}
			@Override
			public void onFailure(int code, String msg) {
				listener.done(null,new BmobException(code, msg));
			}
		});
	}
	
}
