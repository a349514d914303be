/*
 * Runs each ApiRequest on a new background thread. post writes the UTF-8 body over
 * HttpURLConnection and collects the status, headers and body bytes. send parses the body as JSON
 * and posts the outcome to the main looper. A 200 reply goes to onSuccess. Any other status is
 * read as an error object with code and error fields. Network or parse failures become
 * NETWORK_ERROR with the exception text.
 */
package cn.bmob.v3.requestmanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.device.DeviceInfo;

import cn.bmob.v3.listener.XListener;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import core.ApiRequest;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import network.NetworkResult;
import network.RequestSettings;

/**发送请求：后台线程POST请求body，回调在主线程*/
public class RequestCommand {

	/**网络或解析出错时的错误码*/
	public static final int NETWORK_ERROR = 9010;

	public static RequestCommand create(Context context) {
		return new RequestCommand();
	}

	public void send(final ApiRequest request, final XListener listener) {
		final Handler handler = new Handler(Looper.getMainLooper());
		// Called synchronously, before the worker thread starts.
		listener.onStart();
		new Thread() {
			@Override
			public void run() {
				// Stays NETWORK_ERROR unless the server's error code is read. If an exception
				// comes after that point, the server code is kept and paired with the exception
				// text.
				int code = NETWORK_ERROR;
				String msg;
				try {
					NetworkResult result = post(request);
					String text = new String(result.data, DeviceInfo.getCharset(result.headers));
					final JsonElement json = JsonParser.parseString(text);
					if (result.status == HttpURLConnection.HTTP_OK) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								listener.onSuccess(json);
							}
						});
						// Returning here skips the failure post below.
						return;
					}
					// 失败时的返回：{"code":N,"error":"..."}
					JsonObject error = json.getAsJsonObject();
					code = error.get("code").getAsInt();
					msg = error.get("error").getAsString();
				} catch (Exception e) {
					msg = e.toString();
				}
				final int c = code;
				final String m = msg;
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onFailure(c, m);
					}
				});
			}
		}.start();
	}

	private static NetworkResult post(ApiRequest request) throws Exception {
		// The connect and read timeouts share the same RequestSettings value.
		HttpURLConnection conn = (HttpURLConnection) new URL(request.url).openConnection();
		conn.setConnectTimeout(RequestSettings.timeout);
		conn.setReadTimeout(RequestSettings.timeout);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		for (Map.Entry<String, String> h : request.headers.entrySet()) {
			conn.setRequestProperty(h.getKey(), h.getValue());
		}
		OutputStream out = conn.getOutputStream();
		out.write(ApiRequest.getBytes(request.body, "UTF-8"));
		out.close();
		int status = conn.getResponseCode();
		// 响应头名不区分大小写
		Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		// HttpURLConnection reports the status line under a null key, which is skipped here; only
		// the first value of a repeated header is kept.
		for (Map.Entry<String, List<String>> h : conn.getHeaderFields().entrySet()) {
			if (h.getKey() != null) {
				headers.put(h.getKey(), h.getValue().get(0));
			}
		}
		// For status 400 and above, the body is read from the error stream, because getInputStream
		// throws for those statuses.
		InputStream in = status >= HttpURLConnection.HTTP_BAD_REQUEST ? conn.getErrorStream() : conn.getInputStream();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			data.write(buf, 0, n);
		}
		in.close();
		conn.disconnect();
		return new NetworkResult(status, data.toByteArray(), headers);
	}
}
