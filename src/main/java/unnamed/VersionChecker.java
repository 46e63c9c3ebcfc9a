/*
 * Checks whether the device runs Android M (API 23) or later.
 */
package unnamed;

import android.os.Build;

public class VersionChecker {
    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
