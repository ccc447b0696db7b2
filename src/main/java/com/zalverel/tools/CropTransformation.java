/*
 * Glide calls transform on each decoded bitmap and keys its cache by getId, so instances with
 * equal width, height and crop type share cached results. The output is exactly width x height
 * whatever outWidth and outHeight say, reusing a pooled bitmap when one fits.
 */
package com.zalverel.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Scales a bitmap to cover width x height and crops it to that size, keeping its top or its
 * center.
 */
public class CropTransformation extends BitmapTransformation {

    public enum CropType {
        TOP,
        CENTER
    }

    private final int width;
    private final int height;
    private final CropType cropType;

    public CropTransformation(Context context, int width, int height, CropType cropType) {
        super(context);
        this.width = width;
        this.height = height;
        this.cropType = cropType;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // The larger ratio makes the image cover both sides, so one side fits and the other
        // overflows. For example, a 200x100 source into 100x100 gives scale = max(0.5, 1.0) = 1.0
        // and left = (100 - 200) / 2 = -50, which keeps the middle 100 columns.
        float scale = Math.max((float) width / toTransform.getWidth(), (float) height / toTransform.getHeight());
        float scaledWidth = scale * toTransform.getWidth();
        float scaledHeight = scale * toTransform.getHeight();
        float left = (width - scaledWidth) / 2;
        // TOP cuts any extra height from the bottom only, while extra width is always split evenly
        // between both sides.
        float top = cropType == CropType.TOP ? 0 : (height - scaledHeight) / 2;

        // getConfig may return null, so ARGB_8888 is used in that case.
        Bitmap.Config config = toTransform.getConfig() != null ? toTransform.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap result = pool.get(width, height, config);
        if (result == null) {
            result = Bitmap.createBitmap(width, height, config);
        }
        // The whole source is scaled into the destination rect, and the canvas clips whatever
        // falls outside it, which performs the crop.
        new Canvas(result).drawBitmap(toTransform, null,
                new RectF(left, top, left + scaledWidth, top + scaledHeight), new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    @Override
    public String getId() {
        return "CropTransformation(width=" + width + ", height=" + height + ", cropType=" + cropType + ")";
    }
}
