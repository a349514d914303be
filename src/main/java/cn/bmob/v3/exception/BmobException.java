/*
 * An exception that carries a numeric error code beside its message, read back with getErrorCode.
 */
package cn.bmob.v3.exception;

/**服务端返回的错误：错误码与信息*/
public class BmobException extends Exception {

	private int errorCode;

	public BmobException(int errorCode, String msg) {
		super(msg);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
