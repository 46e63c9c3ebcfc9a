/*
 * Reads and writes the app's default SharedPreferences, keyed either by a string resource id
 * resolved through MyApp's application context or by a raw key string. Every call fetches the
 * preferences again through getPrefs, so no state is cached here. Writes go through an editor with
 * apply, which updates the in-memory values at once and saves them to disk in the background. The
 * resource-id and raw-key forms share one store, so a resource whose text equals a raw key names
 * the same entry.
 */
package unnamed;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import org.syvitix.szzdogate.MyApp;

public final class PreferenceUtils {
	private static SharedPreferences getPrefs() {
		return PreferenceManager.getDefaultSharedPreferences(MyApp.getAppContext());
	}

	/* Get String*/
	@Nullable
	public static String getString(int resId) {
		return getPrefs().getString(MyApp.getAppContext().getString(resId), null);
	}

	/**
	 * Falls back to the text of the resource defaultResId and also stores that text under resId,
	 * so later getString calls see it as a saved value.
	 */
	@Nullable
	public static String getStringOrDefault(int resId, int defaultResId) {
		String res = getString(resId);
		if (res == null) {
			res = MyApp.getAppContext().getString(defaultResId);
			putString(resId, res);
		}
		return res;
	}

	@Nullable
	public static String getStringByKey(String key, String defaultValue)
	{
		return getPrefs().getString(key, defaultValue);
	}

	/* Set String*/
	public static void putString(int resId, String value) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putString(MyApp.getAppContext().getString(resId), value);
		editor.apply();
	}

	public static void putStringByKey(String key, String value) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putString(key, value);
		editor.apply();
	}

	/* Get Boolean */
	public static boolean getBoolean(int resId) {
		return getPrefs().getBoolean(MyApp.getAppContext().getString(resId), false);
	}

	/**
	 * The default is true only when the defaultResId text is exactly "true". Text such as "TRUE"
	 * or "1" gives false.
	 */
	public static boolean getBooleanWithDefaultRes(int resId, int defaultResId) {
		return getPrefs().getBoolean(MyApp.getAppContext().getString(resId), MyApp.getAppContext().getString(defaultResId).equals("true"));
	}

	public static boolean getBooleanOrDefault(int resId, boolean defaultValue) {
		return getPrefs().getBoolean(MyApp.getAppContext().getString(resId), defaultValue);
	}

	public static boolean getBooleanByKey(String key, boolean defaultValue) {
		return getPrefs().getBoolean(key, defaultValue);
	}

	/* Set Boolean*/
	public static void putBoolean(int resId, boolean value) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putBoolean(MyApp.getAppContext().getString(resId), value);
		editor.apply();
	}

	/* for int */
	public static int getIntOrDefault(int resId, int defaultValue) {
		return getPrefs().getInt(MyApp.getAppContext().getString(resId), defaultValue);
	}

	public static void putInt(int resId, int value) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putInt(MyApp.getAppContext().getString(resId), value);
		editor.apply();
	}

	/**
	 * Reads an int that is stored as a string. A non-null defaultValue is passed on as
	 * defaultResId, so it goes through getStringOrDefault and is saved on the first read. Missing,
	 * empty or non-numeric text returns 0 rather than any default. Example: stored "42" returns
	 * 42.
	 */
	public static int getIntSafe(int resId, @Nullable Integer defaultValue) {
		String value = (defaultValue == null ? getString(resId) : getStringOrDefault(resId, defaultValue));
		if (value == null || value.length() == 0) {
			return 0;
		}
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/* for long */
	public static long getLong(int resId, long defaultValue)
	{
		return getPrefs().getLong(MyApp.getAppContext().getString(resId), defaultValue);
	}

	public static void putLong(int resId, long value)
	{
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putLong(MyApp.getAppContext().getString(resId), value);
		editor.apply();
	}

	public static void putLongByKey(String key, long value)
	{
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putLong(key, value);
		editor.apply();
	}
}
