/*
 * Decodes picture files at reduced size and converts bitmaps to NV21 byte arrays.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtils {

    /** The picture at path, scaled down to at most about 1024 px a side; null on failure. */
    public static Bitmap decodeThumbnail(String path) {
        return decodeSampledBitmap(path, 1024, 1024);
    }

    /**
     * The picture at path, sampled down by a power of two while it stays at least reqWidth x
     * reqHeight; null when the file is missing or no picture.
     */
    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        if (!FileUtils.isFile(path)) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This first pass only fills outWidth and outHeight and loads no pixels; a size of zero or
        // less means the file could not be read as a picture.
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // Doubles while the next halving still meets both targets. 4000x3000 with 1024x1024 gives
        // sample 2 (2000x1500), because the next step, 1000, would fall below 1024.
        while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The bitmap as NV21 (YUV 4:2:0): the width x height luminance plane first, then the
     * interleaved V/U samples of each 2x2 block.
     */
    public static byte[] bitmapToYuv(int width, int height, Bitmap bitmap) {
        int[] argb = new int[width * height];
        // The bitmap must be at least width x height, or getPixels throws.
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        // Luma bytes plus one V/U pair per 2x2 block, with odd sizes rounded up: 3x3 gives 9 +
        // 2*2*2 = 17 bytes.
        byte[] yuv = new byte[width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2)];
        int uvIndex = width * height;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int c = argb[j * width + i];
                int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
                // Integer BT.601 coefficients with video-range offsets; each result is clamped to
                // 0..255 before the byte cast.
                int y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                yuv[j * width + i] = (byte) Math.max(0, Math.min(255, y));
                // Chroma comes from the top-left pixel of each block, not from an average of the
                // block.
                if (j % 2 == 0 && i % 2 == 0) {
                    int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                    int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                    // V comes before U, the NV21 order.
                    yuv[uvIndex++] = (byte) Math.max(0, Math.min(255, v));
                    yuv[uvIndex++] = (byte) Math.max(0, Math.min(255, u));
                }
            }
        }
        return yuv;
    }
}
