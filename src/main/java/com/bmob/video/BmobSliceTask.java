/*
 * Immutable parameters for a video slicing task: source file name, audio and video encoding
 * settings, output size and a tst value, all stored as given.
 */
package com.bmob.video;

/**
 * 视频切片任务的参数
 */
public final class BmobSliceTask {

	private String fileName; // 服务端的源文件名
	private int audioBitrate; // 音频码率, 0为不指定
	private int audioSampleRate; // 音频采样率, 0为不指定
	private int width;
	private int height;
	private int videoBitrate; // 视频码率, 0为不指定
	private int videoFps; // 视频帧率, 0为不指定
	private int tst; // 转码状态

	/**
	 * Values are not checked. width and height are adjacent ints, so argument order matters.
	 */
	public BmobSliceTask(String fileName, int audioBitrate, int audioSampleRate, int width,
			int height, int videoBitrate, int videoFps, int tst) {
		this.fileName = fileName;
		this.audioBitrate = audioBitrate;
		this.audioSampleRate = audioSampleRate;
		this.width = width;
		this.height = height;
		this.videoBitrate = videoBitrate;
		this.videoFps = videoFps;
		this.tst = tst;
	}

	public String getFileName() {
		return fileName;
	}

	public int getAudioBitrate() {
		return audioBitrate;
	}

	public int getAudioSampleRate() {
		return audioSampleRate;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getVideoBitrate() {
		return videoBitrate;
	}

	public int getVideoFps() {
		return videoFps;
	}

	public int getTst() {
		return tst;
	}
}
