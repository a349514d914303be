/*
 * Describes one outgoing request: method code, prefix, resolved URL, headers, args, JSON params
 * and the encoded body string. The constructor resolves the URL, builds headers through
 * DeviceInfo, enriches the params object taken from args with session, signing and client fields,
 * then derives the body from it. Since params is the very object the caller stored in args, the
 * added fields also appear in the caller's object. addCommonFields applies the same enrichment,
 * always including sessionToken, to any JSONObject.
 */
package core;

import android.content.Context;

import app.device.DeviceInfo;
import app.device.PrefStore;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**请求实体类*/
public class ApiRequest {
	
	/**
	 * Stored unchanged; ApiClient always passes 1.
	 */
	public int method;
	public String prefix;
	public String url;   //请求路径
	public Map<String, String> headers;  //header
	public Map<String, Object> args;
	public String body;  //请求body
	public JSONObject params;   //参数
	
    public ApiRequest() {
    }
	
    /**
     * Returns null for null input; an unknown encoding name becomes an IllegalStateException.
     */
    public static byte[] getBytes(String str, String encode) {
        try {
            return str == null ? null : str.getBytes(encode);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(encode + ": " + e);
        }
    }
    
	public ApiRequest(Context context, int method, String prefix, String url, Map<String, Object> args) {
		this.method = method;
		this.prefix = prefix;
		this.args = args;
		PrefStore store = new PrefStore(context.getApplicationContext());
        // Only the "api" and "file" prefixes resolve relative paths, e.g. "/8/login" becomes the
        // stored "api" value followed by "/8/login"; other prefixes keep the url as given.
        if(prefix.equals("api")||prefix.equals("file")){
			String api = store.getValue("api", "http://open.bmob.cn");
			//相对路径补上api地址
			if(!url.contains("http://"))
        		this.url = api + url;
			else
				this.url = url;
        }else{
        	this.url = url;
        }
		// Headers and every rule below use the url parameter, not the resolved this.url.
		headers = DeviceInfo.buildHeaders(context, url);		
		// Args must hold a JSONObject under "params"; without it the first put throws a
		// NullPointerException.
		params = (JSONObject)args.get("params");
		try {
			if(url.equals("http://open.bmob.cn/8/secret")){
				params.put("appKey", DeviceInfo.getAppKey(context));
			}
			// Exact match on the raw path: ApiClient's "/8/push" gets the sessionToken, while
			// "/8/login" does not.
			if(url.equals("/8/update")||url.equals("/8/delete")  //修改，删除
			   ||url.equals("/8/find")  //查询
			   ||url.equals("/8/push")){  //推送
				 params.put("sessionToken", new PrefStore(context).getValue("sessionToken",""));
			}
			params.put("appSign", DeviceInfo.getAppSign(context));  //appSign
			JSONObject client = new JSONObject();
			client.put("caller", "Android");
			JSONObject obj = new JSONObject();
			obj.put("version", android.os.Build.VERSION.RELEASE);
			obj.put("package", context.getPackageName());
			obj.put("uuid", DeviceInfo.getUuid(context));
			client.put("ex", obj);
			params.put("client", client);
			params.put("v", "v3.4.0");
			// Every request except secret and init carries a timestamp.
			if(!url.equals("http://open.bmob.cn/8/secret")&&!url.equals("http://open.bmob.cn/8/init"))
				params.put("timestamp", DeviceInfo.getTimeStamp());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		//设置body
        if(url.contains("http://open.bmob.cn/8/secret")){
        	// The secret body is built from the User-Agent header and the params text rather than
        	// from params alone.
        	body = secretBody(context, headers.get("User-Agent"));
        }else {
            // File-upload paths append the "file" arg after a "&&" separator.
            if (url.contains("/8/files")||url.contains("/8/bput") || url.contains("/8/mkfile")) {
                String fileChunk = (String) args.get("file");
                body = bodyString(context) + "&&" + fileChunk;
            } else {
                body = bodyString(context);
            }
        }
	}
	
	/**根据给定值和请求参数生成body*/
	public String secretBody(Context context,String value) {
		return DeviceInfo.buildSecretBody(context, value, params.toString());
	}
	
	/**获得请求body*/
	public String bodyString(Context context){
		return DeviceInfo.buildBody(params.toString());
	}
	
	/**追加常用字段，如sessionToken，appSign,client,v*/
	public static JSONObject addCommonFields(Context context,JSONObject params){
		try {
			params.put("sessionToken", new PrefStore(context).getValue("sessionToken",""));
			params.put("appSign", DeviceInfo.getAppSign(context));  //appSign
			JSONObject client = new JSONObject();
			client.put("caller", "Android");
			JSONObject obj = new JSONObject();
			obj.put("version", android.os.Build.VERSION.RELEASE);
			obj.put("package", context.getPackageName());
			obj.put("uuid", DeviceInfo.getUuid(context));
			client.put("ex", obj);
			params.put("client", client);
			params.put("v", "v3.4.0");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return params;
	}
}
