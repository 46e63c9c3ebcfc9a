/*
 * Reports whether the app may write system settings: on Android M and later it asks
 * Settings.System.canWrite, and on earlier versions it always returns true.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class SettingsUtil {
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean canWriteSystemSettings(Context context) {
        if (VersionChecker.isMarshmallowOrLater()) {
            return Settings.System.canWrite(context);
        } else {
            return true;
        }
    }
}
