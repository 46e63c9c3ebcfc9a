/*
 * Converts dimension values to pixels from DisplayMetrics: dp scale by density, sp by
 * scaledDensity, and physical units by the horizontal dpi.
 */
package unnamed;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class DimenUtils {
	public static int designWidth = 720;
	public static int designHeight = 1280;
	public static int defaultUnit = TypedValue.COMPLEX_UNIT_SP;

	/**
	 * Treats value as dp: 10 at density 2.0 gives 20 px.
	 */
	public static float toPixels(Context context, float value) {
		DisplayMetrics displayMetrics = DisplayUtils.getDisplayMetrics(context);
		return convertDimension(TypedValue.COMPLEX_UNIT_DIP, value, displayMetrics);
	}

	public static float convertDimension(int unit, float value, DisplayMetrics metrics) {
		switch (unit) {
			case TypedValue.COMPLEX_UNIT_PX:
				return value;
			case TypedValue.COMPLEX_UNIT_DIP:
				return (value * metrics.density);
			case TypedValue.COMPLEX_UNIT_SP:
				return (value * metrics.scaledDensity);
			case TypedValue.COMPLEX_UNIT_PT:
				// 72 points per inch: 36 pt at xdpi 320 gives 160 px.
				return (value * metrics.xdpi * (1.0f / 72));
			case TypedValue.COMPLEX_UNIT_IN:
				return (value * metrics.xdpi);
			case TypedValue.COMPLEX_UNIT_MM:
				return (value * metrics.xdpi * (1.0f / 25.4f));
		}
		// An unrecognised unit yields 0.
		return 0;
	}
}
