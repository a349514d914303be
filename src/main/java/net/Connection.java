/*
 * A connection that sends raw bytes and passes received data to a handler.
 */
package net;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import transport.DataHandler;

/**
 * 到文件服务器的连接
 */
public interface Connection {

	/** 发送数据 */
	void write(ByteBuffer buffer);

	boolean isOpen();

	/** 设置接收数据的处理类, 此后开始读取 */
	void setResponseHandler(DataHandler handler);

	InetSocketAddress getRemoteAddress();
}
