/*
 * Returns the display metrics of a Context's resources, which unit conversion uses.
 */
package unnamed;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtil {
    public static DisplayMetrics getDisplayMetrics(Context context){
        return context.getResources().getDisplayMetrics();
    }
}
