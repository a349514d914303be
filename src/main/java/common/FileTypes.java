/*
 * Maps file-name extensions to integer type ids and back through two static tables that the
 * register calls in the static block fill. findType looks up the text after a name's last dot,
 * getExtension reverses an id, and isImageType tests an id range. Lookups are case-sensitive, and
 * the tables are written only during class initialization.
 */
package common;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;

import java.util.HashMap;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
@SuppressLint({ "UseSparseArrays", "DefaultLocale" })
public final class FileTypes {

	/**
	 * 查询信息
	 * 
	 */
	public static final class TypeInfo {

		// 文件类型
		public final int typeId;

		TypeInfo(int id, String mime) {
			this.typeId = id;
		}
	}

	// Declared before the static block so both tables exist when it runs, since static
	// initializers execute in source order.
	private static HashMap<String, TypeInfo> extensionToType = new HashMap<String, TypeInfo>();
	private static HashMap<Integer, String> idToExtension = new HashMap<Integer, String>();

	// A later registration overwrites an earlier one with the same key: for id 16, ogg then oga
	// leaves getExtension(16) as "oga", and JPG after jpg makes getExtension(1) return "JPG".
	private static void register(String extension, int type, String mimeType) {
		extensionToType.put(extension, new TypeInfo(type, mimeType));
		idToExtension.put(type, extension);
	}

	// 判断类型是否为jpg或png
	public static boolean isImageType(int type) {
		// Only ids 1 and 2 pass, so JPEG (4), GIF, BMP and the other image ids give false; this
		// depends on JPG and PNG keeping the lowest values.
		return type > 0 && type <= FILE_TYPE_PNG;
	}

	public static TypeInfo findType(String name) {
		// Uses the last dot, so "a.tar.gz" resolves as gz; a name without a dot returns null, as
		// does an unregistered or differently cased extension such as "Png".
		int dot = name.lastIndexOf(".");
		if (dot < 0) {
			return null;
		}
		return extensionToType.get(name.substring(dot + 1));
	}

	public static String getExtension(int type) {
		if (type != 0) {
			// An id that was never registered, such as 35, yields null.
			return idToExtension.get(type);
		} else {
			return "";
		}
	}

	// Ids are grouped by range: 1 to 7 images, 10 to 19 audio, 20 to 26 documents, 30 to 41 video,
	// 50 to 55 packages and archives, 60 to 62 other.
	public static final int FILE_TYPE_JPG = 1;
	public static final int FILE_TYPE_PNG = 2;
	public static final int FILE_TYPE_BMP = 3;
	public static final int FILE_TYPE_JPEG = 4;
	public static final int FILE_TYPE_GIF = 5;
	public static final int FILE_TYPE_WBMP = 6;
	public static final int FILE_TYPE_WEBP = 7;
	public static final int FILE_TYPE_MP3 = 10;
	public static final int FILE_TYPE_M4A = 11;
	public static final int FILE_TYPE_WAV = 12;
	public static final int FILE_TYPE_AMR = 13;
	public static final int FILE_TYPE_AWB = 14;
	public static final int FILE_TYPE_OGG = 16;
	public static final int FILE_TYPE_AAC = 17;
	public static final int FILE_TYPE_MKA = 18;
	public static final int FILE_TYPE_MPGA = 19;

	public static final int FILE_TYPE_TXT = 20;
	public static final int FILE_TYPE_DOC = 21;
	public static final int FILE_TYPE_CPP = 22;
	public static final int FILE_TYPE_HTML = 23;
	public static final int FILE_TYPE_PDF = 24;
	public static final int FILE_TYPE_PPT = 25;
	public static final int FILE_TYPE_XLS = 26;

	public static final int FILE_TYPE_MP4 = 30;
	public static final int FILE_TYPE_M4V = 31;
	public static final int FILE_TYPE_3GP = 32;
	public static final int FILE_TYPE_MPG = 33;
	public static final int FILE_TYPE_MPEG = 34;
	public static final int FILE_TYPE_MKV = 37;
	public static final int FILE_TYPE_TS = 38;
	public static final int FILE_TYPE_AVI = 39;
	public static final int FILE_TYPE_WEBM = 40;
	public static final int FILE_TYPE_RMVR = 41;

	public static final int FILE_TYPE_APK = 50;
	public static final int FILE_TYPE_IPA = 51;
	public static final int FILE_TYPE_TAR = 52;
	public static final int FILE_TYPE_ZIP = 53;
	public static final int FILE_TYPE_RAR = 54;
	public static final int FILE_TYPE_GZ = 55;
	
	public static final int FILE_TYPE_LOG = 60;
	public static final int FILE_TYPE_EXE = 61;
	public static final int FILE_TYPE_XML = 62;

	static {
		register("mp3", FILE_TYPE_MP3, "audio/mpeg");
		register("m4a", FILE_TYPE_M4A, "audio/mp4");
		register("wav", FILE_TYPE_WAV, "audio/x-wav");
		register("amr", FILE_TYPE_AMR, "audio/amr");
		register("awb", FILE_TYPE_AWB, "audio/amr-wb");
		register("ogg", FILE_TYPE_OGG, "application/ogg");
		register("oga", FILE_TYPE_OGG, "application/ogg");
		register("aac", FILE_TYPE_AAC, "audio/aac");
		// A repeated key: this entry replaces the one above in extensionToType, and both carry the
		// same id.
		register("aac", FILE_TYPE_AAC, "audio/aac-adts");
		register("mka", FILE_TYPE_MKA, "audio/x-matroska");
		register("mpga", FILE_TYPE_MPGA, "audio/mpeg");

		register("mp4", FILE_TYPE_MP4, "video/mp4");
		register("mpeg", FILE_TYPE_MPEG, "video/mpeg");
		register("mpg", FILE_TYPE_MPG, "video/mpeg");
		register("m4v", FILE_TYPE_M4V, "video/mp4");
		register("3gp", FILE_TYPE_3GP, "video/3gpp");
		register("mkv", FILE_TYPE_MKV, "video/x-matroska");
		register("ts", FILE_TYPE_TS, "video/mp2ts");
		register("avi", FILE_TYPE_AVI, "video/avi");
		register("webm", FILE_TYPE_WEBM, "video/webm");
		register("rmvb", FILE_TYPE_RMVR, "audio/x-pn-realaudio");

		register("txt", FILE_TYPE_TXT, "text/plain");
		register("cpp", FILE_TYPE_CPP, "text/plain");
		register("doc", FILE_TYPE_DOC, "application/msword");
		register("html", FILE_TYPE_HTML, "text/html");
		register("pdf", FILE_TYPE_PDF, "application/pdf");
		register("ppt", FILE_TYPE_PPT, "application/vnd.ms-powerpoint");
		register("xls", FILE_TYPE_XLS, "");

		register("jpg", FILE_TYPE_JPG, "image/jpeg");
		// Upper-case JPG needs its own entry since lookups do not fold case; other extensions
		// match only in lower case.
		register("JPG", FILE_TYPE_JPG, "image/jpeg");
		register("jpeg", FILE_TYPE_JPEG, "image/jpeg");
		register("gif", FILE_TYPE_GIF, "image/gif");
		register("png", FILE_TYPE_PNG, "image/png");
		register("bmp", FILE_TYPE_BMP, "image/x-ms-bmp");
		register("wbmp", FILE_TYPE_WBMP, "image/vnd.wap.wbmp");
		register("webp", FILE_TYPE_WEBP, "image/webp");

		register("apk", FILE_TYPE_APK, "");
		register("ipa", FILE_TYPE_IPA, "");

		register("tar", FILE_TYPE_TAR, "application/x-tar");
		register("zip", FILE_TYPE_ZIP, "application/zip");
		register("rar", FILE_TYPE_RAR, "application/x-rar-compressed");
		register("gz", FILE_TYPE_GZ, "application/x-gzip");
		
		register("log", FILE_TYPE_LOG, "text/plain");// 日志文件和exe文件
		register("exe", FILE_TYPE_EXE, "application/octet-stream");
		register("xml", FILE_TYPE_XML, "text/plain");
	}
}
