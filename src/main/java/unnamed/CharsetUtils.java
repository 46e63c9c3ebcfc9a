package unnamed;

import java.io.IOException;

public class CharsetUtils {

	public static String convertToUtf8(String original) {
		try {
			
			String encoding = detectCharset(original);
			
			// Re-encodes the chars in the detected charset and decodes those bytes as UTF-8.
			// Example: "abc" stays "abc".
			String newString = new String(original.getBytes(encoding), "UTF-8");
			
			return newString;
		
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
