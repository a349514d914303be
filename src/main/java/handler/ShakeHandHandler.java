/*
 * Parses the server's replies to both handshake stages, which share this handler. The first two
 * payload bytes plus 30000 give a StatusCode. On a successful HANDSHAKE reply the remaining bytes
 * are JSON, decrypted into a LoginResponse whose token goes straight back on the same channel as a
 * LOGIN request; a failed one goes to onOneHands. A LOGIN reply goes to onTwoHands. Every outcome
 * ends by marking the handler finished and removing the request from RequestManager under this
 * packet's command and type.
 */
package handler;

import android.content.Context;

import com.bmob.btp.callback.ShakeHandListener;
import com.bmob.utils.BmobLog;

import app.packet.Packet;

import java.util.Arrays;

import message.LoginResponse;
import message.LoginTask;

import org.json.JSONObject;

import protocol.RequestType;
import protocol.StatusCode;

import request.Request;
import request.RequestManager;

import net.Connection;
import net.SocketClient;

import util.ByteUtils;

/**
 * 处理两次握手返回的handler: 第一次握手返回授权标识(JSON为LoginResponse), 随即发送第二次握手;
 * 第二次握手返回的状态码决定握手是否通过
 */
public class ShakeHandHandler extends BaseHandler {

	/**
	 * Set at the start of handle, so getCommand and getType work only once handle has run.
	 */
	private Packet packet;

	@Override
	public final int getCommand() {
		return packet.getCommand();
	}

	@Override
	public final RequestType getType() {
		return packet.getType();
	}

	@Override
	public final void handle(Context context, final Connection channel, Request req) {
		packet = req.getPacket();
		final ShakeHandListener listener = (ShakeHandListener) req.getListener();
		RequestManager manager = RequestManager.getInstance(context);
		try {
			byte[] payload = packet.getPayload();
			// 前2字节为状态码
			final int code = ByteUtils.bytesToInt(Arrays.copyOfRange(payload, 0, 2)) + 30000;
			// Example: bytes 00 00 give 30000, SUCCESS; bytes 00 03 give 30003, PARSE_ERROR. An
			// unlisted code yields null and takes the failure branches.
			final StatusCode state = StatusCode.fromCode(code);
			if (getType() == RequestType.HANDSHAKE) {
				if (state == StatusCode.SUCCESS) {
					String json = ByteUtils.bytesToString(Arrays.copyOfRange(payload, 2, payload.length));
					LoginResponse response = new LoginResponse(new JSONObject(json))
							.decrypt(getCommand(), getType());
					// 第二次握手: 以授权标识登录
					Request login = manager.newLoginRequest(new LoginTask(response.getToken()), listener);
					// Replies share their request's type, so the answer to this write comes back
					// as LOGIN and lands in the else branch below.
					channel.write(login.buildPayload());
				} else {
					BmobLog.i("ShakeHand-->第一次握手失败：" + code);
					postResponse(new Runnable() {
						@Override
						public void run() {
							listener.onOneHands(code, StatusCode.getMessage(state));
						}
					});
				}
			} else {
				// A successful login is reported as HANDSHAKE_OK, 30001, not SUCCESS. Any other
				// code, known or not, passes through unchanged, and getMessage gives the
				// unknown-error text for null.
				final int result = (state == StatusCode.SUCCESS) ? StatusCode.HANDSHAKE_OK.getValue() : code;
				final String msg = StatusCode.getMessage(state == StatusCode.SUCCESS ? StatusCode.HANDSHAKE_OK : state);
				postResponse(new Runnable() {
					@Override
					public void run() {
						listener.onTwoHands((SocketClient) channel, result, msg);
					}
				});
			}
		} catch (final Exception e) {
			// A parse or decrypt failure in either stage reaches the listener as onOneHands with
			// PARSE_ERROR and the exception's message.
			BmobLog.i("ShakeHand-->解析握手返回出错：" + e);
			postResponse(new Runnable() {
				@Override
				public void run() {
					listener.onOneHands(StatusCode.PARSE_ERROR.getValue(), e.getMessage());
				}
			});
		}
		// Reached on every path, so the request is removed even after a failure.
		finished = true;
		manager.removeRequest(getCommand(), getType());
	}

	@Override
	public final boolean isFinished() {
		return finished;
	}

	@Override
	public final void reset() {
	}

	@Override
	public final void clear() {
	}
}
