/*
 * Holds the callback interface notified when the SQLite database version changes.
 */
package listener;

import android.database.sqlite.SQLiteDatabase;

/**
 * 数据库监听器
 */
public final class DbListeners {

	/** 数据库版本升级监听器 */
	public interface UpgradeListener {
		void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
	}
}
