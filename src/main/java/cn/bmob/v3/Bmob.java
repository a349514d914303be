/*
 * initialize stores the app ID under the key appkey in PrefStore, overwriting any earlier value.
 */
package cn.bmob.v3;

import android.content.Context;

import app.device.PrefStore;

public class Bmob {

	/**保存应用ID（DeviceInfo.getAppKey读取）*/
	public static void initialize(Context context, String appId) {
		new PrefStore(context).setValue("appkey", appId);
	}
}
