/*
 * Builds the GetData4 transcode request from the source file, video spec, audio and video rates,
 * audio codec and status. serialize always writes sfn, vs, ac and tst. The four rate fields are
 * conditional, so a receiver sees a missing key, not a 0, for any rate left unset. The JSON is
 * logged and encoded to bytes through ByteUtils, and a JSONException gives back the bytes of an
 * empty string.
 */
package message;

import com.bmob.utils.BmobLog;

import org.json.JSONException;
import org.json.JSONObject;

import util.ByteUtils;

/**
 * GetData4请求
 */
public final class TranscodeRequest extends Message {
    private static final long serialVersionUID = 1L;
    private String sourceFileName; // 源文件名
    private int audioBitrate; // 音频码率, 为0时不发送
    private int audioSampleRate; // 音频采样率, 为0时不发送
    private String videoSpec; // 视频规格
    private int videoBitrate; // 视频码率, 为0时不发送
    private int videoFps; // 视频帧率, 为0时不发送
    private int audioCodec; // 音频编码方式
    private int transcodeStatus; // 转码状态

    public TranscodeRequest(String fileName, int audioBitrate,
            int audioSampleRate, String videoSpec, int videoBitrate,
            int videoFps, int audioCodec, int transcodeStatus) {
        this.sourceFileName = fileName;
        this.audioBitrate = audioBitrate;
        this.audioSampleRate = audioSampleRate;
        this.videoSpec = videoSpec;
        this.videoBitrate = videoBitrate;
        this.videoFps = videoFps;
        this.audioCodec = audioCodec;
        this.transcodeStatus = transcodeStatus;
    }

    @Override
    public final byte[] serialize() {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("sfn", this.sourceFileName);
            // A null videoSpec or sourceFileName drops its key, because org.json removes any key
            // put with null.
            jsonObject.put("vs", this.videoSpec);

            // For example, with audioBitrate 0 and videoFps 25, the output has no abr key and has
            // vfps set to 25.
            if (this.audioBitrate != 0) {
                jsonObject.put("abr", this.audioBitrate);
            }

            if (this.audioSampleRate != 0) {
                jsonObject.put("asmp", this.audioSampleRate);
            }

            if (this.videoBitrate != 0) {
                jsonObject.put("vbr", this.videoBitrate);
            }

            if (this.videoFps != 0) {
                jsonObject.put("vfps", this.videoFps);
            }

            jsonObject.put("ac", this.audioCodec);
            jsonObject.put("tst", this.transcodeStatus);
            BmobLog.i("GetData4请求发送的json:"+jsonObject.toString());
            return ByteUtils.stringToBytes(jsonObject.toString());
        } catch (JSONException e) {
            return ByteUtils.stringToBytes("");
        }
    }
}
