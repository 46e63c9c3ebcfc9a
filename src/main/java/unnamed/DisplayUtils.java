/*
 * Returns the display metrics of the given context's resources, such as screen size and density.
 */
package unnamed;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtils {


    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }
}
