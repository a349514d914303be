/*
 * Runs task records on a two-thread pool: addTask stores a record through DbManager and queues it,
 * and run reloads stored ping tasks and queues each one. At most two tasks execute at once; the
 * rest wait in the executor's queue.
 */
package task;

import android.content.Context;

import com.bmob.utils.CommonUtils;

import db.DbManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TaskManager implements Runnable {

	private Context context;

	private volatile static TaskManager INSTANCE;
	private static Object lock = new Object();
	private final ExecutorService executor;
	private final List<TaskRecord> pendingTasks;

	public static TaskManager getInstance(Context context) {
		if (INSTANCE == null) {
			synchronized (lock) {
				if (INSTANCE == null) {
					INSTANCE = new TaskManager();
				}
				// The context is set only by calls that find the instance still null at the outer
				// check; later calls keep the earlier context.
				INSTANCE.context = context;
			}
		}
		return INSTANCE;
	}

	public TaskManager() {
		pendingTasks = new ArrayList<TaskRecord>();
		this.executor = Executors.newFixedThreadPool(2);
	}
	
	public void addTask(TaskRecord taskRecord){
		synchronized (pendingTasks) {
			// 添加到数据库
			DbManager.getInstance(context).insertTask(taskRecord);
			executor.execute(taskRecord);
		}	
	}
	
	@Override
	public void run() {
		List<PingTask> tasks = CommonUtils.loadPingTasks(context, false);
		pendingTasks.addAll(tasks);
		for (int i = 0; i < pendingTasks.size(); i++) {
			TaskRecord task = pendingTasks.get(i);
			executor.execute(task);
		}
		pendingTasks.clear();
	}
	
}
