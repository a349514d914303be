/*
 * Abstract base joining Serializable and Encodable; subclasses supply serialize.
 */
package message;

import java.io.Serializable;

/**
 * 命令消息: 序列化后放在2字节消息类型之后
 */
public abstract class Message implements Serializable, Encodable {
	private static final long serialVersionUID = 1L;
}
