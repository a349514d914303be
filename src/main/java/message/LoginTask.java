/*
 * Holds the user name sent in the second handshake, which is the token.
 */
package message;

/**
 * 第二次握手的账户: 用户名为第一次握手返回的授权标识
 */
public final class LoginTask {

	private String userName;

	public LoginTask(String userName) {
		this.userName = userName;
	}

	public final String getUserName() {
		return userName;
	}
}
