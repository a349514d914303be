package network;

/**请求设置*/
public class RequestSettings {

	/**连接与读取超时（毫秒）*/
	public static int timeout = 15000;
}
