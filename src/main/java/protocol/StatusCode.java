/*
 * Status codes carried on the wire as code minus 30000. For example, wire value 5 maps to
 * SEND_FAILED. fromCode returns null for unknown codes, and getMessage turns null into the
 * unknown-error text.
 */
package protocol;

/**
 * 状态码: 返回包负载的前2字节为状态码减去30000
 */
public enum StatusCode {
	SUCCESS(30000, "成功"),
	HANDSHAKE_OK(30001, "握手成功"),
	DEFAULT_ERROR(30002, "未知错误"),
	PARSE_ERROR(30003, "解析返回数据出错"),
	CHANNEL_CLOSED(30004, "连接不可用"),
	SEND_FAILED(30005, "发送数据失败"),
	THUMBNAIL_FAILED(30006, "生成缩略图失败"),
	REPORT_FAILED(30007, "上报失败"),
	INVALID_VIDEO(30008, "无效的视频播放地址"),
	TASK_FAILED(30009, "切片任务失败");

	private final int value;
	private final String message;

	StatusCode(int value, String message) {
		this.value = value;
		this.message = message;
	}

	public int getValue() {
		return value;
	}

	/** 未知的状态码返回null */
	public static StatusCode fromCode(int code) {
		for (StatusCode s : values()) {
			if (s.value == code) {
				return s;
			}
		}
		return null;
	}

	/** null(未知状态码)时返回未知错误的描述 */
	public static String getMessage(StatusCode code) {
		return (code == null ? DEFAULT_ERROR : code).message;
	}

	/** 切片任务状态对应的错误码 */
	public static int errorCodeOf(byte state) {
		return TASK_FAILED.value;
	}

	public static String errorMessageOf(byte state) {
		// Example: state -2 gives TASK_FAILED's message followed by ":-2".
		return TASK_FAILED.message + ":" + state;
	}
}
