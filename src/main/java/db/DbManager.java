/*
 * Stores upload, download, scheduled-task and ping-result records in one SQLite database and
 * answers the lookups used to resume or report on them. getInstance keeps one manager per database
 * name, and its constructor opens the database through the nested helper, which creates the four
 * tables on first use and drops and rebuilds them on a version upgrade. Upload rows are keyed by
 * local path and download rows by file name; task and ping rows share a task id that ties a task
 * to its ping results. Every public read and write except dropAllTables locks the manager, so
 * calls on one instance run one at a time. A ping row can only be removed by deleteCompletedPings
 * after updatePings has marked it.
 */
package db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import listener.DbListeners;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import message.ChunkInfo;
import message.EffectItem;
import model.Endpoint;
import message.DownloadFileRequest;
import message.UploadFileRequest;
import model.DownloadConfig;

import task.PingTask;
import task.TaskRecord;

/**
 * 数据管理
 */
public final class DbManager {

	// 实例缓存
	private static HashMap<String, DbManager> instances = new HashMap<>();
	// 数据库
	private SQLiteDatabase database;

	/**
	 * 获取实例
	 * 
	 * @param context
	 *            ：android context
	 * 
	 * @return
	 * 实例
	 */
	public static synchronized DbManager getInstance(Context context) {
		// The version is whatever DbConfig supplies; the name set just below is a fixed literal,
		// so every context resolves to the same cache key and shares one manager.
		DbConfig dbConfig = new DbConfig();
		dbConfig.setContext(context);
		if (!"bmob".equals("")) {
			dbConfig.setDbName("bmob");
		}
		// Init cache
		DbManager instance = instances.get(dbConfig.getDbName());
		// A manager is built only on the first request for a name; the static synchronized method
		// keeps two threads from both building one for that name.
		if (instance == null) {
			instance = new DbManager(dbConfig);
			instances.put(dbConfig.getDbName(), instance);
		}
		return instance;
	}

	/**
	 * constructor
	 * 
	 * @param dbConfig
	 *            相关信息
	 */
	private DbManager(DbConfig dbConfig) {
		// Both checks fail fast before any SQLite work, since the helper cannot open a database
		// without a context.
		if (dbConfig == null) {
			throw new RuntimeException("dbConfig is null");
		}
		if (dbConfig.getContext() == null) {
			throw new RuntimeException("android context is null");
		}
		if (database == null) {
			// The helper gets the application context rather than the caller's;
			// getWritableDatabase runs onCreate or onUpgrade as needed before it returns.
			DbHelper sqlHelper = new DbHelper(dbConfig.getContext().getApplicationContext(),
					dbConfig.getDbName(), dbConfig.getDbVersion(), null);
			database = sqlHelper.getWritableDatabase();
		}

	}

	/**
	 * 删除全部表
	 *
	 * @return void
	 */
	public final void dropAllTables() {
		// sqlite_sequence is skipped because SQLite keeps it for AUTOINCREMENT tables and refuses
		// to drop it.
		Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type ='table' AND name != 'sqlite_sequence'", null);
		if (null != cursor) {
			while (cursor.moveToNext()) {
				String tableName = cursor.getString(0);
				database.execSQL("DROP TABLE " + tableName);
			}
		}
		if (null != cursor) {
			cursor.close();
		}
	}

	/**
	 * 插入文件
	 * 
	 * @param uploadInfo
	 * @param bufferSize
	 * @return id
	 * @return int
	 */
	public final int insertUpload(UploadFileRequest uploadInfo, int bufferSize) {
		// -1 is returned when the database is closed; otherwise the new row's id.
		int id = -1;
		synchronized (this) {
			if (!database.isOpen()) {
				return id;
			}

			ContentValues values = new ContentValues();
			values.put("uname", uploadInfo.getFileName());
			values.put("usize", uploadInfo.getFileSize());
			values.put("upath", uploadInfo.getFilePath());
			values.put("utype", uploadInfo.getFileType());
			values.put("ubuffer", bufferSize);
			// New rows start unfinished with a zero resume point; completeUpload later sets
			// isuploaded to 1.
			values.put("isuploaded", 0);
			values.put("upoint", 0);
			database.insert("upload", null, values);

			// last_insert_rowid() is per connection, and selecting it FROM upload yields one row
			// per table row, each holding the same value, so only the first is read. Doing this
			// inside the same lock as the insert keeps another insert through this manager from
			// coming in between.
			Cursor cursor = database.rawQuery("select last_insert_rowid() from upload", null);
			if (cursor.moveToFirst()) {
				id = cursor.getInt(0);
			}
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return id;
	}

	/**
	 * 是否存在
	 * 
	 * @return boolean
	 */
	public final boolean hasUpload(String filePath) {
		synchronized (this) {
			// Any row with this path counts. insertUpload does not check for an existing path, so
			// a path can have several rows, and the lookups below read only the first.
			Cursor query = database.query("upload", null, "upath = ? ", new String[] { filePath }, null,
					null, null);
			try {
				return query.moveToFirst();
			} finally {
				if (query != null) {
					query.close();
				}
			}
		}
	}

	/**
	 * 存在上传的文件
	 * 
	 * @return boolean
	 */
	public final boolean isUploaded(String filePath) {
		boolean isUploaded = false;
		synchronized (this) {

			Cursor cursor = database.query("upload", null, "upath = ? ", new String[] { filePath }, null,
					null, null);
			// Only the first matching row is checked; a path with no row gives false.
			if ((cursor.moveToFirst()) && (cursor.getInt(cursor.getColumnIndex("isuploaded")) == 1)) {
				isUploaded = true;
			}

			if (cursor != null) {
				cursor.close();
			}

		}
		return isUploaded;
	}

	/**
	 * 查找上传的文件
	 * 
	 * @param filePath
	 * @return fileName
	 * @return String
	 */
	public final String findUploadName(String filePath) {
		String fileName = null;
		synchronized (this) {
			// File.length() gives the current size on disk, or 0 for a missing file, so a record
			// only matches while the file keeps its registered size: recorded at 1024 bytes and
			// now 2048, the lookup returns null. The size is bound as a string, and the INTEGER
			// affinity of usize makes the comparison numeric.
			long size = new File(filePath).length();
			Cursor cursor = database.query("upload", null, "upath = ? AND usize = ? ",
					new String[] { filePath, String.valueOf(size) }, null, null, null);

			if (cursor.moveToFirst()) {
				fileName = cursor.getString(cursor.getColumnIndex("uname"));
			}

			if (cursor != null) {
				cursor.close();
			}
		}

		return fileName;
	}

	/**
	 * 获取上传到服务器后的地址
	 * 
	 * @param filePath
	 * @return String
	 */
	public final String getUploadUrl(String filePath) {
		String fileUrl = null;
		synchronized (this) {
			Cursor cursor = database.query("upload", null, "upath = ? ", new String[] { filePath }, null,
					null, null);

			// url stays NULL until completeUpload stores it, so null comes back both for an
			// unknown path and for an upload not yet completed.
			if (cursor.moveToFirst()) {
				fileUrl = cursor.getString(cursor.getColumnIndex("url"));
			}

			if (cursor != null) {
				cursor.close();
			}

		}

		return fileUrl;
	}

	/**
	 * 文件大小
	 * 
	 * @param filePath
	 * @return size
	 * @return long
	 */
	public final long getUploadSize(String filePath) {
		long size = 0;
		synchronized (this) {
			Cursor cursor = database.query("upload", null, "upath = ? ", new String[] { filePath }, null,
					null, null);
			// 0 when the path has no row.
			if (cursor.moveToFirst()) {
				size = cursor.getLong(cursor.getColumnIndex("usize"));
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		return size;
	}

	/**
	 * upload over
	 * 
	 * @param filePath
	 * @param fileUrl
	 * @return void
	 */
	public final void completeUpload(String filePath, String fileUrl) {
		synchronized (this) {
			ContentValues values = new ContentValues();
			// Every row with this path is marked done and given the server address that
			// getUploadUrl returns.
			values.put("isuploaded", 1);
			values.put("url", fileUrl);
			database.update("upload", values, "upath = ? ", new String[] { filePath });

		}
	}

	/**
	 * 插入文件
	 * 
	 * @return int
	 */
	public final int insertDownload(DownloadFileRequest fileInfo, DownloadConfig settings) {
		// -1 if the database is closed; otherwise the new row id, read the same way as in
		// insertUpload.
		int id = -1;
		synchronized (this) {
			if (!database.isOpen()) {
				return id;
			}
			ContentValues values = new ContentValues();
			// The name comes from the DownloadFileRequest, and every later download lookup uses it as
			// the key. dpath is left unset here.
			values.put("dname", fileInfo.getFileName());
			// Size, type and buffer come from the settings, not from the request.
			values.put("dsize", settings.getFileSize());
			values.put("dtype", settings.getFileType());
			values.put("dbuffer", settings.getBufferSize());
			values.put("isdownloaded", 0);
			values.put("dpoint", 0);
			database.insert("download", null, values);

			Cursor cursor = database.rawQuery("select last_insert_rowid() from download", null);
			if (cursor.moveToFirst()) {
				id = cursor.getInt(0);
			}
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return id;
	}

	/**
	 * set point
	 * 
	 * @param fileName
	 * @param point
	 * @return void
	 */
	public final void updateDownloadPoint(String fileName, int point) {
		synchronized (this) {
			ContentValues values = new ContentValues();
			// Keyed by name; if no row has this name, nothing changes and no row is created. The
			// same holds for the other updates by name below.
			values.put("dpoint", point);
			database.update("download", values, "dname = ? ", new String[] { fileName });
		}
	}

	/**
	 * 设置下载文件的存放路径
	 * 
	 * @param fileName
	 * @param filePath
	 * @return void
	 */
	public final void setDownloadPath(String fileName, String filePath) {
		synchronized (this) {
			ContentValues values = new ContentValues();
			// The path written here is the one getDownloadPath returns.
			values.put("dpath", filePath);
			database.update("download", values, "dname = ? ", new String[] { fileName });
		}
	}

	/**
	 * 是否存在文件下载信息
	 * 
	 * @param fileName
	 * @return boolean
	 */
	public final boolean hasDownload(String fileName) {
		synchronized (this) {
			Cursor query = database.query("download", null, "dname = ? ", new String[] { fileName },
					null, null, null);
			try {
				return query.moveToFirst();
			} finally {
				if (query != null) {
					query.close();
				}
			}
		}
	}

	/**
	 * 获取文件是否下载完成
	 * 
	 * @param fileName
	 * @return int
	 */
	public final int getDownloadStatus(String fileName) {
		// 0 both for an unknown name and for a download not yet marked done; markDownloaded stores
		// 1.
		int isDownloaded = 0;
		synchronized (this) {
			Cursor cursor = database.query("download", null, "dname = ? ", new String[] { fileName },
					null, null, null);

			if (cursor.moveToFirst()) {
				isDownloaded = cursor.getInt(cursor.getColumnIndex("isdownloaded"));
			}

			if (cursor != null) {
				cursor.close();
			}
		}
		return isDownloaded;
	}

	/**
	 * 获取下载的文件的缓存大小
	 * 
	 * @param fileName
	 * @return int
	 */
	public final int getDownloadBuffer(String fileName) {
		int buffer = 0;
		synchronized (this) {
			Cursor cursor = database.query("download", null, "dname = ? ", new String[] { fileName },
					null, null, null);

			if (cursor.moveToFirst()) {
				buffer = cursor.getInt(cursor.getColumnIndex("dbuffer"));
			}

			if (cursor != null) {
				cursor.close();
			}
		}

		return buffer;
	}

	/**
	 * 获取下载文件的存放路径
	 * 
	 * @param fileName
	 * @return String
	 */
	public final String getDownloadPath(String fileName) {
		// An unknown name returns the empty string. A row whose path was never set returns null,
		// because insertDownload leaves dpath NULL until setDownloadPath fills it.
		String filePath = "";
		synchronized (this) {
			Cursor cursor = database.query("download", null, "dname = ? ", new String[] { fileName },
					null, null, null);

			if (cursor.moveToFirst()) {
				filePath = cursor.getString(cursor.getColumnIndex("dpath"));

			}

			if (cursor != null) {
				cursor.close();
			}
		}

		return filePath;
	}

	/**
	 * 获取下载文件的断点
	 * 
	 * @param fileName
	 * @return int
	 */
	public final int getDownloadPoint(String fileName) {
		int point = 0;
		synchronized (this) {
			Cursor cursor = database.query("download", null, "dname = ? ", new String[] { fileName },
					null, null, null);

			// A resume offset is returned only for unfinished downloads: dpoint 5000 with
			// isdownloaded 0 gives 5000, and with isdownloaded 1 gives 0.
			if ((cursor.moveToFirst()) && (cursor.getInt(cursor.getColumnIndex("isdownloaded")) != 1)) {
				point = cursor.getInt(cursor.getColumnIndex("dpoint"));
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		return point;
	}

	/**
	 * 标记文件下载完成
	 * 
	 * @param fileName
	 * @return void
	 */
	public final void markDownloaded(String fileName) {
		synchronized (this) {
			ContentValues values = new ContentValues();
			values.put("isdownloaded", 1);
			database.update("download", values, "dname = ? ", new String[] { fileName });
		}
	}

	/**
	 * 清除下载信息
	 * 
	 * @return void
	 */
	public final void clearDownloads() {
		synchronized (this) {
			// Deletes every download row; the table itself and the other tables remain.
			database.delete("download", null, null);
		}
	}

	/**
	 * 插入任务
	 *
	 * @return int
	 */
	public final int insertTask(TaskRecord task) {
		int id = -1;
		synchronized (this) {
			if (!database.isOpen()) {
				return id;
			}

			ContentValues values = new ContentValues();
			values.put("taskid", task.getTaskId());
			values.put("state", task.getState());
			values.put("edata", task.getEventData().getData());
			values.put("reporttime", task.getEventData().getReportTime());
			String eftype = task.getEventData().getFrequencyType();
			long evaluationFrequency = task.getEventData().getFrequency();
			values.put("ef", evaluationFrequency);
			// The count is computed from the frequency and its type at insert time;
			// updateTaskCount later overwrites it.
			int count = com.bmob.utils.CommonUtils.computePingCount(evaluationFrequency, eftype);
			values.put("count", count);
			// A null frequency type is stored as the empty string, so getTasks reads back ""
			// rather than null.
			if (eftype == null || eftype.equals("")) {
				values.put("eftype", "");
			} else {
				values.put("eftype", eftype);
			}
			database.insert("task", null, values);

			// The task table declares no key, so the returned id is SQLite's implicit rowid, not
			// taskid.
			Cursor cursor = database.rawQuery("select last_insert_rowid() from task", null);
			if (cursor.moveToFirst()) {
				id = cursor.getInt(0);
			}
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return id;
	}

	/**
	 * 获取任务清单
	 *
	 * @return 任务清单
	 */
	public final List<PingTask> getTasks(Context context, boolean isHeartbeat, int id) {
		synchronized (this) {
			List<PingTask> pingTasks = new ArrayList<>();
			// A missing or closed database yields an empty list rather than an error.
			if (null != database && database.isOpen()) {
				Cursor cursor = database.rawQuery("SELECT * from task", null);
				while (cursor.moveToNext()) {
					String data = cursor.getString(cursor.getColumnIndex("edata"));
					String eftype = cursor.getString(cursor.getColumnIndex("eftype"));
					long ef =cursor.getLong(cursor.getColumnIndex("ef"));
					long reportTime = cursor.getLong(cursor.getColumnIndex("reporttime"));
					// Columns are read back in the shape insertTask wrote them: edata, ef, eftype
					// and reporttime rebuild the event data, while taskid, count and state go
					// straight into each PingTask.
					ChunkInfo eventData = new ChunkInfo(data, ef,eftype, reportTime);
					long taskId = cursor.getLong(cursor.getColumnIndex("taskid"));
					int count = cursor.getInt(cursor.getColumnIndex("count"));
					int state = cursor.getInt(cursor.getColumnIndex("state"));
					pingTasks.add(new PingTask(context,taskId, state, count, eventData));
				}
				if (null != cursor && !cursor.isClosed()) {
					cursor.close();
				}
			}
			return pingTasks;
		}
	}

	/**
	 * 标记Task已执行完
	 *
	 * @return void
	 */
	public final void markTaskFinished(long taskId, int state) {
		synchronized (this) {
			ContentValues values = new ContentValues();
			values.put("state", 1);
			// taskid sits in a TEXT column, so the long is matched as its decimal string; task 42
			// is looked up as "42".
			database.update("task", values, "taskid = ? ", new String[] { String.valueOf(taskId) });
		}
	}

	/**
	 * 更新Task的Count
	 *
	 * @return void
	 */
	public final void updateTaskCount(long taskId, int count) {
		synchronized (this) {
			ContentValues values = new ContentValues();
			values.put("count", count);
			// Replaces the stored count, such as the value insertTask computed; an unknown task id
			// changes no row.
			database.update("task", values, "taskid = ? ", new String[] { String.valueOf(taskId) });
		}
	}

	/**
	 * 删除任务
	 *
	 * @return void
	 */
	public final void deleteTask(long taskId) {
		synchronized (this) {
			// Only the task row is removed; ping rows carrying the same task id are left in the
			// ping table.
			database.delete("task", "taskid = ? ", new String[] { String.valueOf(taskId) });
		}
	}

	/**
	 * 插入ping
	 *
	 * @return int
	 */
	public final int insertPing(long taskId, EffectItem ping) {
		int id = -1;
		synchronized (this) {
			if (!database.isOpen()) {
				return id;
			}

			ContentValues values = new ContentValues();
			Endpoint device = ping.getDeviceInfo();
			// Without device info, the device columns stay NULL, and getPings then reads them back
			// as null strings and a zero port.
			if (device != null) {
				values.put("ip", device.getIp());
				values.put("port", device.getPort());
				values.put("nettype", device.getNetType());
				values.put("pversion", device.getVersion());
				values.put("ptype", device.getProtocol());
				values.put("pos", device.getPosition());
			}
			values.put("est", ping.getEventStartTime());
			values.put("eet", ping.getEventEndTime());
			values.put("rs", ping.getResultStatus());
			values.put("er", ping.getEventResult());
			values.put("rt", ping.getRetryTimes());
			values.put("eds", ping.getEventDuration());
			values.put("taskid", taskId);
			// State 0 marks a result not yet handled; markPingDone sets it to 1, and only then can
			// deleteCompletedPings remove it.
			values.put("state", 0);
			database.insert("ping", null, values);

			Cursor cursor = database.rawQuery("select last_insert_rowid() from ping", null);
			if (cursor.moveToFirst()) {
				id = cursor.getInt(0);
			}
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return id;
	}

	/**
	 * 获取给定的Task的ping结果清单
	 *
	 * @return ping结果清单
	 */
	public final List<EffectItem> getPings(long taskId) {
		synchronized (this) {
			List<EffectItem> pings = new ArrayList<>();
			if (null != database) {
				// taskId is a long, so the concatenated text holds only digits and a sign.
				String sql = "SELECT * from ping WHERE taskid = " + taskId;
				Cursor cursor = database.rawQuery(sql, null);
				while (cursor.moveToNext()) {
					String ip = cursor.getString(cursor.getColumnIndex("ip"));
					short port = cursor.getShort(cursor.getColumnIndex("port"));
					String nettype = cursor.getString(cursor.getColumnIndex("nettype"));
					String version = cursor.getString(cursor.getColumnIndex("pversion"));
					String protocol = cursor.getString(cursor.getColumnIndex("ptype"));
					String position = cursor.getString(cursor.getColumnIndex("pos"));
					String startTime = cursor.getString(cursor.getColumnIndex("est"));
					String endTime = cursor.getString(cursor.getColumnIndex("eet"));
					int resultStatus = cursor.getInt(cursor.getColumnIndex("rs"));
					String eventResult = cursor.getString(cursor.getColumnIndex("er"));
					int retryTimes = cursor.getInt(cursor.getColumnIndex("rt"));
					long duration = cursor.getLong(cursor.getColumnIndex("eds"));
					// Device fields and event fields are rebuilt from the same columns insertPing
					// filled.
					Endpoint deviceInfo = new Endpoint(ip, port, nettype, protocol, version, position);
					pings.add(new EffectItem(deviceInfo, startTime, endTime,eventResult,resultStatus, retryTimes, duration));
				}
				if (null != cursor && !cursor.isClosed()) {
					cursor.close();
				}
			}
			return pings;
		}
	}

	/**
	 * 更新给定Task下的ping结果清单的状态信息
	 *
	 * @return void
	 */
	public final void updatePings(long taskId, List<EffectItem> pings) {
		synchronized (this) {
			// All marks run in one transaction, so three pings become three updates committed
			// together rather than three separate writes.
			database.beginTransaction();
			for (int index = 0; index < pings.size(); index++) {
				EffectItem ping = pings.get(index);
				// markPingDone takes the same monitor again, which Java allows because this thread
				// already holds it.
				markPingDone(taskId, ping);
			}
			database.setTransactionSuccessful();
			database.endTransaction();
		}
	}

	/**
	 * 标记PingTask为执行过
	 *
	 * @return void
	 */
	private void markPingDone(long taskId, EffectItem ping) {
		synchronized (this) {
			ContentValues values = new ContentValues();
			values.put("state", 1);
			// A row is identified by task id plus event start time, so every row of that task with
			// the same start time is marked.
			database.updateWithOnConflict("ping", values, "taskid = ? AND est = ? ", new String[]{String.valueOf(taskId), ping.getEventStartTime()}, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	/**
	 * 根据给定的TaskId删除所有已经执行的Ping任务
	 *
	 * @return void
	 */
	public final void deleteCompletedPings(long taskId) {
		synchronized (this) {
			// Only rows marked 1 by updatePings are deleted; rows still at state 0 stay for a
			// later pass.
			database.delete("ping", "taskid = ? AND state = ? ", new String[] { String.valueOf(taskId), String.valueOf(1) });
		}
	}

	/**
	 * SQLite相关初始化类
	 */
	final class DbHelper extends SQLiteOpenHelper {
		// listener
		private DbListeners.UpgradeListener listener;
		private Context context;

		/**
		 * constructor
		 * 
		 * @param context
		 *            ：android context
		 * @param dbName
		 *            ：数据库名
		 * @param dbVersion
		 *            ：数据库版本
		 * @param listener
		 *            ：数据库版本升级监听器
		 */
		public DbHelper(Context context, String dbName, int dbVersion, DbListeners.UpgradeListener listener) {
			// A null cursor factory gives SQLite's default cursors; the version passed here
			// decides whether onCreate or onUpgrade runs when the database is first opened.
			super(context, dbName, null, dbVersion);
			this.listener = listener;
			this.context = context;
		}

		@Override
		public final void onCreate(SQLiteDatabase db) {
			// IF NOT EXISTS lets this also run right after dropAllTables during an upgrade without
			// failing on a table that survived.
			db.execSQL("CREATE TABLE IF NOT EXISTS upload (_id INTEGER PRIMARY KEY AUTOINCREMENT, uname TEXT, usize INTEGER, upoint INTEGER, utype INTEGER, ubuffer TEXT, isuploaded TEXT, url TEXT, uextra1 TEXT, upath TEXT); ");
			db.execSQL("CREATE TABLE IF NOT EXISTS download (_id INTEGER PRIMARY KEY AUTOINCREMENT, dname TEXT, dsize INTEGER, dpoint INTEGER, dtype INTEGER, dbuffer TEXT, isdownloaded INTEGER, dextra TEXT, dextra1 TEXT, dpath TEXT); ");
			db.execSQL("CREATE TABLE IF NOT EXISTS ping (_id INTEGER PRIMARY KEY AUTOINCREMENT, taskid TEXT, ip TEXT, port INTEGER, nettype INTEGER, pversion INTEGER, ptype TEXT, pos TEXT, est INTEGER, eet TEXT, rs TEXT, er TEXT, rt TEXT, state TEXT, eds TEXT)");
			// task has no primary key, so its rows are addressed only by taskid, and nothing stops
			// that value from repeating.
			db.execSQL("CREATE TABLE IF NOT EXISTS task (taskid TEXT, edata TEXT, ef INTEGER, eftype INTEGER, state INTEGER, count INTEGER, reporttime TEXT); ");
		}

		/**
		 * upgrade
		 */
		@Override
		public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// without an upgrade listener every table is dropped and created again, on the
			// connection being upgraded: the manager is not cached until it is open
			if (listener == null) {
				database = db;
				dropAllTables();
				// onCreate is called directly to rebuild the emptied schema on the connection
				// being upgraded.
				onCreate(db);
			}
		}
	}
}
