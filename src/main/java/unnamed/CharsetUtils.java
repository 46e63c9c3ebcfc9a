package unnamed;

import java.io.IOException;

public class CharsetUtils {

	public static String convertToUtf8(String original) {
		try {
			
			String encoding = detectCharset(original);
			
			// Only text that round-trips as ISO-8859-1 (UTF-8 bytes read as single-byte chars) is
			// re-encoded in that charset and decoded as UTF-8; other text is decoded in the charset
			// it was encoded in, so it stays as it is. Example: "abc" and "中文" stay.
			return new String(original.getBytes(encoding), encoding.equals("ISO-8859-1") ? "UTF-8" : encoding);
		
		} catch (IOException unused) {
			return null;
		}
	}
	
	/**
	 * Returns the first charset that round-trips the string unchanged. GB2312 is tried first, so
	 * plain ASCII reports GB2312.
	 */
	public static String detectCharset(String original) {

		try {
			if (original.equals(new String(original.getBytes("GB2312"), "GB2312"))) {
				return "GB2312";
			}
		} catch (Exception unused) {
		}

		try {
			if (original.equals(new String(original.getBytes("ISO-8859-1"),
					"ISO-8859-1"))) {
				return "ISO-8859-1";
			}
		} catch (Exception unused) {
		}

		try {
			if (original.equals(new String(original.getBytes("UTF-8"), "UTF-8"))) {
				return "UTF-8";
			}
		} catch (Exception unused) {
		}

		try {
			if (original.equals(new String(original.getBytes("GBK"), "GBK"))) {
				return "GBK";
			}
		} catch (Exception unused) {
		}

		return "";

	}

}
