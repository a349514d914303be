/*
 * Contract for a protocol message: command number, request type and raw payload bytes.
 */
package app.packet;

import protocol.RequestType;

/**
 * 报文: 命令号, 协议类型, 负载
 */
public interface Packet {

	byte[] getPayload();

	RequestType getType();

	short getCommand();
}
