/*
 * Wraps the private SharedPreferences file prefstore; all PrefStore instances in one app read and
 * write the same data by key.
 */
package app.device;

import android.content.Context;
import android.content.SharedPreferences;

/**本地配置存储（SharedPreferences）*/
public class PrefStore {

	private SharedPreferences sp;

	public PrefStore(Context context) {
		sp = context.getSharedPreferences("prefstore", Context.MODE_PRIVATE);
	}

	public String getValue(String key, String defValue) {
		return sp.getString(key, defValue);
	}

	public void setValue(String key, String value) {
		// commit blocks until the value is on disk, and the other setters work the same way.
		sp.edit().putString(key, value).commit();
	}

	public void setLongValue(String key, long value) {
		sp.edit().putLong(key, value).commit();
	}

	public void remove(String key) {
		sp.edit().remove(key).commit();
	}
}
