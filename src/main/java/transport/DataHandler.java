/*
 * Receives each Frame read from a connection.
 */
package transport;

import net.Frame;

/**
 * 接收数据帧的处理类
 */
public interface DataHandler {

	void handle(Frame frame);
}
