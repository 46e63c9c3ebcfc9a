/*
 * Writes QR codes as JPEG files and reads them back with ZXing. encodeQrToFile renders the bit
 * matrix into a black-and-white bitmap, optionally adds a logo through overlayLogo, and compresses
 * the result to the given path. decodeQrFromUrl reads an image file through BitmapLuminanceSource,
 * while decodeQrBitmap converts a bitmap to YUV for ZXing's planar source. Both decoders recycle
 * the bitmap they read, so it cannot be used afterwards.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class QrCodeUtils {
    /**
     * Returns false for null or empty text, an encoding or I/O error, or a failed overlay.
     */
    public static boolean encodeQrToFile(String str, int imgWidth, int imgHeight, Bitmap logo, String qrCodeFileName)
    {
        if (str == null || "".equals(str))
        {
            return false;
        }

        Map hints = new HashMap();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        // Level H tolerates the most damaged modules, which leaves room for a centred logo.
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        // A margin of 0 means the code fills the image with no white quiet zone.
        hints.put(EncodeHintType.MARGIN, 0);

        try {
            BitMatrix matrix = new QRCodeWriter().encode(str, BarcodeFormat.QR_CODE, imgWidth, imgHeight, hints);

            // A 300x300 image needs 90,000 ints. Set modules become opaque black and all others
            // opaque white.
            int[] pixels = new int[imgWidth * imgHeight];
            for (int y = 0; y < imgHeight; y++) {
                for (int x = 0; x < imgWidth; x++) {
                    if (matrix.get(x, y)) {
                        pixels[y * imgWidth + x] = 0xff000000;
                    } else {
                        pixels[y * imgWidth + x] = 0xffffffff;
                    }
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, imgWidth, 0, 0, imgWidth, imgHeight);

            if (logo != null)
            {
                bitmap = overlayLogo(bitmap, logo);
            }
            // JPEG at quality 100. Returns false if the logo overlay failed. The file is closed
            // after the write.
            try (FileOutputStream out = bitmap == null ? null : new FileOutputStream(qrCodeFileName)) {
                return bitmap != null && bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
        }
        catch (WriterException e) {
        }
        catch (IOException e) {
        }

        return false;
    }

    // Draws the logo centred on the QR code, scaled to a fifth of its width.
    private static Bitmap overlayLogo(Bitmap bitmap, Bitmap logo)
    {
        // A null or zero-size QR bitmap gives null, which makes encodeQrToFile return false. A
        // null or zero-size logo leaves the QR bitmap unchanged.
        if (bitmap == null)
        {
            return null;
        }

        if (logo == null)
        {
            return bitmap;
        }

        int qrCodeWidth = bitmap.getWidth();
        int qrCodeHeight = bitmap.getHeight();
        int logoWidth = logo.getWidth();
        int logoHeight = logo.getHeight();

        if (qrCodeWidth == 0 || qrCodeHeight == 0)
        {
            return null;
        }

        if (logoWidth == 0 || logoHeight == 0)
        {
            return bitmap;
        }

        // Multiplying by 1.0f forces float division, because integer division would give 0. With a
        // 500px code and a 200px logo, the scale is 500/5/200 = 0.5. The logo is drawn at 150 and
        // scaled about 250, so it lands at 200 to 300: 100px wide and centred.
        float scale = 1.0f * qrCodeWidth / 5 / logoWidth;
        Bitmap combined = Bitmap.createBitmap(qrCodeWidth, qrCodeHeight, Bitmap.Config.ARGB_8888);

        try {
            Canvas canvas = new Canvas(combined);
            canvas.drawBitmap(bitmap, 0, 0, null);
            canvas.scale(scale, scale, qrCodeWidth / 2, qrCodeHeight / 2);
            canvas.drawBitmap(logo, (qrCodeWidth - logoWidth) / 2, (qrCodeHeight - logoHeight) / 2, null);
            canvas.save(Canvas.ALL_SAVE_FLAG);
            canvas.restore();

            bitmap = combined;
        } catch (Exception e) {
            bitmap = null;
            e.getStackTrace();
        }

        return bitmap;

    }

    public static String decodeQrFromUrl(String filePath)
    {
        Log.d("QRCodeUtil",filePath);
        // The argument is used as a local file path. The method returns "" when that path is not a
        // file or the image cannot be loaded.
        if (FileUtils.isFile(filePath) == false)
        {
            return "";
        }
        Bitmap bitmap = BitmapUtils.decodeSampledBitmap(filePath, 512, 512);
        if (bitmap == null)
        {
            return "";
        }

        BitmapLuminanceSource source = new BitmapLuminanceSource(bitmap);

        BinaryBitmap binaryBitmap =
                new BinaryBitmap(new HybridBinarizer(source));
        Hashtable<DecodeHintType, Object> hints = new Hashtable<>();
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8");

        String resultString = "";
        try
        {
            MultiFormatReader reader = new MultiFormatReader();
            Result result = reader.decode(binaryBitmap, hints);

            resultString = result.getText();
        }
        catch (NotFoundException nfe)
        {
            // A missing code is logged and gives "".
            ErrorLogger.logError(nfe);
            resultString = "";
        }
        finally
        {
            // The bitmap is recycled in finally, whether decoding succeeds or not.
            bitmap.recycle();
        }

        return resultString;
    }

    public static String decodeQrBitmap(Bitmap bitmap)
    {
        // Unlike decodeQrFromUrl, failure here gives null, not "".
        String rawResult = null;
        byte[] data = BitmapUtils.bitmapToYuv(bitmap.getWidth(), bitmap.getHeight(), bitmap);

        try {
            Hashtable<DecodeHintType, Object> hints = new Hashtable<>();

            // TRY_HARDER spends more time searching, and only QR codes are tried.
            hints.put(DecodeHintType.TRY_HARDER, true);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, BarcodeFormat.QR_CODE);

            // The crop covers the whole image, with no horizontal flip. ZXing reads luminance from
            // the first width*height bytes of the YUV data.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, bitmap.getWidth(), bitmap.getHeight(), 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), false);
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));

            QRCodeReader reader = new QRCodeReader();
            Result result = reader.decode(binaryBitmap, hints);

            rawResult = result.getText();
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }

        // The caller's bitmap is recycled even after a failure, so callers must not use it again.
        bitmap.recycle();
        return rawResult;
    }
}
