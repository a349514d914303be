/*
 * Builds a find request from accumulated equality conditions and a row limit, then sends it
 * through BmobObject.send. The reply is converted with the shared Gson into the row type, which is
 * taken from the listener's generic argument.
 */
package cn.bmob.v3;

import android.content.Context;

import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.GetListener;
import cn.bmob.v3.listener.XListener;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**查询：条件（等于）与条数，行类型来自监听器的泛型参数*/
public class BmobQuery<T> {

	private JSONObject where = new JSONObject();
	/**
	 * Rows are capped at 100 when setLimit is never called.
	 */
	private int limit = 100;

	/**
	 * Conditions accumulate across calls. Reusing a key replaces its earlier value, and a
	 * JSONException is only logged.
	 */
	public void addWhereEqualTo(String key, Object value) {
		try {
			where.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public void findObjects(Context context, final FindListener<T> listener) {
		final Class<?> type = BmobObject.typeOf(listener);
		JSONObject params = new JSONObject();
		try {
			JSONObject data = new JSONObject();
			data.put("where", where);
			data.put("limit", limit);
			params.put("data", data);
			params.put("c", BmobObject.tableOf(type));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		BmobObject.send(context, "/8/find", params, new XListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(JsonElement json) {
				List<T> list = new ArrayList<T>();
				// Each element of the reply's results array becomes one T; an empty array gives an
				// empty list.
				for (JsonElement row : json.getAsJsonObject().getAsJsonArray("results")) {
					list.add((T) BmobObject.gson.fromJson(row, type));
				}
				listener.onSuccess(list);
			}
			@Override
			public void onFailure(int code, String msg) {
				listener.onError(code, msg);
			}
		});
	}

	public void getObject(Context context, String objectId, final GetListener<T> listener) {
		final Class<?> type = BmobObject.typeOf(listener);
		JSONObject params = new JSONObject();
		try {
			params.put("c", BmobObject.tableOf(type));
			params.put("objectId", objectId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Uses the same find endpoint, but sends objectId instead of where and parses the whole
		// reply as one row.
		BmobObject.send(context, "/8/find", params, new XListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(JsonElement json) {
				listener.onSuccess((T) BmobObject.gson.fromJson(json, type));
			}
			@Override
			public void onFailure(int code, String msg) {
				listener.onFailure(code, msg);
			}
		});
	}
}
