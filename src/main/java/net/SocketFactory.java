/*
 * Opens each socket on a new thread with a 10-second connect timeout. Exactly one onComplete call
 * reports either the exception or a new SocketClient. That client reads nothing until
 * setResponseHandler is called.
 */
package net;

import java.net.InetSocketAddress;
import java.net.Socket;

import transport.ResponseCallback;

/**
 * 在后台线程建立socket连接
 */
public final class SocketFactory {

	private static final SocketFactory instance = new SocketFactory();

	public static SocketFactory getInstance() {
		return instance;
	}

	public void connect(final String host, final int port, final ResponseCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Socket socket = new Socket();
				try {
					socket.connect(new InetSocketAddress(host, port), 10000);
				} catch (Exception e) {
					callback.onComplete(e, null);
					return;
				}
				callback.onComplete(null, new SocketClient(socket));
			}
		}).start();
	}
}
