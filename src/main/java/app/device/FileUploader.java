/*
 * Uploads a file in Base64 chunks of up to SIZE bytes through a chain of asynchronous requests.
 * startUpload sends the first chunk with the file name and size. Each reply either reports the
 * file done, or returns a ctx and the next offset. In the second case the success callback reads
 * that chunk and sends it through uploadChunk, which repeats the same step. A failed chunk is
 * resent through retryUpload up to three times before the listener gets code 9004, and the file
 * handle opened in the constructor serves every read.
 */
package app.device;

import android.content.Context;

import cn.bmob.v3.listener.XListener;
import cn.bmob.v3.listener.XUploadListener;
import cn.bmob.v3.requestmanager.RequestCommand;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.bmob.utils.BmobLog;
import network.RequestSettings;

import org.json.JSONException;
import org.json.JSONObject;

import core.ApiRequest;

public final class FileUploader {

	private ApiRequest api;
	private Context mContext;
	
	/**
	 * 524288 bytes per chunk; the field is public and static, so changing it affects every
	 * uploader.
	 */
	public static int SIZE = 512 * 1024;
	
	File file;
	XUploadListener listener;
	private RequestCommand requestCommand;
	private RandomAccessFile randomAccessFile;
	
	public FileUploader(Context context,File file,XUploadListener listener){
		// If the file cannot be opened, the error is only printed and randomAccessFile stays null.
		// startUpload's first read then throws, and the listener gets 9003.
		try {
			this.file = file;
			this.listener = listener;
			this.randomAccessFile = new RandomAccessFile(file, "r");
			requestCommand = RequestCommand.create(context);
			this.mContext = context;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	};
	public void startUpload(){
		try {
			String chunk = encodeChunk(0,SIZE);
			JSONObject jo = new JSONObject();
			JSONObject data= new JSONObject();
			data.put("filename", this.file.getName());
			data.put("filesize", this.file.length());
			jo.put("data", data);
			jo.put("c", "Fack");
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("params", jo);
			map.put("file", chunk);
			api = new ApiRequest(mContext,1, "file", "/8/mkfile",map);
			requestCommand = RequestCommand.create(mContext);
		} catch (Exception e1) {
			e1.printStackTrace();
			listener.onFailure(9003, e1.getMessage());
			listener.onFinish();
			return;
		}
		
		// timeout is a static setting, so this 10 s value also applies to requests sent elsewhere
		// after this point.
		RequestSettings.timeout = 10000;
		requestCommand.send(api, new XListener() {
			
			@Override
			public void onSuccess(JsonElement obj) {
				// Matches only a JSON boolean false, because toString of a JSON string keeps its
				// quotes; any other value is treated as a finished file.
				if("false".equals(obj.getAsJsonObject().get("file").toString())){
					String context =obj.getAsJsonObject().get("ctx").getAsString();
					int offset =obj.getAsJsonObject().get("offset").getAsInt();
					// Progress comes from the server's offset: 262144 of a 1048576-byte file gives
					// 25.
					int per = (int) (((double)offset / file.length())*100);
					listener.onProgress(per);
					try {
						String lastData = encodeChunk(offset,SIZE);
						resumeUpload(lastData, offset, context,listener);
					} catch (Exception e) {
						e.printStackTrace();
						listener.onFailure(9003, e.getMessage());
						listener.onFinish();
					}
				}else{
					listener.onProgress(100);
					listener.onSuccess(obj);
					listener.onFinish();
				}
			}
			@Override
			public void onStart() {
				listener.onStart();
			}
			@Override
			public void onFailure(int code, String message) {
				if(listener!=null){
					listener.onFailure(code, message);
					listener.onFinish();
				}
			}
		});
	}
	public void uploadChunk(final String uploadChunk,final int offset,final String ctx,final  XUploadListener listener) throws JSONException {
		JSONObject jo = new JSONObject();
		JSONObject data= new JSONObject();
		data.put("ctx", ctx);
		data.put("offset", offset);
		jo.put("data", data);
		jo.put("c", "Fack");
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("params", jo);
		map.put("file", uploadChunk);
		api = new ApiRequest(mContext,1, "file", "/8/bput",map);
		requestCommand = RequestCommand.create(mContext);
		requestCommand.send(api, new XListener() {
			@Override
			public void onSuccess(JsonElement obj) {
				// A success clears the retry count, so each chunk gets its own three retries.
				retryCount = 0;
				if("false".equals(obj.getAsJsonObject().get("file").toString())){
					String context =obj.getAsJsonObject().get("ctx").getAsString();
					int noffset =obj.getAsJsonObject().get("offset").getAsInt();
					int per = (int) (((double)noffset / file.length())*100);
					listener.onProgress(per);
					try {
						String lastData = encodeChunk(noffset,SIZE);
						uploadChunk(lastData, noffset, context,listener);
					} catch (Exception e) {
						listener.onFailure(9003, e.getMessage());
						listener.onFinish();
						e.printStackTrace();
					}
				}else{
					listener.onProgress(100);
					listener.onSuccess(obj);
					listener.onFinish();
				}
			}
			@Override
			public void onFailure(int code, String msg) {
				if(!retryUpload(uploadChunk, offset, ctx,listener)){
					BmobLog.i("这一片上传出错："+msg);
					listener.onFailure(9004, msg);
					listener.onFinish();
				}
			}
		});
	}
	private int retryCount = 0;
	private String lastContext;
	boolean retryUpload(final String uploadChunk,final int offset,final String ctx,final  XUploadListener listener){
		boolean isRetry = false;
		// lastContext is set to ctx whenever they differ, so the count alone limits retries: the
		// fourth consecutive failure returns false.
		if(!ctx.equals(lastContext)){
			lastContext = ctx;
		}
		if(lastContext.equals(ctx) && retryCount < 3){
			isRetry = true;
			retryCount ++;
			resumeUpload(uploadChunk, offset, ctx,listener);
		}	
		return isRetry;
	}
	void resumeUpload(final String uploadChunk,final int offset,final String ctx,final  XUploadListener listener){
		try {
			JSONObject jsonContext = new JSONObject();
			jsonContext.put("offset", offset);
			jsonContext.put("ctx", ctx);
			uploadChunk(uploadChunk, offset, ctx,listener);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public String encodeChunk(long start, long size) throws Exception {
		byte[] bytes = readChunk(start, (int) size);
		BmobLog.i("begin: "+start+" end: "+size+" data: "+bytes.length);
		return android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
	}

	// Reads up to size bytes from start; the buffer is trimmed when fewer bytes were read.
	private byte[] readChunk(long start, int size) throws IOException {
		byte[] buffer = null;

		if (randomAccessFile == null) {
			throw new FileNotFoundException(file.getPath());
		}
		long fileLen = this.randomAccessFile.length();

		// The read shrinks near the end of the file: start 524288 and size 524288 on a 614400-byte
		// file read 90112 bytes.
		if (start + size > fileLen) {
			size = (int) (fileLen - start);
		}
		buffer = new byte[size];
		int l = 0;
		synchronized (buffer) {
			randomAccessFile.seek(start);
			while (true) {
				// read may return fewer bytes than asked for, so the loop continues until the
				// buffer is full or the stream ends.
				int len = randomAccessFile.read(buffer, l, size - l);
				if (len <= 0)
					break;
				l = l + len;
				if (size <= l)
					break;
			}
		}
		// If the file ended early, the buffer is cut down to the l bytes actually read.
		if (l != buffer.length) {
			if (l < 0) {
				throw new IllegalArgumentException(String.valueOf(0) + " > " + l);
			}
			byte[] sub = new byte[l];
			System.arraycopy(buffer, 0, sub, 0, Math.min(buffer.length, l));
			buffer = sub;
		}
		return buffer;
	}
}
