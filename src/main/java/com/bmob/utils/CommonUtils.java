/*
 * Static helpers for thumbnail files in the cache directory, ping-count arithmetic, formatted
 * times, network details and stored ping tasks. Only saveBitmap reaches into BmobPro, to get its
 * cache directory.
 */
package com.bmob.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bmob.BmobPro;

import db.DbManager;

import java.io.File;
import java.io.FileOutputStream;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import model.Endpoint;

import task.PingTask;

/**
 * 缩略图读写, 拨测任务用到的时间与网络信息
 */
public final class CommonUtils {

	public static Bitmap loadBitmap(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * 保存到缓存的缩略图目录, 文件名以png结尾时存为PNG, 否则为JPEG
	 * 
	 * @return 文件路径, 失败时为null
	 */
	public static String saveBitmap(Context context, String filename, Bitmap bitmap, int quality) {
		File file = BmobPro.getInstance(context).getCacheManager().getThumbnail(filename);
		// The extension test ignores case: photo.PNG saves as PNG, while photo.jpg or a name
		// without an extension saves as JPEG. Android ignores quality for PNG.
		Bitmap.CompressFormat format = filename.toLowerCase(Locale.US).endsWith(".png")
				? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				bitmap.compress(format, quality, out);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			BmobLog.i("保存缩略图失败：" + e.getMessage());
			// The stream is already closed by the finally block; the caller gets null instead of
			// an exception.
			return null;
		}
		return file.getAbsolutePath();
	}

	public static String formatTime(long millis) {
		// Uses the device's default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
	}

	/**
	 * 拨测任务的ping次数: 持续时间(frequencyType, 毫秒)除以间隔(frequency, 毫秒);
	 * 没有持续时间时只ping一次
	 */
	public static int computePingCount(long frequency, String frequencyType) {
		// A missing or empty duration, or an interval of zero or less, means a single ping.
		if (frequencyType == null || frequencyType.equals("") || frequency <= 0) {
			return 1;
		}
		// Integer division truncates: a 60000 ms duration at 1000 ms gives 60 pings, and at 2500
		// ms gives 24. Non-numeric text throws NumberFormatException.
		return (int) (Long.parseLong(frequencyType) / frequency);
	}

	/** ping的目标: IP, 端口0, 当前网络类型, icmp, IP版本4或6 */
	public static Endpoint getIpInfo(Context context, String ip) {
		String netType = "";
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = (cm == null) ? null : cm.getActiveNetworkInfo();
		if (info != null) {
			netType = info.getTypeName();
		}
		// An IP containing a colon is treated as version 6, any other as 4. The network type stays
		// empty when there is no active network.
		return new Endpoint(ip, (short) 0, netType, "icmp", ip.contains(":") ? "6" : "4", "");
	}

	/** 第一个已启用的非回环网络接口名, 没有时为空串 */
	public static String getNetworkType() {
		try {
			// Returns the name of the first interface that is up and not loopback, in enumeration
			// order; any exception falls through to the empty result.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (ni.isUp() && !ni.isLoopback()) {
					return ni.getName();
				}
			}
		} catch (Exception e) {
		}
		return "";
	}

	/** 数据库中保存的拨测任务 */
	public static List<PingTask> loadPingTasks(Context context, boolean isHeartbeat) {
		return DbManager.getInstance(context).getTasks(context, isHeartbeat, 0);
	}
}
