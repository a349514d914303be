/*
 * Package-private database settings: callers set the context and name, and the version stays at 1
 * because nothing here changes it.
 */
package db;

import android.content.Context;

/**
 * 数据库配置: context, 库名, 版本
 */
final class DbConfig {

	private Context context;
	private String dbName;
	private int dbVersion = 1;

	Context getContext() {
		return context;
	}

	void setContext(Context context) {
		this.context = context;
	}

	String getDbName() {
		return dbName;
	}

	void setDbName(String dbName) {
		this.dbName = dbName;
	}

	int getDbVersion() {
		return dbVersion;
	}
}
