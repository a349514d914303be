/*
 * Builds a binary frame from a command, a request type and an optional payload. getLength gives
 * the total frame size, and toByteBuffer lays out a 5-byte header followed by the payload bytes.
 * The total length is worked out on first use and cached in the length field.
 */
package app.packet;

import java.nio.ByteBuffer;

import protocol.RequestType;
import util.ByteUtils;

/**
 * 报文类: 包头加负载
 */
public class BinaryPacket implements Packet {
    @Override
    public byte[] getPayload() {
        return payload;
    }

    @Override
    public RequestType getType() {
        return type;
    }

    @Override
    public short getCommand() {
        return command;
    }

    private short length;
    /** 协议命令类型 */
    private short command;
    /** 协议类型 */
    private RequestType type;
    /** 负载数据 */
    private byte[] payload;

    /** 返回整包长度: 5字节包头加负载长度 */
    public short getLength() {
        // Zero marks the cache as unset. The cast to short is exact only while the payload is at
        // most 32762 bytes.
        if (length == 0) {
            length = (short) (payload == null ? 5 : 5 + payload.length);
        }
        return length;
    }

    public BinaryPacket(short command, RequestType type, byte[] payload) {
        super();
        this.command = command;
        this.type = type;
        this.payload = payload;
    }

    /** 返回整包: 2字节长度(负载长度加3), 2字节命令, 1字节类型, 然后是负载 */
    public ByteBuffer toByteBuffer() {
        byte[] c = ByteUtils.toShortBytes(command);
        byte t = (byte) type.getValue();
        int len = payload == null ? 0 : payload.length;
        // The length field counts command, type and payload but not its own two bytes: a 10-byte
        // payload gives 13 here and a 15-byte array below.
        byte[] l = ByteUtils.toShortBytes(3 + len);

        byte[] b = new byte[getLength()];
        b[0] = l[0];
        b[1] = l[1];
        b[2] = c[0];
        b[3] = c[1];
        b[4] = t;

        if (payload != null) {
            for (int i = 0; i < len; i++) {
                b[i + 5] = payload[i];
            }
        }

        return ByteBuffer.wrap(b);
    }

}
