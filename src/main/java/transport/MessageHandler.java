package transport;

import net.Connection;

/**
 * 连接状态的处理类
 */
public interface MessageHandler {

	/** 连接已断开 */
	void onClosed(Connection socket);

	/** 连接空闲 */
	void onIdle(Connection socket);
}
