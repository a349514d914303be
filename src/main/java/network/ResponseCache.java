/*
 * Cache storage types; Entry's fields are public and mutable and are set directly.
 */
package network;

import java.util.Map;

/**HTTP缓存*/
public interface ResponseCache {

	/**一条缓存*/
	public static class Entry {
		public byte[] data;
		public String etag;
		public long serverDate;
		public long ttl;
		public long softTtl;
		public Map<String, String> responseHeaders;
	}
}
