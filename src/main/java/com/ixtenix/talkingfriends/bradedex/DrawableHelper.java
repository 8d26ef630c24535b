/*
 * Builds the eight-value corner array a RoundRectShape expects, an x and a y radius per corner
 * clockwise from top-left, leaving zero (a square corner) for any radius not above zero. For
 * example, (30, 30, 0, 0) yields {30,30,30,30,0,0,0,0}. The null inset and inner radii make the
 * shape solid.
 */
package com.ixtenix.talkingfriends.bradedex;

import android.graphics.drawable.shapes.RoundRectShape;

class DrawableHelper {

    public static RoundRectShape getRoundRectShape(int topLeftRadius,int topRightRadius,int bottomRightRadius,int bottomLeftRadius){
        float roundRectRadius[] = new float[8];
        if(topLeftRadius>0){
            roundRectRadius[0] = topLeftRadius;
            roundRectRadius[1] = topLeftRadius;
        }
        if(topRightRadius>0){
            roundRectRadius[2] = topRightRadius;
            roundRectRadius[3] = topRightRadius;
        }
        if(bottomRightRadius>0){
            roundRectRadius[4] = bottomRightRadius;
            roundRectRadius[5] = bottomRightRadius;
        }
        if(bottomLeftRadius>0){
            roundRectRadius[6] = bottomLeftRadius;
            roundRectRadius[7] = bottomLeftRadius;
        }
        return new RoundRectShape(roundRectRadius,null,null);
    }
}
