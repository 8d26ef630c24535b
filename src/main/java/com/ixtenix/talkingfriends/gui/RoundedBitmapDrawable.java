/*
 * Draws its bitmap clipped to a rounded rectangle by compositing two offscreen layers. The corner
 * radius defaults to 18 px and can be set in pixels, in dp, or as a fraction of the shorter side.
 * A change triggers a redraw only when the value differs.
 */
package com.ixtenix.talkingfriends.gui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

import com.ixtenix.funnetworks.repackaged.com.google.common.base.Preconditions;
import com.ixtenix.funnetworks.util.Util;

import java.io.InputStream;

public class RoundedBitmapDrawable extends BitmapDrawable {

    private float cornerRadius = 18.0f;
    private Resources resources;

    public RoundedBitmapDrawable(Resources res) {
        super(res);
        this.resources = res;
    }

    public RoundedBitmapDrawable(Resources res, String filepath) {
        super(res, filepath);
        this.resources = res;
    }

    public RoundedBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
        this.resources = res;
    }

    public RoundedBitmapDrawable(Resources res, InputStream is) {
        super(res, is);
        this.resources = res;
    }

    @Override
    public void draw(Canvas canvas) {
        // With no bitmap nothing is drawn, not even the mask.
        if (getBitmap() == null) {
            return;
        }

        // Make sure the bitmap is drawn to an offscreen canvas
        Rect bounds = getBounds();
        RectF boundsF = new RectF(bounds);

        // The first layer receives an opaque rounded rectangle as the mask; only its alpha
        // matters, so the red colour never shows.
        int save = canvas.saveLayer(boundsF, null, Canvas.ALL_SAVE_FLAG);

        // Create rounded bitmap and mask it
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xffff0000);
        
        canvas.drawRoundRect(boundsF, getCornerRadius(), getCornerRadius(), paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The second layer uses SRC_IN, so when it is restored the bitmap drawn into it is kept
        // only where the mask is opaque; restoring in reverse order then composites the result
        // onto the canvas.
        int save2 = canvas.saveLayer(boundsF, paint, Canvas.ALL_SAVE_FLAG);

        super.draw(canvas);

        canvas.restoreToCount(save2);
        canvas.restoreToCount(save);
    }

    public float getCornerRadius() {
        return cornerRadius;
    }

    /**
     * Set corner radius in pixels.
     */
    public void setCornerRadius(float cornerRadius) {
        // Negative values and NaN fail this check with IllegalArgumentException; an unchanged
        // value returns without invalidating.
        Preconditions.checkArgument(cornerRadius >= 0, "cornderRadius must be >= 0");

        if (cornerRadius == this.cornerRadius) {
            return;
        }

        this.cornerRadius = cornerRadius;
        invalidateSelf();
    }

    /**
     * Set corner radius in device-independent pixels.
     */
    public void setCornerRadiusInDP(float cornderRadiusInPx) {
        setCornerRadius(Util.convertDpToPx(resources.getDisplayMetrics(), cornderRadiusInPx));
    }

    /**
     * Set corner radius in percentage of smallest side.
     */
    public void setCornerRadiusInSWPercent(float cornderRadiusInSWPercent) {
        // Example: a 200×100 bitmap with 0.5 gives 100 × 0.5 / 2 = 25 px, while 1.0 gives 50 px,
        // which fully rounds the short side.
        setCornerRadius(Math.min(getIntrinsicWidth(), getIntrinsicHeight()) * cornderRadiusInSWPercent / 2.0f);
    }

    public void destroyDrawable() {
        // Detaches the drawable from its host view; because resources becomes null,
        // setCornerRadiusInDP throws NullPointerException afterwards.
        setCallback(null);
        resources = null;
    }

}
