/*
 * Static helpers: a version string, such as android_1.0.0 when the platform prefix is requested,
 * and a 32-character hex name made from a random UUID.
 */
package com.bmob.utils;

import java.util.UUID;

/**
 * SDK版本和文件名
 */
public final class AppUtils {

	private static final String SDK_VERSION = "1.0.0";

	/** withPlatform为true时带平台前缀 */
	public static String getSdkVersion(boolean withPlatform) {
		return withPlatform ? "android_" + SDK_VERSION : SDK_VERSION;
	}

	/** 随机生成上传文件名(不含后缀) */
	public static String generateFileName() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
