/*
 * Renders a view into a new ARGB_8888 bitmap of the view's current size, optionally over a solid
 * background. Both public methods share capture, and failures give null instead of throwing.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class ScreenCapture {

    /** What view shows now, at its size; null when it has no size or cannot be drawn. */
    public static Bitmap captureView(View view) {
        return capture(view, null);
    }

    /** As captureView(view), over a background of bgColor. */
    public static Bitmap captureView(View view, int bgColor) {
        return capture(view, bgColor);
    }

    private static Bitmap capture(View view, Integer bgColor) {
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        try {
            // A large view can exhaust memory here; the catch below turns that into null.
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // A null bgColor skips the fill, so transparent parts of the view stay transparent in
            // the bitmap.
            if (bgColor != null) {
                canvas.drawColor(bgColor);
            }
            view.draw(canvas);
            return bitmap;
        } catch (RuntimeException | OutOfMemoryError e) {
            return null;
        }
    }
}
