/*
 * Writes info-level messages to the Android log under the tag SDK.
 */
package com.bmob.utils;

import android.util.Log;

/**SDK日志*/
public class BmobLog {

	public static void i(String msg) {
		Log.i("SDK", msg);
	}
}
