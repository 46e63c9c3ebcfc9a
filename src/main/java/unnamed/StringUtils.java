/*
 * Null-safe checks: isBlank also treats whitespace-only text as empty, isEmpty checks length only.
 */
package unnamed;

/**
 * Title:StringUtils
 * Description:字符工具
 *
 */
public class StringUtils {

	public static boolean isBlank(String string) {
		return string == null || string.trim().length() == 0;
	}
	
	public static boolean isEmpty(CharSequence str) {
	    return (str == null) || (str.length() == 0);
	}
	
}
