/*
 * Produces a copy of a bitmap with rounded corners. It draws a rounded rectangle filled with the
 * source image into a new bitmap of the same size, then draws the source again with SRC_IN so that
 * only the pixels inside the rounded shape remain.
 */
package com.bradedex.nativeAd;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.service.autofill.Transformation;

public class RoundTransform implements Transformation {
    /**
     * 圆角的幅度
     */
    private int radius;


    public RoundTransform(int radius) {
        this.radius = radius;
    }

    /**
     * Recycles the source bitmap before returning, so callers must use only the returned bitmap
     * afterwards. The new bitmap keeps the source config, or uses ARGB_8888 when the source
     * reports none.
     */
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        Bitmap bitmap;
        if (source.getConfig() != null) {
            bitmap = Bitmap.createBitmap(width, height, source.getConfig());
        } else {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        Paint paint = new Paint();
        Canvas canvas = new Canvas(bitmap);

        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP,
                Shader.TileMode.CLAMP));
        RectF rectF = new RectF(new Rect(0, 0, width, height));
        //绘制一个圆角的矩形
        canvas.drawRoundRect(rectF, radius, radius, paint);
        //让Bitmap重绘
        paint.setFilterBitmap(true);
        // SRC_IN keeps the incoming source pixels only where the rounded rectangle already has
        // alpha, so the corners outside it stay transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, 0, 0, paint);
        source.recycle();

        return bitmap;
    }

    /**
     * Includes the radius, so each radius yields a different key; a radius of 8 gives "round :
     * radius = 8".
     */
    public String key() {
        return "round : radius = " + radius;
    }
}
