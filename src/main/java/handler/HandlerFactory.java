/*
 * Builds a new reply handler for each packet type; HANDSHAKE and LOGIN share one handler, and
 * HEARTBEAT, with no case, throws IllegalArgumentException.
 */
package handler;

import protocol.RequestType;

/**
 * 根据协议类型创建返回包的处理类
 */
public final class HandlerFactory {

	public static CommandHandler create(RequestType type) {
		switch (type) {
		case COMMAND:
			return new DataResponseHandler();
		case UPLOAD:
			return new UploadHandler();
		case HANDSHAKE:
		case LOGIN:
			return new ShakeHandHandler();
		case DOWNLOAD:
			return new DownloadHandler();
		default:
			throw new IllegalArgumentException("没有处理类的协议类型：" + type);
		}
	}
}
