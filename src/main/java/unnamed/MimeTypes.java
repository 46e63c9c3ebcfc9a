/*
 * Maps file extensions to MIME type strings. A static initializer fills one shared HashMap once,
 * when the class loads, and getMimeType is the only read path. getMimeType returns an empty string
 * rather than null when nothing matches. Keys carry no leading dot and lookups compare exact case,
 * so callers must pass the bare extension exactly as it is spelled in the table.
 */
package unnamed;

import android.support.annotation.NonNull;

import java.util.HashMap;

public final class MimeTypes {
	/**
	 * Written only in the static block and afterwards only read, by getMimeType. When a key is put
	 * twice, HashMap keeps the last value, so the later line decides the result.
	 */
	private static final HashMap<String, String> mimeTypes = new HashMap<>();

	static {
		// Text and message types. The keys "rc" and "log" are put twice with the same value, so
		// the repeats change nothing.
		mimeTypes.put("asm", "text/x-asm");
		mimeTypes.put("def", "text/plain");
		mimeTypes.put("in", "text/plain");
		mimeTypes.put("rc", "text/plain");
		mimeTypes.put("list", "text/plain");
		mimeTypes.put("log", "text/plain");
		mimeTypes.put("pl", "text/plain");
		mimeTypes.put("prop", "text/plain");
		mimeTypes.put("properties", "text/plain");
		mimeTypes.put("rc", "text/plain");
		mimeTypes.put("txt", "text/plain");
		mimeTypes.put("ksh", "text/plain");
		mimeTypes.put("ifb", "text/calendar");
		mimeTypes.put("htm", "text/html");
		mimeTypes.put("html", "text/html");
		mimeTypes.put("log", "text/plain");
		mimeTypes.put("xml", "text/plain");		
		mimeTypes.put("eml", "message/rfc822");
		mimeTypes.put("mht", "message/rfc822");
		mimeTypes.put("mhtml", "message/rfc822");

		mimeTypes.put("apk", "application/vnd.android.package-archive");
		mimeTypes.put("exe", "application/octet-stream");
		mimeTypes.put("epub", "application/epub+zip");
		mimeTypes.put("ibooks", "application/x-ibooks+zip");
		mimeTypes.put("msg", "application/vnd.ms-outlook");

		mimeTypes.put("ace", "application/x-ace-compressed");
		mimeTypes.put("bz", "application/x-bzip");
		mimeTypes.put("bz2", "application/x-bzip2");
		mimeTypes.put("cab", "application/vnd.ms-cab-compressed");
		mimeTypes.put("gz", "application/x-gzip");
		mimeTypes.put("lrf", "application/octet-stream");
		mimeTypes.put("jar", "application/java-archive");
		mimeTypes.put("xz", "application/x-xz");
		// Uppercase "Z" and the lowercase "z" further down are separate keys, because lookups
		// compare exact case. Both map to the same type.
		mimeTypes.put("Z", "application/x-compress");

		mimeTypes.put("bat", "application/x-msdownload");
		mimeTypes.put("sh", "application/x-sh");
		mimeTypes.put("db", "application/octet-stream");
		mimeTypes.put("db3", "application/octet-stream");
		mimeTypes.put("otf", "application/x-font-otf");
		mimeTypes.put("ttf", "application/x-font-ttf");
		mimeTypes.put("psf", "application/x-font-linux-psf");

		mimeTypes.put("doc", "application/msword");
		mimeTypes.put("docx", "application/msword");
		mimeTypes.put("xls", "application/vnd.ms-excel");
		mimeTypes.put("xlsx", "application/vnd.ms-excel");
		mimeTypes.put("gtar", "application/x-gtar");
		// The keys gz and msg repeat earlier entries with identical values, so these puts leave
		// the map unchanged.
		mimeTypes.put("gz", "application/x-gzip");
		mimeTypes.put("msg", "application/vnd.ms-outlook");
		mimeTypes.put("pps", "application/vnd.ms-powerpoint");
		mimeTypes.put("ppt", "application/vnd.ms-powerpoint");
		mimeTypes.put("rar", "application/x-rar-compressed");
		mimeTypes.put("wps", "application/vnd.ms-works");
		mimeTypes.put("z", "application/x-compress");
		mimeTypes.put("zip", "application/zip");
		mimeTypes.put("rtf", "application/rtf");
		mimeTypes.put("tar", "application/x-tar");
		mimeTypes.put("pdf", "application/pdf");
		mimeTypes.put("tgz", "application/x-compressed");

		mimeTypes.put("cgm", "image/cgm");
		mimeTypes.put("btif", "image/prs.btif");
		mimeTypes.put("dwg", "image/vnd.dwg");
		mimeTypes.put("dxf", "image/vnd.dxf");
		mimeTypes.put("fbs", "image/vnd.fastbidsheet");
		mimeTypes.put("fpx", "image/vnd.fpx");
		mimeTypes.put("fst", "image/vnd.fst");
		mimeTypes.put("mdi", "image/vnd.ms-mdi");
		mimeTypes.put("npx", "image/vnd.net-fpx");
		mimeTypes.put("xif", "image/vnd.xiff");
		mimeTypes.put("pct", "image/x-pict");
		mimeTypes.put("pic", "image/x-pict");
		mimeTypes.put("bmp", "image/bmp");
		mimeTypes.put("gif", "image/gif");
		mimeTypes.put("jpeg", "image/jpeg");
		mimeTypes.put("jpg", "image/jpeg");
		mimeTypes.put("png", "image/png");

		mimeTypes.put("mp3", "audio/mp3");
		mimeTypes.put("wav", "audio/wav");
		mimeTypes.put("adp", "audio/adpcm");
		mimeTypes.put("au", "audio/basic");
		mimeTypes.put("snd", "audio/basic");
		mimeTypes.put("m2a", "audio/mpeg");
		mimeTypes.put("m3a", "audio/mpeg");
		mimeTypes.put("oga", "audio/ogg");
		mimeTypes.put("spx", "audio/ogg");
		mimeTypes.put("aac", "audio/x-aac");
		mimeTypes.put("mka", "audio/x-matroska");
		mimeTypes.put("m3u", "audio/x-mpegurl");
		mimeTypes.put("m4a", "audio/mp4a-latm");
		mimeTypes.put("m4b", "audio/mp4a-latm");
		mimeTypes.put("m4p", "audio/mp4a-latm");
		mimeTypes.put("mp2", "audio/x-mpeg");
		mimeTypes.put("mpga", "audio/mpeg");
		mimeTypes.put("ogg", "audio/ogg");
		mimeTypes.put("ra", "audio/x-pn-realaudio");
		mimeTypes.put("ram", "audio/x-pn-realaudio");
		mimeTypes.put("rm", "audio/x-pn-realaudio");
		// The key rmvb is put again in the video group below. That later put replaces this value,
		// so a lookup of rmvb returns video/mp4.
		mimeTypes.put("rmvb", "audio/x-pn-realaudio");		
		mimeTypes.put("wma", "audio/x-ms-wma");
		mimeTypes.put("wmv", "audio/x-ms-wmv");

		mimeTypes.put("jpgv", "video/jpeg");
		mimeTypes.put("jpgm", "video/jpm");
		mimeTypes.put("jpm", "video/jpm");
		mimeTypes.put("mj2", "video/mj2");
		mimeTypes.put("mjp2", "video/mj2");
		mimeTypes.put("mpa", "video/mpeg");		
		mimeTypes.put("ogv", "video/ogg");
		mimeTypes.put("flv", "video/x-flv");
		mimeTypes.put("mkv", "video/x-matroska");

		mimeTypes.put("3gp", "video/3gpp");
		mimeTypes.put("asf", "video/x-ms-asf");
		mimeTypes.put("avi", "video/x-msvideo");
		mimeTypes.put("m4u", "video/vnd.mpegurl");
		mimeTypes.put("m4v", "video/x-m4v");
		mimeTypes.put("mov", "video/quicktime");
		mimeTypes.put("mp4", "video/mp4");
		mimeTypes.put("mpe", "video/mpeg");
		mimeTypes.put("mpeg", "video/mpeg");
		mimeTypes.put("mpg", "video/mpeg");
		mimeTypes.put("mpg4", "video/mp4");
		mimeTypes.put("rmvb", "video/mp4");
	}

	public static String getMimeType(@NonNull String ext) {
		// The containsKey test turns a miss into "" instead of the null that get would return.
		if (ext.isEmpty() || !mimeTypes.containsKey(ext)) {
			return "";
		}
		return mimeTypes.get(ext);
	}
}
