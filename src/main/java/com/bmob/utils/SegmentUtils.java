/*
 * Joins each element's toString with commas inside brackets, so an empty list gives [] and two
 * elements give [a,b].
 */
package com.bmob.utils;

import java.util.List;

import message.SegmentInfo;

/**
 * 缩放规格的换算
 */
public final class SegmentUtils {

	/** 缩放规格列表转为JSON数组文本 */
	public static String toJsonArray(List<SegmentInfo> segments) {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < segments.size(); i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(segments.get(i));
		}
		return sb.append(']').toString();
	}
}
