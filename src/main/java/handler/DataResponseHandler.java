package handler;

import android.content.Context;

import com.bmob.btp.callback.BaseListener;
import com.bmob.btp.callback.CommandListener;
import com.bmob.btp.callback.CommonListener;
import com.bmob.btp.callback.SubmitListener;
import com.bmob.btp.callback.ThumbnailListener;
import com.bmob.btp.callback.VideoPlayListener;
import com.bmob.utils.BmobLog;

import app.device.PrefStore;

import app.packet.Packet;

import util.ByteUtils;

import message.IpReply;
import message.MaterialListResponse;
import message.SubmitReply;
import model.ThumbnailReply;
import model.VideoPlayReply;

import net.Connection;

import protocol.RequestType;
import protocol.StatusCode;

import request.Request;
import request.RequestManager;

import org.json.JSONObject;

/**
 * 处理服务端返回的数据请求结果的handler类
 *
 */
public class DataResponseHandler extends BaseHandler {

    private Packet packet;
	private Context context;

	@Override
	public final int getCommand() {
		return packet.getCommand();
	}

	@Override
	public final RequestType getType() {
		return packet.getType();
	}

	@Override
    public final void handle(Context context, Connection channel, Request req) {
		this.packet = req.getPacket();
		this.context = context;
		// Declared outside the try so the catch log can name the job whose reply failed.
		short job = 0;
		if (packet != null) {
            try {
                byte[] payload = packet.getPayload();
                // 解析返回的状态码
                byte[] codeByte = new byte[2];
                for (int i = 0; i < codeByte.length; i++) {
                    codeByte[i] = payload[i];
                }

				BaseListener listener = (BaseListener) req.getListener();
				// Same 30000 offset as the upload reply: raw 5 becomes 30005.
				int code = ByteUtils.bytesToInt(codeByte) + 30000;
				if (StatusCode.fromCode(code) == StatusCode.SUCCESS) { // 成功
					// Success payload layout is 0-1 status, 2-3 job number as a short, then JSON;
					// a 30-byte payload yields 26 JSON bytes.
					byte[] pj = new byte[2];
					pj[0] = payload[2];
					pj[1] = payload[3];
					// 采用协议来操作
					job = ByteUtils.toShort(pj);
					byte[] jsonByte = new byte[payload.length - 4];
					for (int i = 0; i < jsonByte.length; i++) {
						jsonByte[i] = payload[i + 4];
					}
					String json = ByteUtils.bytesToString(jsonByte);
					// 开始解析 json
					JSONObject jo = new JSONObject(json);
					PrefStore prefStorage = new PrefStore(context);
					if (job == 0) {
						BmobLog.i("CommandGetData0---->获取开发者配置信息:" + json);
						MaterialListResponse config = new MaterialListResponse(jo);
						// "userDns" is the prefix that the thumbnail job and UploadHandler put in
						// front of file names returned by the server to build URLs.
						prefStorage.setValue("userDns", config.getUploadUrl());
						prefStorage.setValue("userFileLimit", String.valueOf(config.getFileLength()));
						prefStorage.setValue("userScaleModels", com.bmob.utils.This.V(config.getSegments()));
						// server_interval is first set from the config start time; job 3 later
						// overwrites it with a clock difference.
						prefStorage.setLongValue("server_interval", config.getStartTime());
						CommonListener com = (CommonListener) listener;
						if (com != null) { // 回调监听器
							com.onSuccess();
						}
						finished = true;// 执行完毕
					} else if (job == 1) {
						BmobLog.i("CommandGetData1---->请求缩略图生成请求返回：" + json);
						ThumbnailListener listener2 = (ThumbnailListener) req.getListener();
						ThumbnailReply sw = new ThumbnailReply(jo);
						byte statue = sw.getState();
						if (statue == 1) { // 成功，则生成本地地址。
							PrefStore prefStorage2 = new PrefStore(context);
							String userDns = prefStorage2.getValue("userDns", "");
							final String localUrl = userDns + sw.getThumbnailPath();
							final String oriUrl = sw.getOriginalUrl();
							BaseHandler.postResponse(new Runnable() {

								@Override
								public void run() {
									listener2.onSuccess(oriUrl, localUrl);
								}
							});
						} else if (statue == 0) {
							postError(listener2, StatusCode.THUMBNAIL_FAILED.getValue(),
									StatusCode.getMessage(StatusCode.THUMBNAIL_FAILED));
						}
						finished = true;
					} else if (job == 2) {
						BmobLog.i("CommandGetData2---->执行上报请求返回：" + json);
						CommonListener listener2 = (CommonListener) req
								.getListener();
						int result = jo.getInt("r");
						if (result == 1) {
							listener2.onSuccess();
						} else {
							listener2.onError(StatusCode.REPORT_FAILED.getValue(),
									StatusCode.getMessage(StatusCode.REPORT_FAILED));
						}
						finished = true;
					} else if (job == 3) {// 获取服务器外网IP地址返回
						BmobLog.i("CommandGetData3---->获取外网IP请求返回：" + json);
						IpReply ri = new IpReply(jo);
						String ip = ri.getIp();// 外网地址
						// Difference in seconds between the local clock and the server clock:
						// local 1000000 s and server 999990 s give 10.
						long interval = (System.currentTimeMillis() / 1000)
								- ri.getServerTime();// 服务端返回的是秒，客户端是毫秒
						prefStorage.setValue("network_ip", ip);
						prefStorage.setLongValue("server_interval", interval);
						((CommandListener) req.getListener()).onSuccess(ip);
						finished = true;
					} else if (job == 4) { // 切片任务回调
						BmobLog.i("CommandGetData4---->提交切片任务请求返回：" + json);
						SubmitListener slistener = (SubmitListener) req
								.getListener();
						SubmitReply sreturn = new SubmitReply(jo);
						byte srealState = sreturn.getState();
						byte slestate = sreturn.getDetailCode();
						// States 1 and 9 leave finished unset; only state 3, or state 4 with
						// detail 100, delivers the result and finishes.
						if (srealState == 1) {// 提交成功
							BmobLog.i("CommandGetData4---->切片任务提交成功，正在执行中...");
						} else if (srealState == 9) {// 提交失败
							BaseHandler.postResponse(new Runnable() {

								@Override
								public void run() {
									slistener.onFail(slestate);
								}
							});
						} else if (srealState == 3) {
							DataResponseHandler.this.postSubmitResult(sreturn.getResult(),
									slistener);
							finished = true;
						} else if (srealState == 4 && slestate == 100) {
							DataResponseHandler.this.postSubmitResult(sreturn.getResult(),
									slistener);
							finished = true;
						} else {
							// Any other state posts an error but does not set finished.
							postError(slistener, StatusCode.errorCodeOf(srealState),
									StatusCode.errorMessageOf(srealState));
						}
					} else if (job == 5) {// 获取转码后的播放地址
						BmobLog.i("CommandGetData5---->转换播放地址并获取广告链接的请求返回：" + json);
						VideoPlayListener vlistener = (VideoPlayListener) req
								.getListener();
						final VideoPlayReply result = new VideoPlayReply(jo)
								.decrypt(getCommand(), getType());
						byte videoState = result.getState();
						// States 0 and 1 both deliver the result; any other state except 2 sets
						// finished without a callback.
						if (videoState == 0) {
							postVideoResult(vlistener, result);
						} else if (videoState == 1) {
							postVideoResult(vlistener, result);
						} else if (videoState == 2) {// 无效的视频播放地址.
							postError(vlistener, StatusCode.INVALID_VIDEO.getValue(),
									StatusCode.getMessage(StatusCode.INVALID_VIDEO));
						}
						finished = true;
					} else if (job == 6) {// 发送视频播放的统计
						BmobLog.i("CommandGetData4---->提交播放的统计信息的请求返回：" + json);
						CommonListener clistener = (CommonListener) req
								.getListener();
						int sresult = jo.getInt("r"); // 统计信息返回
						if (sresult == 1) {
							BaseHandler.postResponse(new Runnable() {

								@Override
								public void run() {
									clistener.onSuccess();
								}
							});
						} else {
							postError(clistener, StatusCode.REPORT_FAILED.getValue(),
									StatusCode.getMessage(StatusCode.REPORT_FAILED));
						}
						finished = true;
					}
				} else {
					BmobLog.i("CommandGetData-->状态码错误：" + code);
					// 异常。
					try {
						postError(listener, code, StatusCode.getMessage(StatusCode.fromCode(code)));
					} catch (Exception e) {
						// 回调出错时忽略
					}
				}
            } catch (Exception e) { // 出现异常
                BmobLog.i("CommandGetData(" + job + ")解析返回的数据出错：" + e);
                postError((BaseListener) req.getListener(), StatusCode.PARSE_ERROR.getValue(), e.getMessage());
            }
        }
	}

	@Override
	public final boolean isFinished() {
		return false;
	}

	@Override
	public final void reset() {

	}

	@Override
	public final void clear() {
		// Removes the request under the same command and packet-type key that UploadHandler uses.
		RequestManager.getInstance(context).removeRequest(getCommand(),
				getType());
	}

}
