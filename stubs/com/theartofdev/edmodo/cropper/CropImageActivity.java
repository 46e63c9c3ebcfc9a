/*
 * Stand-in for Android-Image-Cropper's crop screen (see CropImage): shows the image with a
 * frame; dragging moves the nearest corner of the frame. "裁剪" writes the framed part as a JPEG
 * into the cache folder and returns its file: URI (RESULT_OK); a failure returns
 * CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE with the exception; "取消" returns RESULT_CANCELED.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CropImageActivity extends Activity {
    private Bitmap bitmap;
    CropView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri source = getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE);
        try {
            // The URI's path is read as a local file, so a content: URI fails and returns the
            // error result, unlike the library, which opens any URI through the ContentResolver.
            byte[] data = java.nio.file.Files.readAllBytes(new File(source.getPath()).toPath());
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (IOException | RuntimeException e) {
            bitmap = null;
        }
        if (bitmap == null) {
            finishWithError(new IOException("cannot read " + source));
            return;
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        cropView = new CropView(this, bitmap);
        root.addView(cropView, new LinearLayout.LayoutParams(-1, 0, 1f));
        LinearLayout bar = new LinearLayout(this);
        root.addView(bar, new LinearLayout.LayoutParams(-1, -2));
        Button crop = new Button(this);
        crop.setText("裁剪");
        crop.setOnClickListener(v -> cropAndFinish());
        Button cancel = new Button(this);
        cancel.setText("取消");
        cancel.setOnClickListener(v -> { setResult(RESULT_CANCELED); finish(); });
        bar.addView(crop, new LinearLayout.LayoutParams(0, -2, 1f));
        bar.addView(cancel, new LinearLayout.LayoutParams(0, -2, 1f));
        setContentView(root);
    }

    void cropAndFinish() {
        Rect r = cropView.crop;
        File out = new File(getCacheDir(), "cropped.jpg");
        try (OutputStream os = new FileOutputStream(out)) {
            Bitmap part = Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());
            part.compress(Bitmap.CompressFormat.JPEG, 95, os);
        } catch (IOException | RuntimeException e) {
            finishWithError(e);
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT, Uri.fromFile(out)));
        finish();
    }

    private void finishWithError(Exception e) {
        setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE,
                new Intent().putExtra(CropImage.EXTRA_ERROR, e));
        finish();
    }

    /** The image fitted into the view; {@link #crop} is the frame in image pixels. */
    static class CropView extends View {
        final Bitmap bitmap;
        final Rect crop;
        private final Paint frame = new Paint();
        private final RectF shown = new RectF();
        private int corner = -1;

        CropView(Context context, Bitmap bitmap) {
            super(context);
            this.bitmap = bitmap;
            crop = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            frame.setStyle(Paint.Style.STROKE);
            frame.setStrokeWidth(4);
            frame.setColor(Color.RED);
        }

        private float scale() {
            return Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float s = scale();
            shown.set(0, 0, bitmap.getWidth() * s, bitmap.getHeight() * s);
            canvas.drawBitmap(bitmap, null, shown, null);
            canvas.drawRect(crop.left * s, crop.top * s, crop.right * s, crop.bottom * s, frame);
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            float s = scale();
            if (s <= 0)
                return false;
            int x = Math.max(0, Math.min(bitmap.getWidth(), Math.round(e.getX() / s)));
            int y = Math.max(0, Math.min(bitmap.getHeight(), Math.round(e.getY() / s)));
            // Only a corner can be dragged here; the library's crop window can also be dragged by
            // an edge, or moved whole from its inside.
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                // corner bits: 1 = right edge, 2 = bottom edge
                corner = (Math.abs(x - crop.left) > Math.abs(x - crop.right) ? 1 : 0)
                        | (Math.abs(y - crop.top) > Math.abs(y - crop.bottom) ? 2 : 0);
            } else if (e.getAction() == MotionEvent.ACTION_MOVE && corner >= 0) {
                if ((corner & 1) != 0) crop.right = Math.max(x, crop.left + 1);
                else crop.left = Math.min(x, crop.right - 1);
                if ((corner & 2) != 0) crop.bottom = Math.max(y, crop.top + 1);
                else crop.top = Math.min(y, crop.bottom - 1);
                invalidate();
            }
            return true;
        }
    }
}
