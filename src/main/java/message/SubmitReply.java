/*
 * Reads a task-submit reply. s is required and throws when missing; dc defaults to 0 and rs to an
 * empty string. Casting to byte keeps only the low 8 bits, so 300 becomes 44.
 */
package message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提交切片任务的应答(GetData4)
 */
public final class SubmitReply {

	private byte state; // 任务状态
	private byte detailCode; // 详细状态
	private String result; // 任务结果

	public SubmitReply(JSONObject jsonObject) throws JSONException {
		this.state = (byte) jsonObject.getInt("s");
		this.detailCode = (byte) jsonObject.optInt("dc");
		this.result = jsonObject.optString("rs", "");
	}

	public final byte getState() {
		return state;
	}

	public final byte getDetailCode() {
		return detailCode;
	}

	public final String getResult() {
		return result;
	}
}
