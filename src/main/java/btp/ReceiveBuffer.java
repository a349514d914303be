/*
 * Package-private holder for a partly received packet: buffered bytes, a buffered length and a
 * command length.
 */
package btp;

/**
 * 接收缓存: 保存未收完的报文字节和已知的命令长度
 */
final class ReceiveBuffer {

	private byte[] buffered;
	private int bufferedLength;
	private int commandLength;

	byte[] getBuffered() {
		return buffered;
	}

	void setBuffered(byte[] buffered) {
		this.buffered = buffered;
	}

	int getBufferedLength() {
		return bufferedLength;
	}

	void setBufferedLength(int bufferedLength) {
		this.bufferedLength = bufferedLength;
	}

	int getCommandLength() {
		return commandLength;
	}

	void setCommandLength(int commandLength) {
		this.commandLength = commandLength;
	}

	/**
	 * Drops the byte array and zeroes both lengths so the next packet starts from an empty state.
	 */
	void clear() {
		buffered = null;
		bufferedLength = 0;
		commandLength = 0;
	}
}
