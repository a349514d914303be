package com.bmob.utils;

import java.util.List;

import message.SegmentInfo;

/**
 * 配置和任务的换算
 */
public final class This {

	/** 缩放规格列表转为JSON数组文本 */
	public static String V(List<SegmentInfo> segments) {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < segments.size(); i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(segments.get(i));
		}
		return sb.append(']').toString();
	}

	/**
	 * 拨测任务的ping次数: 持续时间(frequencyType, 毫秒)除以间隔(frequency, 毫秒);
	 * 没有持续时间时只ping一次
	 */
	public static int Code(long frequency, String frequencyType) {
		if (frequencyType == null || frequencyType.equals("") || frequency <= 0) {
			return 1;
		}
		return (int) (Long.parseLong(frequencyType) / frequency);
	}
}
