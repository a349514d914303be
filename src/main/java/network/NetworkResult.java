/*
 * Immutable result of one HTTP request: status code, body bytes and response headers.
 */
package network;

import java.util.Map;

/**一次HTTP请求的返回：状态码、内容、响应头*/
public class NetworkResult {

	public final int status;
	public final byte[] data;
	public final Map<String, String> headers;

	public NetworkResult(int status, byte[] data, Map<String, String> headers) {
		this.status = status;
		this.data = data;
		this.headers = headers;
	}
}
