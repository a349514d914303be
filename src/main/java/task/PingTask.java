/*
 * Runs a counted series of single pings against one host, recording each result and the remaining
 * count through DbManager, so a persisted count can be passed back in as initCount. Uploading is
 * driven by elapsed time inside the same loop, and any exception ends the loop and marks the task
 * failed.
 */
package task;

import android.content.Context;

import com.bmob.utils.BmobLog;
import com.bmob.utils.CommonUtils;

import net.Connection;

import db.DbManager;

import app.device.PrefStore;

import request.RequestManager;

import shell.CommandExecutor;

import java.util.List;
import java.util.Map;

import message.ChunkInfo;
import message.EffectItem;
import model.Endpoint;

/**
 * Pings targetIp count times, storing each result and the remaining count, and uploads stored
 * results once per upload interval while a connection is open.
 */
public final class PingTask extends TaskRecord {

	private Connection connection;
	private long startTime;
	private long endTime;
	private boolean finished = false;
	private boolean failed = false;
	private String targetIp;
	int count;

	public PingTask(Context context, long id, int state, int initCount,
			ChunkInfo chunk) {
		super(context, id, state, chunk);
		this.count = initCount;
		PrefStore store = new PrefStore(context);
		// Tasks built this way have no connection, so their run never uploads; the host comes from
		// the network_ip preference.
		targetIp = store.getValue("network_ip", "");
	}

	public PingTask(Context context, Connection connection, ChunkInfo chunk,
			String ip) {
		super(context, chunk);
		this.connection = connection;
		count = CommonUtils.computePingCount(config.getFrequency(), config.getFrequencyType());
		this.targetIp = ip;
	}

	@Override
	public void run() {
		super.run();
		try {
			if (failed || targetIp.equals("")) {// 任务失败或者外网ip为空都不执行ping
				BmobLog.i("PingTask-->外网ip为空");
				return;
			}
			if (!isHostAddress(targetIp)) {
				BmobLog.i("PingTask-->外网ip格式不正确");
				return;
			}
			startTime = System.currentTimeMillis();// 定时上传开始
			while (count > 0) {
				String networkTime = CommonUtils.formatTime(System.currentTimeMillis());
				String cmd = "ping -c 1 " + targetIp;
				String[] command = new String[] { cmd };
				Map<String, String> map = CommandExecutor.execute(command); // 执行命令
				Endpoint ip = CommonUtils.getIpInfo(context, targetIp);
				String content = map.get("msg");
				// A missing or non-numeric field throws here; the outer catch sets failed and ends
				// the loop before count is decremented for this round.
				int status = Integer.parseInt(map.get("status"));
				long datasize = Long.parseLong(map.get("datasize"));
				int responsetime = Integer.parseInt(map.get("responsetime"));
				String networktype = CommonUtils.getNetworkType();
				EffectItem effect = new EffectItem(ip, networkTime,
						networktype, content, status, responsetime, datasize);
				// 保存到数据库
				DbManager.getInstance(context).insertPing(getTaskId(),
						effect);
				//每执行一次从count中减去一
				count--;
				DbManager.getInstance(context).updateTaskCount(getTaskId(), count);// 保存到数据库
				if(count==0){
					//当执行完成最后一次ping时，修改为已经执行完该任务
					DbManager.getInstance(context).markTaskFinished(getTaskId(), 1);
				}
				try {
					Thread.sleep(config.getFrequency());// 每次ping时间间隔
				} catch (InterruptedException e) {
					// An interruption is only logged, and the loop goes on to the next ping.
					e.printStackTrace();
				}
				endTime = System.currentTimeMillis();// 定时上传结束
				// reportTime is in seconds: 60 gives a 60000 ms window.
				if (endTime - startTime > config.getReportTime() * 1000L) {// 每多少秒上传一次
					// Without an open connection nothing is sent, but the window still restarts
					// below.
					if (connection != null && connection.isOpen()) {
						// The same list read from the database is passed to updatePings and then
						// sent, so both see one snapshot.
						List<EffectItem> list = DbManager.getInstance(context)
								.getPings(getTaskId());
						DbManager.getInstance(context)
								.updatePings(getTaskId(), list);
						RequestManager.getInstance(context)
								.sendChunks(connection, config, list,
										new PingCallback(this));// 发送网络请求
					}
					// The next window is measured from this check, not from the first start time.
					startTime = endTime;
					endTime = 0;
				}
			}
		} catch (Exception e) {
			// 出现异常，将任务取消
			failed = true;
			BmobLog.i("PingTask--->执行异常:" + e.getMessage());
		}
	}

	/**
	 * The host is pasted into a shell command, so only letters, digits, '.', ':', '-' and '%' are
	 * accepted, and a leading '-' is refused so the host cannot be read as a ping option.
	 */
	private static boolean isHostAddress(String host) {
		if (host.length() == 0 || host.charAt(0) == '-') {
			return false;
		}
		for (int i = 0; i < host.length(); i++) {
			char c = host.charAt(i);
			boolean allowed = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
					|| (c >= '0' && c <= '9') || c == '.' || c == ':'
					|| c == '-' || c == '%';
			if (!allowed) {
				return false;
			}
		}
		return true;
	}
}
