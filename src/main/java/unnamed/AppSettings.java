package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.syvitix.szzdogate.MyApp;
import org.syvitix.szzdogate.R;

/**
 * Static settings holder. Fields keep Java defaults (null and false) until loadSettings runs. The
 * saving-path lists are read from resources at class initialization, so MyApp.getAppContext() must
 * already return a context by then.
 */
public class AppSettings {

    // 存储路径
    public static String savePath;

    // region 浏览器设置

    public static boolean autoOpenWeb;
    public static boolean autoUpdate;
    public static boolean enhancedCheckingMethod;

    // 是否启用网页下拉刷新
    public static boolean enablePullRefreshInWebUi;

    // 是否启用网页全屏播放视频
    public static boolean enableFullscreenVideoInWebUi;

    // endregion 浏览器设置

    // region 存储目录

    /**
     *  储存目录名称
     */
    public static List<String> savingPathNames = new ArrayList<>(Arrays.asList(MyApp.getAppContext().getResources().getStringArray(R.array.saving_path)));

    /**
     * 储存目录值
     */
    public static List<String> savingPathValues = new ArrayList<>(Arrays.asList(MyApp.getAppContext().getResources().getStringArray(R.array.saving_path_value)));

    // endregion 存储目录


    // region 公开方法

    /**
     * 加载应用设置
     */
    public static void loadSettings() {
        // Loads the stored save path, or the resource default when none has been stored.
        AppSettings.savePath = AppSettings.getStringPref(R.string.pref_key_etp_sdcard_path_with_zx_softwares,
                R.string.pref_default_value_etp_sdcard_path_with_zx_softwares);

        // Boolean settings load after savePath. Each one falls back to its own resource default.
        loadBooleanSettings();
    }

    /**
     * 加载 Boolean 值
     */
    public static void loadBooleanSettings() {
        AppSettings.autoOpenWeb = AppSettings.getBooleanValue(R.string.pref_key_cbp_auto_open_web,
                R.string.pref_default_value_cbp_auto_open_web);
        AppSettings.autoUpdate = AppSettings.getBooleanValue(R.string.pref_key_cbp_auto_update,
                R.string.pref_default_value_cbp_auto_update);
        AppSettings.enhancedCheckingMethod = AppSettings.getBooleanValue(R.string.pref_key_cbp_enhanced_checking_method,
                R.string.pref_default_value_cbp_enhanced_checking_method);
        AppSettings.enablePullRefreshInWebUi = AppSettings.getBooleanValue(R.string.pref_key_cbp_enable_pull_refresh_in_web_ui,
                R.string.pref_default_value_cbp_enable_pull_refresh_in_web_ui);
        AppSettings.enableFullscreenVideoInWebUi = AppSettings.getBooleanValue(R.string.pref_key_cbp_enable_fullscreen_video_in_web_ui,
                R.string.pref_default_value_cbp_enable_fullscreen_video_in_web_ui);
    }


    /**
     * 取得字符串
     *
     * @param keyId 字符串资源ID
     */
    public static String getString(int keyId) {
        return MyApp.getAppContext().getString(keyId);
    }

    /**
     * 保存字符串
     *
     * @param keyId 字符串键之资源ID
     * @param value 字符串值
     */
    public static void putString(int keyId, String value) {
        PreferenceUtils.putString(keyId, value);
    }

    /**
     * 保存字符串
     *
     * @param key 字符串键
     * @param value 字符串值
     */
    public static void putStringPref(String key, String value) {
        PreferenceUtils.putStringByKey(key, value);
    }

    /**
     * 取得字符串
     *
     * @param key 字符串键之资源ID
     * @param defaultVal 字符串默认值资源ID
     */
    public static String getStringPref(int key, int defaultVal) {
        return PreferenceUtils.getStringOrDefault(key, defaultVal);
    }

    /**
     * 取得字符串
     *
     * @param key 字符串键之资源ID
     * @param defaultVal 字符串默认值
     */
    public static String getStringWithDefault(int key, String defaultVal) {
        // Unlike getStringPref, this turns the key id into its string first and takes a literal
        // default instead of a resource id.
        return PreferenceUtils.getStringByKey(getString(key), defaultVal);
    }

    /**
     * 保存布尔值
     *
     * @param key 键之资源ID
     * @param val 布尔值
     */
    public static void putBoolean(int key, boolean val) {
        PreferenceUtils.putBoolean(key, val);
    }

    /**
     * 取得布尔值
     *
     * @param key 键之资源ID
     * @param v 默认值资源ID
     */
    public static boolean getBooleanValue(int key, int v) {
        // The default is a resource id here. getBoolean below takes a literal boolean instead.
        return PreferenceUtils.getBooleanWithDefaultRes(key, v);
    }

    /**
     * 取得布尔值
     *
     * @param key 键之资源ID
     * @param v 布尔默认值
     */
    public static boolean getBoolean(int key, boolean v) {
        return PreferenceUtils.getBooleanOrDefault(key, v);
    }

    /**
     * 保存长整数
     *
     * @param key 键
     * @param val 长整数值
     */
    public static void putLong(String key, long val) {
        PreferenceUtils.putLongByKey(key, val);
    }

    /**
     * 设置保存路径
     *
     * @param path 保存路径
     */
    public static void setSavePath(String path) {
        // Updates StorageConfig.basePath, the in-memory savePath and the stored preference
        // together. Setting any one of them elsewhere leaves the others stale until the next
        // loadSettings.
        StorageConfig.basePath = path;
        AppSettings.savePath = path;
        AppSettings.putString(R.string.pref_key_etp_sdcard_path_with_zx_softwares, path);
    }

    // endregion 公开方法

}
