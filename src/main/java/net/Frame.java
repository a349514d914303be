/*
 * Carries the bytes from one socket read.
 */
package net;

/**
 * socket一次读到的数据帧, 可能含半个或多个报文
 */
public final class Frame {

	private final byte[] data;

	public Frame(byte[] data) {
		this.data = data;
	}

	public final byte[] getData() {
		return data;
	}
}
