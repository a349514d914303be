/*
 * Base type for every request. It holds the id, type, listener, a state integer and an attachment
 * that ties an outgoing packet to its later reply. Subclasses override buildPayload; those that
 * send typed messages call buildMessage, which frames the serialized message and also records it
 * as the attachment.
 */
package request;

import com.bmob.btp.callback.IListener;

import java.nio.ByteBuffer;

import message.Message;
import app.packet.BinaryPacket;
import app.packet.Packet;
import util.ByteUtils;

/**
 * 一次请求对象, 主要用于在发起请求和回调之间建立桥梁
 * 
 */
public class Request {

	private Packet packet;

	private protocol.RequestType type;

	private int id;

	private int state;

	private IListener listener;

	private Object attachment;

	/**
	 * Leaves id and state at 0, and type, listener and attachment null.
	 */
	public Request() {

	}

	public Request(int id, protocol.RequestType type, IListener listener) {
		this.id = id;
		this.type = type;
		this.listener = listener;
		this.state = 0;
	}

	public final Object getAttachment() {
		return attachment;
	}

	public final Request setAttachment(Object attachment) {
		this.attachment = attachment;
		return this;
	}

	public final Packet getPacket() {
		return packet;
	}

	public final void setPacket(Packet packet) {
		this.packet = packet;
	}

	public final Request setState(int state) {
		this.state = state;
		return this;
	}

	public final int getState() {
		return state;
	}

	public final IListener getListener() {
		return this.listener;
	}

	public final protocol.RequestType getType() {
		return type;
	}

	public final int getId() {
		return id;
	}

	/**
	 * The base version returns null; only subclasses produce bytes.
	 */
	public ByteBuffer buildPayload() {
		return null;
	}

	/**
	 * 构建消息包：消息类型(2字节) + 消息数据
	 */
	public final ByteBuffer buildMessage(int requestId, int messageType, Message message) {
		// The message replaces any attachment the caller set before.
		this.attachment = message;
		byte[] data = message.serialize();
		int len = data.length;
		// For a 10-byte serialization the result is 2 message-type bytes followed by the 10 data
		// bytes, 12 in all.
		byte[] bytes = new byte[len + 2];
		byte[] messageTypeBytes = ByteUtils.toShortBytes(messageType);
		bytes[0] = messageTypeBytes[0];
		bytes[1] = messageTypeBytes[1];
		for (int n = 0; n < len; n++) {
			bytes[n + 2] = data[n];
		}
		// The packet type is always COMMAND here, whatever type this request was created with, and
		// the int id is narrowed to short.
		return (new BinaryPacket((short) requestId, protocol.RequestType.COMMAND, bytes)).toByteBuffer();
	}
}
