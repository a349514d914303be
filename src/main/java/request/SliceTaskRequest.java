/*
 * Submits a video slicing job. The constructor copies the task's file name, audio and video
 * settings and timestamp, and buildPayload turns them into a TranscodeRequest sent as message type
 * 4. Because the values are copied at construction, later changes to the BmobSliceTask do not
 * reach this request.
 */
package request;

import com.bmob.btp.callback.SubmitListener;
import com.bmob.video.BmobSliceTask;

import java.nio.ByteBuffer;

import message.TranscodeRequest;

/**
 * 提交视频切片任务的请求
 * 
 */
public final class SliceTaskRequest extends Request {

    private String fileName;
    private int audioBitrate;
    private int audioSampleRate;
    private int width;
    private int height;
    private int videoBitrate;
    private int videoFps;
    private int reserved;
    private int timeStamp;

    public SliceTaskRequest(int id, BmobSliceTask sliceTask, SubmitListener listener) {
        super(id, protocol.RequestType.COMMAND, listener);
        this.fileName = sliceTask.getFileName();
        this.audioBitrate = sliceTask.getAudioBitrate();
        this.audioSampleRate = sliceTask.getAudioSampleRate();
        this.width = sliceTask.getWidth();
        this.height = sliceTask.getHeight();
        this.videoBitrate = sliceTask.getVideoBitrate();
        this.videoFps = sliceTask.getVideoFps();
        this.reserved = 0;
        this.timeStamp = sliceTask.getTst();

    }

    @Override
    public final ByteBuffer buildPayload() {

        // Width and height are joined with an x, so 1280 and 720 give "1280x720".
        String resolution = this.width + "x" + this.height;
        // The argument after the frame rate is a literal 0, and the copied timestamp goes last.
        TranscodeRequest mp = new TranscodeRequest(this.fileName, this.audioBitrate,
                this.audioSampleRate, resolution, this.videoBitrate, this.videoFps, 0,
                this.timeStamp);
        return buildMessage(this.getId(), 4, mp);
    }

}
