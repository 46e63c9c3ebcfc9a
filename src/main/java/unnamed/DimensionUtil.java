/*
 * Converts a size in a TypedValue unit to pixels using a screen's DisplayMetrics, with a dp
 * shortcut that reads the metrics from a Context.
 */
package unnamed;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class DimensionUtil {
    public static int designWidth = 720, designHeight = 1280;
    public static float dpToPixels(Context context, float dpValue) {
        return applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, DisplayUtil.getDisplayMetrics(context));
    }

    public static int defaultUnitType = TypedValue.COMPLEX_UNIT_SP;
    /**
     * Works like TypedValue.applyDimension, and unknown units return 0. For example, 10 dp at
     * density 2.0 gives 20 px; 72 pt is one inch, so at xdpi 320 it gives 320 px. Points and
     * millimetres use only xdpi.
     */
    public static float applyDimension(int unit, float value,
                                        DisplayMetrics metrics)
    {
        switch (unit) {
            case TypedValue.COMPLEX_UNIT_PX:
                return value;
            case TypedValue.COMPLEX_UNIT_DIP:
                return value * metrics.density;
            case TypedValue.COMPLEX_UNIT_SP:
                return value * metrics.scaledDensity;
            case TypedValue.COMPLEX_UNIT_PT:
                return value * metrics.xdpi * (1.0f/72);
            case TypedValue.COMPLEX_UNIT_IN:
                return value * metrics.xdpi;
            case TypedValue.COMPLEX_UNIT_MM:
                return value * metrics.xdpi * (1.0f/25.4f);
        }
        return 0;
    }
}
