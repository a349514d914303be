/*
 * Reacts to SocketClient events for SocketManager. onClosed clears manager.connected, and onIdle,
 * which runs on the reader thread after each idle timeout, writes a heartbeat packet on the same
 * connection.
 */
package socket;

import request.RequestManager;

import net.Connection;

import transport.MessageHandler;

/**
 * 连接断开时标记未连接, 空闲时发送心跳包
 */
final class SocketMessageHandler implements MessageHandler {

	private final SocketManager manager;

	SocketMessageHandler(SocketManager manager) {
		this.manager = manager;
	}

	@Override
	public void onClosed(Connection socket) {
		manager.connected.set(false);
	}

	@Override
	public void onIdle(Connection socket) {
		// 请求管理器在握手时已创建, 心跳请求不需要context
		socket.write(RequestManager.getInstance(null).newHeartbeatRequest().buildPayload());
	}
}
