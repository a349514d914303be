package com.bmob.utils;

import java.nio.charset.Charset;

/**
 * 字符集
 */
public final class thing {

	public static final Charset kI = Charset.forName("UTF-8");
}
