/*
 * Keeps one scaling-spec JSON object unchanged; toString returns its JSON text.
 */
package message;

import org.json.JSONObject;

/**
 * 开发者配置中的一个缩放规格(sma的元素), 原样保存
 */
public final class SegmentInfo {

	private JSONObject json;

	public SegmentInfo(JSONObject json) {
		this.json = json;
	}

	@Override
	public final String toString() {
		return json.toString();
	}
}
