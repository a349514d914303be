/*
 * Drives a chunked file upload over a Connection. The first successful reply, with flag byte 0,
 * carries handshake JSON. That config goes into the shared UploadManager, prepareUpload runs, and
 * onHandshake picks the starting chunk from the returned sign. Later replies carry a sign and a
 * chunk index, which handleBinaryReply reads. Both paths either resend a single chunk, finish on
 * COMPLETE, or loop sending chunks until the session is complete or a send failure sets aborted.
 * COMPLETE builds the URL from the stored "userDns" prefix plus the server's file name, reports
 * success, and removes the request.
 */
package handler;

import android.content.Context;

import com.bmob.btp.callback.UploadListener;
import com.bmob.utils.BmobLog;

import app.device.PrefStore;

import app.packet.BinaryPacket;
import app.packet.Packet;

import util.ByteUtils;

import java.nio.ByteBuffer;

import model.HandshakeReply;
import message.UploadFileRequest;

import net.Connection;

import protocol.RequestType;
import protocol.SignType;
import protocol.StatusCode;

import request.Request;
import request.RequestManager;
import request.RequestState;

import transfer.UploadManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理上传返回数据包的handler
 * 
 */
public class UploadHandler extends BaseHandler {

	private Connection channel;
	private Packet packet;

	// 标志保存
	private boolean aborted = false;
	/**
	 * Holds the sign from the most recent handshake reply.
	 */
	private int replySign = 0;

	private Context context;
	private UploadListener listener;
	private Request request; // 上传请求
	private UploadManager session;
	private UploadFileRequest uploadConfig;

	@Override
	public final int getCommand() {
		// The command and the packet type from getType together identify this request for packet
		// building and for removal in finish.
		return packet.getCommand();
	}

	@Override
	public final RequestType getType() {
		return packet.getType();
	}

	@Override
	public final void handle(Context context, Connection channel, Request req) {
		this.context = context;
		this.request = req;
		packet = request.getPacket();
		session = UploadManager.getInstance(context);
		this.channel = channel;
		listener = (UploadListener) req.getListener(); // 获得原始的监听器引用
		uploadConfig = (UploadFileRequest) req.getAttachment();
		// The attachment is set on the shared session on every reply, not just on the handshake.
		session.setUploadInfo(uploadConfig);

		try {
			byte[] payload = packet.getPayload();
			// 解析返回的状态码
			byte[] codeByte = new byte[2];
			for (int i = 0; i < codeByte.length; i++) {
				codeByte[i] = payload[i];
			}
			// The flag byte selects the reply kind: 0 means handshake JSON, and anything else
			// means a reply in the binary chunk phase.
			byte flag = payload[2];
			int code = ByteUtils.bytesToInt(codeByte) + 30000;
			StatusCode state = StatusCode.fromCode(code);
			if (state == StatusCode.SUCCESS) {
				if (flag == 0) {// 表示返回的是文件上传的配置信息
					byte[] content = new byte[payload.length - 3];
					for (int i = 0; i < content.length; i++) {
						content[i] = payload[i + 3];
					}
					String json = ByteUtils.bytesToString(content);
					BmobLog.i("CommandUpload-->接收到的文件握手返回：" + json);
					// 运行到这里，说明握手信息正确，这里作为二进制数据包协议的开始。
					HandshakeReply config = new HandshakeReply(new JSONObject(json));
					session.setConfig(config);
					session.prepareUpload();
					onHandshake(config);
				} else {
					handleBinaryReply(payload); // 表明后面的二进制数据包已经开始上传了
				}
			} else {// 出错的时候就回调
				BmobLog.i("CommandUpload-->状态码错误：" + code);
				postError(listener, code, StatusCode.getMessage(state));
			}
		} catch (Exception e) { // 出现异常
			BmobLog.i("CommandUpload-->解析数据包错误：" + e);
			postError(listener, StatusCode.PARSE_ERROR.getValue(), e.getMessage());
		}
	}

	@Override
	public final boolean isFinished() {
		return finished;
	}

	/**
	 * A START sign begins at chunk 0, while CONTINUE and RESEND begin at the session's uploaded
	 * chunk count. A sign of 0, START or CONTINUE enters the send loop, RESEND sends one chunk,
	 * and COMPLETE reports success at once without sending. Any other sign does nothing.
	 */
	private void onHandshake(HandshakeReply config) {
		request.setState(RequestState.RUNNING);
		int sequence = 0;
		replySign = config.getSign();
		// 根据握手返回的标志确定起始的分片位置
		if (replySign == SignType.START) {
			sequence = 0;
		} else if (replySign == SignType.CONTINUE) {
			sequence = session.getUploadedChunks();
		} else if (replySign == SignType.RESEND) {
			sequence = session.getUploadedChunks();
		}
		if (replySign != 0 && replySign != SignType.START && replySign != SignType.CONTINUE) {
			if (replySign == SignType.RESEND) {
				sendChunk(true, sequence);
			} else if (replySign == SignType.COMPLETE) {
				String name = config.getFileName();
				PrefStore prefStorage = new PrefStore(context);
				String prefix = prefStorage.getValue("userDns", "");
				String url = prefix + name;
				postUploadSuccess(listener, session.getFileName(), url);
				finish(url);
			}
		} else {
			while (!aborted && !session.isComplete()) {
				sendChunk(false, sequence);
				sequence++;
			}
		}
	}

	/**
	 * 处理上传过程中服务端返回的二进制数据包
	 * 
	 * @param payload 返回的数据包内容
	 */
	private void handleBinaryReply(byte[] payload) {
		// The layout is: bytes 0–1 status, byte 2 flag, byte 3 sign, then the chunk index, then
		// JSON.
		byte sign = payload[3]; // 分片标志
		int stepLength = 0; // 分段位置所占的字节数
		int modeVal = session.getConfig().getMode();
		// Mode 0 uses a 2-byte index and mode 1 a 4-byte index. Any other mode leaves the length
		// at 0, so the index is converted from an empty array.
		if (modeVal == 0) {
			stepLength = 2;
		} else if (modeVal == 1) {
			stepLength = 4;
		}
		byte[] stepBytes = new byte[stepLength];
		// 解析
		for (int i = 0; i < stepBytes.length; i++) {
			stepBytes[i] = payload[i + 4];
		}
		int uploadStep = ByteUtils.bytesToInt(stepBytes);
		if (sign != 0 && sign != SignType.START && sign != SignType.CONTINUE) {
			if (sign == SignType.RESEND) {
				sendChunk(true, uploadStep);
			} else if (sign == SignType.COMPLETE) { // 传输完毕
				int statusLen = 2; // 前两位是状态码
				int flagLen = 1; // 数据包类型标志
				int signLen = 1; // 分片标志
				// The JSON starts after the header. In mode 1, a 40-byte payload yields 40 − 2 − 1
				// − 1 − 4 = 32 JSON bytes, starting at index 8.
				byte[] jsonBytes = new byte[payload.length - statusLen - flagLen
						- signLen - stepLength];
				for (int i = 0; i < jsonBytes.length; i++) {
					jsonBytes[i] = payload[i + statusLen + flagLen + signLen
							+ stepLength];
				}
				// 解析服务端返回的文件名
				String json = ByteUtils.bytesToString(jsonBytes);
				try {
					JSONObject jo = new JSONObject(json);
					String name = jo.getString("un");
					PrefStore prefStorage = new PrefStore(context);
					String prefix = prefStorage.getValue("userDns", "");
					String url = prefix + name;
					postUploadSuccess(listener, session.getFileName(), url);
					finish(url);
				} catch (JSONException e) {
					e.printStackTrace();
					postError(listener, StatusCode.PARSE_ERROR.getValue(), e.getMessage());
				}
			}
		} else {
			// The loop continues from the server's reported index until the session reports
			// completion or a send failure sets aborted.
			while (!aborted && !session.isComplete()) {
				sendChunk(false, uploadStep);
				uploadStep++;
			}
		}
	}

	/**
	 * @param resend 为 true 时只重发该分片，不标记为已发送
	 */
	private void sendChunk(boolean resend, int sequence) {
		try {
			// Every chunk reuses this request's command and type, so the server can match it to
			// the upload.
			byte[] pack = session.buildUploadPacket(sequence);
			BinaryPacket uploadPacket = new BinaryPacket(
					(short) getCommand(), getType(),
					pack);
			ByteBuffer buffer = uploadPacket.toByteBuffer();
			if (channel != null && channel.isOpen()) {
				channel.write(buffer);
				final UploadListener progressListener = this.listener;
				// Progress is computed on this thread and passed into the posted callback.
				final int percent = session.getProgress(sequence);
				postResponse(new Runnable() {

					@Override
					public void run() {
						progressListener.onProgress(percent);
					}
				});
				// A resend leaves the chunk unmarked, so it does not count toward the session's
				// sent chunks or its completion.
				if (!resend) {
					session.markChunkSent(sequence);
					aborted = false;
				}
			} else { // 当前通道不可用
				// Setting aborted stops any running send loop after this call returns.
				aborted = true;
				request.setState(RequestState.ERROR); // 请求已失效
				postError(listener, StatusCode.CHANNEL_CLOSED.getValue(),
						StatusCode.getMessage(StatusCode.CHANNEL_CLOSED));
			}
			buffer.clear();

		} catch (Exception e) {
			// 出现发送异常：未知错误。
			aborted = true;
			request.setState(RequestState.ERROR); // 请求已失效。
			postError(listener, StatusCode.SEND_FAILED.getValue(),
					StatusCode.getMessage(StatusCode.SEND_FAILED));
		}

	}

	/**
	 * Completes the session, marks this handler finished, sets the request state, and unregisters
	 * it by command and type.
	 */
	private void finish(String url) {
		session.finishUpload(url);
		finished = true;
		request.setState(RequestState.FINISHED);
		RequestManager.getInstance(context).removeRequest(
				getCommand(), getType());
	}

	@Override
	public final void reset() {

	}

	@Override
	public final void clear() {
	}

}
