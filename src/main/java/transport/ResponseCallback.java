/*
 * Called once a connect attempt ends; transport is null on failure.
 */
package transport;

import net.Connection;

/**
 * 建立连接的回调: 成功时ex为null
 */
public interface ResponseCallback {

	void onComplete(Exception ex, Connection transport);
}
