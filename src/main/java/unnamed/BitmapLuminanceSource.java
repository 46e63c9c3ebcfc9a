/*
 * Converts an Android bitmap into the one-byte-per-pixel grey matrix that ZXing's binarizers read.
 * Every luminance is computed once in the constructor, and both the row and matrix accessors serve
 * data from that single array.
 */
package unnamed;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;

public class BitmapLuminanceSource extends LuminanceSource
{
    /**
     * Row-major luminance values indexed y * width + x. getMatrix hands out this array itself, not
     * a copy.
     */
    private final byte[] luminances;

    public BitmapLuminanceSource(Bitmap bitmap)
    {
        super(bitmap.getWidth(), bitmap.getHeight());

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];

        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        luminances = new byte[width * height];
        for (int y = 0; y < height; y++)
        {
            int offset = y * width;
            for (int x = 0; x < width; x++)
            {
                int pixel = pixels[offset + x];
                // Alpha is ignored; only the three colour bytes of the ARGB int are read.
                int r = (pixel >> 16) & 0xff;
                int g = (pixel >> 8) & 0xff;
                int b = pixel & 0xff;
                // Grey pixels keep their exact value, so 0xff404040 gives 64. A coloured pixel
                // such as r=200, g=100, b=0 gives (200+200+0)>>2 = 100.
                if (r == g && g == b)
                {
                    luminances[offset + x] = (byte) r;
                }
                else
                {
                    // approximate luminance as (r + 2g + b) / 4
                    luminances[offset + x] = (byte) ((r + g + g + b) >> 2);
                }
            }
        }
    }
    @Override
    public byte[] getMatrix() {
        return luminances;
    }
    @Override
    public byte[] getRow(int y, byte[] row) {
        // Valid rows are 0 to height-1.
        if (y < 0 || y >= getHeight()) {
            throw new IllegalArgumentException("Requested row is outside the image: " + y);
        }
        int width = getWidth();
        // A null or short buffer is replaced, so callers must use the returned array. A longer
        // buffer is reused, and only its first width bytes are written.
        if (row == null || row.length < width) {
            row = new byte[width];
        }
        System.arraycopy(luminances, y * width, row, 0, width);
        return row;
    }
}
