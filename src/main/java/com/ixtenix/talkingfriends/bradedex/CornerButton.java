/*
 * Draws a button-like TextView with centered text whose whole rendering, background included, is
 * clipped to a rounded rectangle. onLayout records the view's bounds in roundRect. Each draw
 * paints a white rounded mask into an offscreen layer, then composites the normal TextView drawing
 * onto it with SRC_IN, so only pixels inside the mask survive. The radius is held in dp and is
 * changed by setCorner, setRectRadius or resetRectRadius, each of which forces a redraw.
 */
package com.ixtenix.talkingfriends.bradedex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class CornerButton extends TextView {


    private Context mContext;
    private final RectF roundRect = new RectF();
    /**
     * Corner radius in dp, not pixels; draw converts it with DPUtils.dip2px each time, and 27 is
     * the value resetRectRadius restores.
     */
    private float rectRadius = 27;

    private final Paint maskPaint = new Paint();
    private final Paint zonePaint = new Paint();

    /**
     * mContext is set by both constructors so dip2px always has a context.
     */
    public CornerButton(Context context) {
        this(context, null);
        mContext = context;
    }

    public CornerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }


    private void init() {
        setBackgroundColor(0xFFFF686B);
        setGravity(Gravity.CENTER);


        maskPaint.setAntiAlias(true);
        // SRC_IN keeps the layer's content only where the mask drawn below it already has pixels.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        zonePaint.setAntiAlias(true);
        zonePaint.setColor(Color.WHITE);


    }


    public void setCorner(float rectRadius){
        this.rectRadius = rectRadius;

        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        final int w = getWidth();
        final int h = getHeight();
        // 圆角矩形的范围
        roundRect.set(0, 0, w, h);
    }


    @Override
    public void draw(Canvas canvas) {

        // Adds a new layer to the canvas, which will be used as the new top for drawing.
        canvas.saveLayer(roundRect, zonePaint, Canvas.ALL_SAVE_FLAG);
        canvas.drawRoundRect(roundRect,
                DPUtils.dip2px(mContext, rectRadius), DPUtils.dip2px(mContext, rectRadius), zonePaint);
        canvas.saveLayer(roundRect, maskPaint, Canvas.ALL_SAVE_FLAG);
        super.draw(canvas);
        canvas.restore();
    }


    public void setRectRadius(int radius) {
        this.rectRadius = radius;
        invalidate();
    }

    public void resetRectRadius() {
        this.rectRadius = 27;
        invalidate();
    }

}
