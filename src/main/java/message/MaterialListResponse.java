/*
 * Parses a material-list reply: total length, upload address, start time and the sma array, each
 * element of which becomes a SegmentInfo in order.
 */
package message;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 素材列表应答
 */
public final class MaterialListResponse  {

	private long fileLength; // 源素材总长度
	private String uploadUrl; // 上传地址
	private List<SegmentInfo> segments; // 分片信息
	private long startTime; // 事件开始时间

	public final long getFileLength() {
		return fileLength;
	}

	public final String getUploadUrl() {
		return uploadUrl;
	}

	public final List<SegmentInfo> getSegments() {
		return segments;
	}

	public final long getStartTime() {
		return startTime;
	}

	/**
	 * The empty constructor leaves segments null, so getSegments returns null for such an
	 * instance.
	 */
	public MaterialListResponse() {
	}

	public MaterialListResponse(JSONObject jsonObject) throws JSONException {
		this.fileLength = jsonObject.getLong("fzl");
		this.uploadUrl = jsonObject.getString("ud");
		this.startTime = jsonObject.getLong("st");
		
		segments = new ArrayList<SegmentInfo>();
		segments.clear();
		
		// A missing fzl, ud, st or sma key throws JSONException out of the constructor.
		JSONArray jsonArray = jsonObject.getJSONArray("sma");
		int len = jsonArray.length();
		for (int i = 0; i < len; i++) {
			JSONObject obj = jsonArray.getJSONObject(i);
			segments.add(new SegmentInfo(obj));
		}
	}
}
