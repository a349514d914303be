/*
 * Serializes an event header and its list of EffectItem results into one JSON message, with each
 * effect converted by EffectItem.toJSONObject.
 */
package message;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.ByteUtils;

/**
 * 效果列表请求
 */

public final class EffectListRequest extends Message {
    private static final long serialVersionUID = 1L;

    private long eventId; // 事件ID
    private short eventType; // 事件类型
    private long eventFlag; // 事件标识
    private String eventTitle; // 事件标题
    private int listType; // 列表类型
    private List<EffectItem> effects; // 效果列表集合

    public EffectListRequest(long eventId, short eventType, long flag,
            String title, int type, List<EffectItem> effects) {
        super();
        this.eventId = eventId;
        this.eventType = eventType;
        this.eventFlag = flag;
        this.eventTitle = title;
        this.listType = type;
        this.effects = effects;
    }

    @Override
    public final byte[] serialize() {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("eid", this.eventId);
            jsonObject.put("et", this.eventType);
            jsonObject.put("ef", this.eventFlag);
            jsonObject.put("ft", this.eventTitle);
            jsonObject.put("lt", this.listType);

            JSONArray jsonArray = new JSONArray();
            // A null or empty list still yields an empty array, so the dr key is present whenever
            // serialization succeeds.
            if (this.effects != null && this.effects.size() > 0) {
                for (EffectItem item : this.effects) {
                    jsonArray.put(item.toJSONObject());
                }
            }
            // The array is stored as its JSON text, so receivers see dr as a string holding an
            // array rather than a nested array.
            jsonObject.put("dr", jsonArray.toString());
            return ByteUtils.stringToBytes(jsonObject.toString());
        } catch (JSONException e) {
            // On failure the message becomes the bytes of an empty string instead of an exception
            // reaching the caller.
            return ByteUtils.stringToBytes("");
        }
    }

}
