/*
 * Holds the settings of one probe task; task ID and event type live inside the JSON data string
 * rather than in fields. Each getter parses that string afresh, so changes to the JSON shape
 * affect both getters.
 */
package message;

import org.json.JSONObject;

/**
 * 拨测任务的事件数据
 */
public final class ChunkInfo {

	private String data; // 事件数据(JSON): eid 任务ID, et 事件类型
	private long frequency; // 拨测频率: 两次ping的间隔(毫秒)
	private String frequencyType; // 频率类型: 拨测持续时间(毫秒)
	private long reportTime; // 上报间隔(秒)

	public ChunkInfo(String data, long frequency, String frequencyType, long reportTime) {
		this.data = data;
		this.frequency = frequency;
		this.frequencyType = frequencyType;
		this.reportTime = reportTime;
	}

	public final String getData() {
		return data;
	}

	public final long getFrequency() {
		return frequency;
	}

	public final String getFrequencyType() {
		return frequencyType;
	}

	public final long getReportTime() {
		return reportTime;
	}

	public final long getTaskId() {
		return json().optLong("eid");
	}

	public final short getEventType() {
		return (short) json().optInt("et");
	}

	/**
	 * Unparsable data gives an empty object, so getTaskId returns 0 and getEventType returns 0
	 * instead of throwing.
	 */
	private JSONObject json() {
		try {
			return new JSONObject(data);
		} catch (Exception e) {
			return new JSONObject();
		}
	}
}
