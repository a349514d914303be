/*
 * Base class for rows stored on the server. save, update and delete use Gson to serialize the
 * object into a params JSON, and send wraps that JSON in an ApiRequest handed to RequestCommand.
 * The table name comes from the runtime class. save records the objectId the server assigns, so
 * later update and delete calls address the same row.
 */
package cn.bmob.v3;

import android.content.Context;

import app.device.RelationConverter;

import cn.bmob.v3.datatype.BmobRelation;
import cn.bmob.v3.listener.DeleteListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;
import cn.bmob.v3.listener.XListener;
import cn.bmob.v3.requestmanager.RequestCommand;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import core.ApiRequest;

import java.lang.reflect.ParameterizedType;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**一行数据，表名即类名；字段用Gson读写*/
public class BmobObject {

	/**
	 * BmobQuery and BmobUser share this instance too; RelationConverter decides how BmobRelation
	 * fields are written and read.
	 */
	static final Gson gson = new GsonBuilder()
			.registerTypeAdapter(BmobRelation.class, new RelationConverter()).create();

	private String objectId;

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	/**类对应的表：用户类是_User，其余为类名*/
	static String tableOf(Class<?> c) {
		// Any BmobUser subclass maps to _User, so MyUser rows go there; a class named GameScore
		// maps to GameScore.
		return BmobUser.class.isAssignableFrom(c) ? "_User" : c.getSimpleName();
	}

	/**监听器的泛型参数，即行的类型*/
	static Class<?> typeOf(Object listener) {
		// Works only for an anonymous subclass with a concrete type argument: new
		// FindListener<MyUser>() {...} yields MyUser.class, while a raw or non-generic listener
		// class makes this cast throw ClassCastException.
		ParameterizedType t = (ParameterizedType) listener.getClass().getGenericSuperclass();
		return (Class<?>) t.getActualTypeArguments()[0];
	}

	static void send(Context context, String url, JSONObject params, XListener listener) {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("params", params);
		RequestCommand.create(context).send(new ApiRequest(context, 1, "api", url, args), listener);
	}

	/**本行的参数：表名、字段（data）和objectId*/
	JSONObject params(boolean withData) {
		JSONObject params = new JSONObject();
		try {
			params.put("c", tableOf(getClass()));
			if (withData) {
				params.put("data", new JSONObject(gson.toJson(this)));
			}
			// A new, unsaved object has no objectId, so its create request carries none.
			if (objectId != null) {
				params.put("objectId", objectId);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return params;
	}

	public void save(Context context, final SaveListener listener) {
		send(context, "/8/create", params(true), new XListener() {
			@Override
			public void onSuccess(JsonElement json) {
				// Kept so that a following update or delete targets the row just created.
				objectId = json.getAsJsonObject().get("objectId").getAsString();
				listener.onSuccess();
			}
			@Override
			public void onFailure(int code, String msg) {
				listener.onFailure(code, msg);
			}
		});
	}

	public void update(Context context, final UpdateListener listener) {
		send(context, "/8/update", params(true), new XListener() {
			@Override
			public void onSuccess(JsonElement json) {
				listener.onSuccess();
			}
			@Override
			public void onFailure(int code, String msg) {
				listener.onFailure(code, msg);
			}
		});
	}

	public void delete(Context context, final DeleteListener listener) {
		send(context, "/8/delete", params(false), new XListener() {
			@Override
			public void onSuccess(JsonElement json) {
				listener.onSuccess();
			}
			@Override
			public void onFailure(int code, String msg) {
				listener.onFailure(code, msg);
			}
		});
	}
}
