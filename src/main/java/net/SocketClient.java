/*
 * Wraps a connected socket with one daemon reader thread and one daemon single-thread write
 * executor. Writes therefore go out in call order without blocking the caller. The reader hands
 * each read to the DataHandler as a Frame and calls MessageHandler.onIdle after every idleTimeout
 * of silence. End of stream, a read error or a write error all lead to close. close runs once and
 * then reports onClosed.
 */
package net;

import com.bmob.utils.BmobLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

import pool.ByteArrayPool;
import transport.DataHandler;
import transport.MessageHandler;

/**
 * 客户端socket: 读线程把收到的数据帧交给接收处理类, 写在单独的线程按顺序进行;
 * 断开和空闲时通知消息处理类
 */
public final class SocketClient implements Connection {

	/** 多久(毫秒)没有收到数据算作空闲 */
	public static int idleTimeout = 30 * 1000;
	/**
	 * Example: READ_SIZE 8192 means a 20000-byte burst can arrive as frames of 8192, 8192 and 3616
	 * bytes.
	 */
	private static final int READ_SIZE = 8192;
	// 读缓冲对象池
	private static final ByteArrayPool pool = new ByteArrayPool(64 * 1024);

	private final Socket socket;
	/**
	 * Socket.isConnected stays true after close, so isOpen needs this flag. getAndSet also makes
	 * close run only once.
	 */
	private final AtomicBoolean closed = new AtomicBoolean(false);
	private final ExecutorService writer = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "SocketClient-write");
			t.setDaemon(true);
			return t;
		}
	});
	private volatile DataHandler responseHandler;
	private volatile MessageHandler handler;
	private Thread reader;

	SocketClient(Socket socket) {
		this.socket = socket;
	}

	public void setHandler(MessageHandler handler) {
		this.handler = handler;
	}

	@Override
	public synchronized void setResponseHandler(DataHandler dataHandler) {
		this.responseHandler = dataHandler;
		// The reader starts only on the first call, so responseHandler is never null when read
		// uses it. Later calls just swap the handler.
		if (reader == null) {
			reader = new Thread(new Runnable() {
				@Override
				public void run() {
					read();
				}
			}, "SocketClient-read");
			reader.setDaemon(true);
			reader.start();
		}
	}

	@Override
	public boolean isOpen() {
		return !closed.get() && socket.isConnected();
	}

	@Override
	public InetSocketAddress getRemoteAddress() {
		return (InetSocketAddress) socket.getRemoteSocketAddress();
	}

	@Override
	public void write(ByteBuffer buffer) {
		// 先取出数据, 调用方随后可以重用buffer
		final byte[] data = new byte[buffer.remaining()];
		buffer.get(data);
		if (!isOpen()) {
			return;
		}
		writer.execute(new Runnable() {
			@Override
			public void run() {
				try {
					socket.getOutputStream().write(data);
				} catch (IOException e) {
					// Closing the socket here makes the blocked read throw, and the reader's own
					// close call then returns at once.
					close();
				}
			}
		});
	}

	private void read() {
		try {
			// Read once when the reader starts, so changing idleTimeout later does not affect
			// running clients.
			socket.setSoTimeout(idleTimeout);
			InputStream in = socket.getInputStream();
			while (true) {
				byte[] buf = pool.take(READ_SIZE);
				int n;
				try {
					n = in.read(buf, 0, READ_SIZE);
				} catch (SocketTimeoutException e) {
					pool.recycle(buf);
					MessageHandler h = handler;
					if (h != null) {
						// Idle fires again after each further timeout of silence, which is how
						// heartbeats repeat.
						h.onIdle(this);
					}
					continue;
				}
				if (n < 0) {
					pool.recycle(buf);
					break;
				}
				// Copied because the pooled buffer goes back to the pool before the frame is
				// handled.
				byte[] data = Arrays.copyOf(buf, n);
				pool.recycle(buf);
				responseHandler.handle(new Frame(data));
			}
		} catch (IOException e) {
			BmobLog.i("SocketClient 读取异常：" + e.getMessage());
		}
		close();
	}

	private void close() {
		if (closed.getAndSet(true)) {
			return;
		}
		try {
			socket.close();
		} catch (IOException e) {
		}
		MessageHandler h = handler;
		if (h != null) {
			h.onClosed(this);
		}
	}
}
