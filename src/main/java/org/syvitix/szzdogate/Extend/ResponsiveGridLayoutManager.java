package org.syvitix.szzdogate.Extend;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v7.widget.GridLayoutManager;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * Layout manager that picks its span count from the measured width and a fixed column width in
 * pixels.
 */
public class ResponsiveGridLayoutManager extends GridLayoutManager{
    int columnWidth;
    boolean fixedSpan;

    public ResponsiveGridLayoutManager(Context context,
            int orientation,
            boolean reverseLayout,
            int unit,
            float value) {

        super(context, 1, orientation, reverseLayout);

        Resources rs = (context == null) ? Resources.getSystem() : context.getResources();
        // Converts the size to pixels, e.g. 120 dp at density 2.0 gives 240 px. Without a Context
        // the system resources are used.
        columnWidth = Math.round(TypedValue.applyDimension(unit, value, rs.getDisplayMetrics()));
    }

    public ResponsiveGridLayoutManager(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);

        TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.columnWidth });
        // If the layout does not set columnWidth, this is -1.
        columnWidth = a.getDimensionPixelSize(0, -1);
        a.recycle();
    }

    @Override
    public int getWidth() {
        int width = super.getWidth();

        // Recomputes the span count on every width query until fixedSpan is set. A zero width,
        // before layout, or no column width (-1 from XML) leaves the span count unchanged.
        if (!fixedSpan && width > 0 && columnWidth > 0) {
            // Integer division already truncates, e.g. 1080 / 300 gives 3 columns; a width
            // narrower than one column still gets one.
            setSpanCount(Math.max(1, (int) Math.floor(width / columnWidth)));
        }

        return width;
    }
}
