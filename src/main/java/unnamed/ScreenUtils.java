/*
 * Tells whether the device screen falls in the large size class or above.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;

/**
 * @name ScreenUtils
 * @descripation 屏幕工具
 */

public class ScreenUtils {

    private static boolean largeScreenCached = false;
    private static boolean largeScreenResult = false;

    public static boolean isLargeScreen(Context context) {

        int screenLayout = context.getResources().getConfiguration().screenLayout;

        // Masking keeps only the size-class bits, so both large and xlarge screens return true.
        return (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
