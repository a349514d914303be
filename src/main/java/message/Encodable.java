/*
 * Messages that turn themselves into packet payload bytes.
 */
package message;

/**
 * 可序列化为报文负载的消息
 */
public interface Encodable {

	byte[] serialize();
}
