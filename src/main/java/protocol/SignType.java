package protocol;

/**
 * 分片标志: 握手返回和分片包中的标志字节
 */
public final class SignType {
	/** 从头开始传输 */
	public static final byte START = 1;
	/** 新文件, 同START */
	public static final byte NEW = START;
	/** 从已传的分片数继续 */
	public static final byte CONTINUE = 2;
	/** 断点续传, 同CONTINUE */
	public static final byte RESUME = CONTINUE;
	/** 重发指定的分片 */
	public static final byte RESEND = 3;
	/** 传输完成 */
	public static final byte COMPLETE = 4;
}
