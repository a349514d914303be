/*
 * Holds one effect result reported for a device, with its timing, outcome and retry count, and
 * turns it into JSON. toJSONObject flattens the device's endpoint fields and the event fields into
 * one object under short keys. serialize then sends that object's text through
 * ByteUtils.stringToBytes. EffectListRequest reuses toJSONObject to build its array, so the key
 * names are shared with that message.
 */
package message;

import org.json.JSONException;
import org.json.JSONObject;

import model.Endpoint;
import util.ByteUtils;

/**
 * 效果类
 */

public final class EffectItem extends Message {
    private static final long serialVersionUID = 1L;

    /**
     * Read by toJSONObject without a null check, so it must be set before any serialization.
     */
    private Endpoint deviceInfo; // 效果发生的设备信息
    private String eventStartTime; // 效果触发时间
    private String eventEndTime; // 效果结束时间
    private String eventResult;// 效果执行结果
    private int resultStatus;// 结果状态
    private int retryTimes;// 重试次数
    private long eventDuration; // 事件持续时间

    public final String getEventStartTime() {
        return this.eventStartTime;
    }

    public final String getEventEndTime() {
        return this.eventEndTime;
    }

    public final String getEventResult() {
        return this.eventResult;
    }

    public final int getResultStatus() {
        return this.resultStatus;
    }

    public final int getRetryTimes() {
        return this.retryTimes;
    }

    public final long getEventDuration() {
        return this.eventDuration;
    }

    public final Endpoint getDeviceInfo() {
        return this.deviceInfo;
    }

    /**
     * 效果构造函数
     * 
     * */
    public EffectItem(Endpoint deviceInfo, String eventStartTime,
            String eventEndTime, String eventResult, int resultStatus,
            int retryTime, long eventDuration) {
        this.deviceInfo = deviceInfo;
        this.eventEndTime = eventEndTime;
        this.eventResult = eventResult;
        this.retryTimes = retryTime;
        this.resultStatus = resultStatus;
        this.eventStartTime = eventStartTime;
        this.eventEndTime = eventEndTime;
        this.eventDuration = eventDuration;
    }

    /**
     * Builds a fresh object on each call. Keys are written one by one, so if put throws, the
     * returned object holds only the keys written before the failure.
     */
    public final JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            // A null deviceInfo throws NullPointerException here, which the JSONException handler
            // does not catch.
            jsonObject.put("ip", this.deviceInfo.getIp());
            jsonObject.put("p", this.deviceInfo.getPort());
            jsonObject.put("pt", this.deviceInfo.getProtocol());
            jsonObject.put("pv", this.deviceInfo.getVersion());
            jsonObject.put("nt", this.deviceInfo.getNetType());
            jsonObject.put("pos", this.deviceInfo.getPosition());
            jsonObject.put("est", this.eventStartTime);
            jsonObject.put("eet", this.eventEndTime);
            jsonObject.put("er", this.eventResult);
            jsonObject.put("rs", this.resultStatus);
            jsonObject.put("rt", this.retryTimes);
            jsonObject.put("eds", this.eventDuration);
        } catch (JSONException e) {
            return jsonObject;
        }

        return jsonObject;
    }

    @Override
    public final byte[] serialize() {
        return ByteUtils.stringToBytes(this.toJSONObject().toString());
    }

    @Override
    public final String toString() {
        // Lists only the result, start time, end time and retry count; device, status and duration
        // are left out.
        return "er = " + this.eventResult + "," + "est = " + eventStartTime
                + "," + "eet = " + eventEndTime + "," + "rt" + retryTimes;
    }
}
