/*
 * Process-wide singleton built lazily with double-checked locking; the volatile field makes the
 * finished instance visible to other threads. The first Context supplied decides the cache
 * directory, and later Contexts are ignored.
 */
package com.bmob;

import android.content.Context;

import cache.CacheManager;

import socket.SocketManager;

/**
 * 文件服务的入口: 共享的socket连接(见SocketManager), 缓存目录由CacheManager提供
 */
public final class BmobPro extends SocketManager {

	private static volatile BmobPro instance;
	private final CacheManager cacheManager;

	private BmobPro(Context context) {
		cacheManager = new CacheManager(context.getCacheDir());
	}

	public static BmobPro getInstance(Context context) {
		if (instance == null) {
			synchronized (BmobPro.class) {
				if (instance == null) {
					instance = new BmobPro(context);
				}
			}
		}
		return instance;
	}

	public CacheManager getCacheManager() {
		return cacheManager;
	}

	/** 下载文件的存放目录 */
	public String getCacheDownloadDir() {
		return cacheManager.getDownloadDir();
	}
}
