/*
 * Android logging helpers that do nothing while the static enabled flag is false. The Log calls
 * get a tag naming the calling class, method and line, prefixed by the global tag when one is set;
 * the print methods write to standard output instead.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

public class TaggedLogger {
	public static String tag = "";
	public static boolean enabled;

	private static String callerTag() {
		// Frame 0 is callerTag, frame 1 the public logging method and frame 2 that method's
		// caller. The tag is therefore right only when callerTag is called directly from those
		// methods.
		StackTraceElement caller = new Throwable().getStackTrace()[2];
		String className = caller.getClassName();
		className = className.substring(className.lastIndexOf(".") + 1);
		// Example: "Foo.bar(L:42)", which becomes "app:Foo.bar(L:42)" when tag is "app".
		String callerTagStr = String.format(Locale.getDefault(), "%s.%s(L:%d)", className, caller.getMethodName(), caller.getLineNumber());
		return !TextUtils.isEmpty(tag) ? tag + ":" + callerTagStr : callerTagStr;
	}

	public static void debug(String message) {
		if (!enabled) {
			return;
		}
		Log.d(callerTag(), message);
	}

	public static void error(String message) {
		if (!enabled) {
			return;
		}
		Log.e(callerTag(), message);
	}

	public static void errorWithThrowable(String message, Throwable e) {
		if (!enabled) {
			return;
		}
		Log.e(callerTag(), message, e);
	}

	public static void printTagged(String tag, String message) {
		if (!enabled) {
			return;
		}
		System.out.println("[".concat(tag).concat("] ").concat(message));
	}

	public static void print(String message) {
		if (!enabled) {
			return;
		}
		System.out.println(message);
	}
}
