/*
 * Handles a server reply to a data request and reports the outcome to the request's listener. The
 * payload starts with a two-byte status code. On success, two bytes give a job number and the
 * remaining bytes hold a JSON body. The job number chooses a branch that parses the JSON, may
 * store values in PrefStore, and calls the listener. Some branches call it directly, others
 * through postResponse or postError. The packet and context fields are set on each handle call,
 * and getCommand, getType and clear read them, so those methods depend on handle having run first.
 */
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

    /**
     * Taken from the request on each handle call. It is null until then, so getCommand and getType
     * would fail before the first handle.
     */
    private Packet packet;
	/**
	 * Kept so that clear can reach the RequestManager instance after handle returns.
	 */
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
		// Declared outside the try so that the catch log can name the job that failed. It stays 0
		// if parsing fails before the job bytes are read.
		short job = 0;
		if (packet != null) {
            try {
                // A payload shorter than 4 bytes throws here or below, and the catch reports it as
                // PARSE_ERROR.
                byte[] payload = packet.getPayload();
                // 解析返回的状态码
                byte[] codeByte = new byte[2];
                for (int i = 0; i < codeByte.length; i++) {
                    codeByte[i] = payload[i];
                }

				BaseListener listener = (BaseListener) req.getListener();
				// The wire value is offset by 30000 before lookup, so a raw value of 5 becomes
				// code 30005.
				int code = ByteUtils.bytesToInt(codeByte) + 30000;
				if (StatusCode.fromCode(code) == StatusCode.SUCCESS) { // 成功
					byte[] jobBytes = new byte[2];
					jobBytes[0] = payload[2];
					jobBytes[1] = payload[3];
					// 采用协议来操作
					job = ByteUtils.toShort(jobBytes);
					// Everything after the 2 status bytes and the 2 job bytes is JSON text. A
					// 54-byte payload gives 50 JSON bytes, copied starting at index 4.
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
						prefStorage.setValue("userDns", config.getUploadUrl());
						prefStorage.setValue("userFileLimit", String.valueOf(config.getFileLength()));
						prefStorage.setValue("userScaleModels", com.bmob.utils.SegmentUtils.toJsonArray(config.getSegments()));
						// Job 0 writes the config's start time under "server_interval", the same
						// key that job 3 later overwrites with a computed clock offset.
						prefStorage.setLongValue("server_interval", config.getStartTime());
						CommonListener commonListener = (CommonListener) listener;
						if (commonListener != null) { // 回调监听器
							commonListener.onSuccess();
						}
						finished = true;// 执行完毕
					} else if (job == 1) {
						BmobLog.i("CommandGetData1---->请求缩略图生成请求返回：" + json);
						ThumbnailListener thumbnailListener = (ThumbnailListener) req.getListener();
						ThumbnailReply thumbnailReply = new ThumbnailReply(jo);
						byte state = thumbnailReply.getState();
						// State 1 joins the stored "userDns" prefix with the returned thumbnail
						// path to form the local URL. State 0 reports THUMBNAIL_FAILED, and any
						// other state only marks the request finished.
						if (state == 1) { // 成功，则生成本地地址。
							String userDns = prefStorage.getValue("userDns", "");
							final String localUrl = userDns + thumbnailReply.getThumbnailPath();
							final String oriUrl = thumbnailReply.getOriginalUrl();
							BaseHandler.postResponse(new Runnable() {

								@Override
								public void run() {
									thumbnailListener.onSuccess(oriUrl, localUrl);
								}
							});
						} else if (state == 0) {
							postError(thumbnailListener, StatusCode.THUMBNAIL_FAILED.getValue(),
									StatusCode.getMessage(StatusCode.THUMBNAIL_FAILED));
						}
						finished = true;
					} else if (job == 2) {
						BmobLog.i("CommandGetData2---->执行上报请求返回：" + json);
						CommonListener commonListener = (CommonListener) req
								.getListener();
						// Unlike job 6, both outcomes here call the listener directly on the
						// current thread rather than posting the callback.
						int result = jo.getInt("r");
						if (result == 1) {
							commonListener.onSuccess();
						} else {
							commonListener.onError(StatusCode.REPORT_FAILED.getValue(),
									StatusCode.getMessage(StatusCode.REPORT_FAILED));
						}
						finished = true;
					} else if (job == 3) {// 获取服务器外网IP地址返回
						BmobLog.i("CommandGetData3---->获取外网IP请求返回：" + json);
						IpReply ipReply = new IpReply(jo);
						String ip = ipReply.getIp();// 外网地址
						// Gives the clock offset in seconds. If the client time is 1000 s and the
						// server time is 990 s, the stored interval is 10.
						long interval = (System.currentTimeMillis() / 1000)
								- ipReply.getServerTime();// 服务端返回的是秒，客户端是毫秒
						prefStorage.setValue("network_ip", ip);
						prefStorage.setLongValue("server_interval", interval);
						((CommandListener) req.getListener()).onSuccess(ip);
						finished = true;
					} else if (job == 4) { // 切片任务回调
						BmobLog.i("CommandGetData4---->提交切片任务请求返回：" + json);
						SubmitListener submitListener = (SubmitListener) req
								.getListener();
						SubmitReply submitReply = new SubmitReply(jo);
						byte state = submitReply.getState();
						byte detailCode = submitReply.getDetailCode();
						// States 1 and 9 leave finished unset, so the request stays registered for
						// further replies. Only state 3, or state 4 with detail code 100, delivers
						// the result and marks the request finished.
						if (state == 1) {// 提交成功
							BmobLog.i("CommandGetData4---->切片任务提交成功，正在执行中...");
						} else if (state == 9) {// 提交失败
							BaseHandler.postResponse(new Runnable() {

								@Override
								public void run() {
									submitListener.onFail(detailCode);
								}
							});
						} else if (state == 3) {
							postSubmitResult(submitReply.getResult(),
									submitListener);
							finished = true;
						} else if (state == 4 && detailCode == 100) {
							postSubmitResult(submitReply.getResult(),
									submitListener);
							finished = true;
						} else {
							// Any other state is mapped to an error code and message through
							// errorCodeOf and errorMessageOf.
							postError(submitListener, StatusCode.errorCodeOf(state),
									StatusCode.errorMessageOf(state));
						}
					} else if (job == 5) {// 获取转码后的播放地址
						BmobLog.i("CommandGetData5---->转换播放地址并获取广告链接的请求返回：" + json);
						VideoPlayListener vlistener = (VideoPlayListener) req
								.getListener();
						// The reply is decrypted using this packet's command and type, so the
						// packet field must already be set.
						final VideoPlayReply result = new VideoPlayReply(jo)
								.decrypt(getCommand(), getType());
						byte videoState = result.getState();
						// States 0 and 1 both deliver the result. State 2 reports INVALID_VIDEO,
						// and any other state only sets finished.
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
						CommonListener commonListener = (CommonListener) req
								.getListener();
						int result = jo.getInt("r"); // 统计信息返回
						if (result == 1) {
							BaseHandler.postResponse(new Runnable() {

								@Override
								public void run() {
									commonListener.onSuccess();
								}
							});
						} else {
							postError(commonListener, StatusCode.REPORT_FAILED.getValue(),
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

	/**
	 * Unregisters this request using the command and type of the last handled packet.
	 */
	@Override
	public final void clear() {
		RequestManager.getInstance(context).removeRequest(getCommand(),
				getType());
	}

}
