package request;

/**
 * 请求的执行状态, 记在请求的state上
 */
public final class RequestState {
	/** 正在发送 */
	public static final int RUNNING = 1;
	/** 已完成 */
	public static final int FINISHED = 2;
	/** 已失效 */
	public static final int ERROR = -1;
}
