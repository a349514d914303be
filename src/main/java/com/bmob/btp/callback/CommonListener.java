/*
 * Success without a result, plus the inherited error callback.
 */
package com.bmob.btp.callback;

public interface CommonListener extends BaseListener {

	void onSuccess();
}
