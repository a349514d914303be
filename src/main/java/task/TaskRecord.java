/*
 * Base for runnable probe tasks, built either from stored fields or from new event data. A new
 * task starts in state 0 and takes its ID from the data's eid. Unparsable data gives ID 0. run
 * does nothing unless a subclass overrides it.
 */
package task;

import android.content.Context;

import message.ChunkInfo;

/**
 * 拨测任务记录: 任务ID, 状态(1为已执行完), 事件数据
 */
public abstract class TaskRecord implements Runnable {

	protected Context context;
	protected ChunkInfo config;
	private long taskId;
	private int state;

	/** 从数据库恢复的任务 */
	public TaskRecord(Context context, long id, int state, ChunkInfo chunk) {
		this.context = context;
		this.taskId = id;
		this.state = state;
		this.config = chunk;
	}

	/** 新任务: 任务ID取自事件数据 */
	public TaskRecord(Context context, ChunkInfo chunk) {
		this(context, chunk.getTaskId(), 0, chunk);
	}

	public final long getTaskId() {
		return taskId;
	}

	public final int getState() {
		return state;
	}

	public final ChunkInfo getEventData() {
		return config;
	}

	@Override
	public void run() {
	}
}
