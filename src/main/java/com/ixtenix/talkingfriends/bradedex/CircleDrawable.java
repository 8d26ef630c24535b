/*
 * Fills a shape drawable with one solid color inside a rounded rectangle built by DrawableHelper;
 * the single-radius constructor applies the same pixel radius to all four corners.
 */
package com.ixtenix.talkingfriends.bradedex;

import android.graphics.drawable.ShapeDrawable;

public class CircleDrawable extends ShapeDrawable {


    public CircleDrawable(int color,int radius){
        this(color,radius,radius,radius,radius);
    }

    public CircleDrawable(int color, int topLeftRadius, int topRightRadius, int bottomRightRadius, int bottomLeftRadius){
        getPaint().setColor(color);
        setShape(DrawableHelper.getRoundRectShape(topLeftRadius,topRightRadius,bottomRightRadius,bottomLeftRadius));
    }
}
