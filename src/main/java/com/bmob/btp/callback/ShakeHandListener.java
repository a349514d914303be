package com.bmob.btp.callback;

import net.SocketClient;

/**
 * 两次握手的监听器
 */
public interface ShakeHandListener extends IListener {

	/** 第一次握手失败 */
	void onOneHands(int errorcode, String errormsg);

	/** 第二次握手的结果: 成功时errorcode为StatusCode.HANDSHAKE_OK */
	void onTwoHands(SocketClient socketClient, int errorcode, String errormsg);
}
