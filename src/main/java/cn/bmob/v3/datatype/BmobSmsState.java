/*
 * Carries the send state and verify state of a text message as two strings, set only by the
 * constructor and read through getters.
 */
package cn.bmob.v3.datatype;

/**短信状态：发送状态与验证状态*/
public class BmobSmsState {

	private String smsState;
	private String verifyState;

	public BmobSmsState(String smsState, String verifyState) {
		this.smsState = smsState;
		this.verifyState = verifyState;
	}

	public String getSmsState() {
		return smsState;
	}

	public String getVerifyState() {
		return verifyState;
	}
}
